package com.dalmetec.android.client;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.widget.GridView;

import com.dalmetec.android.client.activities.ConfigurationActivity;
import com.dalmetec.android.client.activities.CustomQueryMainActivity;
import com.dalmetec.android.client.activities.LaunchActivity;
import com.dalmetec.android.client.activities.WorkflowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class LoginTest extends AppTest {
    @Test
    public void loginShowsTheUsersModules() {
        LaunchActivity activity = start(LaunchActivity.class, null);
        click(activity.getWindow().getDecorView(), R.id.actionbarbutton_login);
        waitFor("login dialog", () -> showing(R.id.dialog_login_username));
        Dialog login = dialog();
        type(login.getWindow().getDecorView(), R.id.dialog_login_username, "jsmith");
        type(login.getWindow().getDecorView(), R.id.dialog_login_password, "jsmith1");
        click(login.getWindow().getDecorView(), R.id.loginbutton);
        waitFor("logged in", () -> !service.needsAuth() && !login.isShowing());

        waitFor("modules", () -> ((GridView) activity.findViewById(R.id.activity_launcher_grid)).getCount() > 1);
        GridView grid = activity.findViewById(R.id.activity_launcher_grid);
        List<String> tiles = new ArrayList<>();
        for (int i = 0; i < grid.getCount(); i++)
            tiles.add(((ActivityInfo) grid.getAdapter().getItem(i)).name);
        assertEquals(ConfigurationActivity.class.getName(), tiles.remove(tiles.size() - 1));
        assertEquals(new HashSet<>(Arrays.asList(WorkflowActivity.class.getName(),
                CustomQueryMainActivity.class.getName())), new HashSet<>(tiles));
    }
}
