package com.dalmetec.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.widget.ExpandableListView;
import android.widget.GridView;

import com.dalmetec.android.client.activities.LaunchActivity;
import com.dalmetec.android.client.activities.WorkflowActivity;

import org.junit.Test;

public class WorkflowTest extends AppTest {
    @Test
    public void browsePhone() {
        WorkflowActivity wf = openWorkflow("jsmith", "jsmith1");
        ExpandableListView list = wf.findViewById(android.R.id.list);
        waitFor("queues", () -> list.getExpandableListAdapter() != null);
        System.out.println(texts(wf.getWindow().getDecorView()));
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        System.out.println(texts(wf.getWindow().getDecorView()) + " " + list.getCount()+ " " + list.getChildCount() + " " + list.getHeight());
    }

    /** Logs in through the launcher's login dialog and taps the Workflow cell. */
    private WorkflowActivity openWorkflow(String user, String password) {
        LaunchActivity launch = start(LaunchActivity.class, null);
        click(launch.getWindow().getDecorView(), R.id.actionbarbutton_login);
        waitFor("login dialog", () -> showing(R.id.dialog_login_username));
        Dialog login = dialog();
        type(login.getWindow().getDecorView(), R.id.dialog_login_username, user);
        type(login.getWindow().getDecorView(), R.id.dialog_login_password, password);
        click(login.getWindow().getDecorView(), R.id.loginbutton);
        waitFor("logged in", () -> !service.needsAuth() && !login.isShowing());
        GridView grid = launch.findViewById(R.id.activity_launcher_grid);
        waitFor("modules", () -> grid.getCount() > 1);
        for (int i = 0; i < grid.getCount(); i++)
            if (((ActivityInfo) grid.getAdapter().getItem(i)).name.equals(WorkflowActivity.class.getName()))
                grid.performItemClick(grid, i, i);
        return (WorkflowActivity) startNext();
    }
}
