package com.dalmetec.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.widget.GridView;
import android.widget.ListView;

import com.dalmetec.android.client.activities.AdministrationActivity;
import com.dalmetec.android.client.activities.LaunchActivity;

import org.junit.Test;

public class AdministrationTest extends AppTest {
    @Test
    public void explore() {
        AdministrationActivity admin = openAdministration("admin", "admin1");
        long t = System.currentTimeMillis();
        androidx.fragment.app.ListFragment f = (androidx.fragment.app.ListFragment) admin.getSupportFragmentManager().findFragmentById(R.id.fragment_administration_lockedlist);
        System.out.println("frag " + f + " view " + f.getView());
        waitFor("users", () -> f.getListAdapter() != null);
        System.out.println("took " + (System.currentTimeMillis() - t));
        androidx.fragment.app.ListFragment g = (androidx.fragment.app.ListFragment) admin.getSupportFragmentManager().findFragmentById(R.id.fragment_administration_unlockedlist);
        waitFor("users", () -> g.getListAdapter() != null);
        for (androidx.fragment.app.ListFragment x : new androidx.fragment.app.ListFragment[] {f, g}) {
            ListView lv = x.getListView();
            System.out.println("count " + lv.getCount() + " children " + lv.getChildCount());
            for (int i = 0; i < lv.getCount(); i++) System.out.println(lv.getItemAtPosition(i));
        }
        System.out.println(texts(admin.getWindow().getDecorView()));
    }

    /** Logs in through the launcher's login dialog and taps the Administration cell. */
    private AdministrationActivity openAdministration(String user, String password) {
        long t = System.currentTimeMillis();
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
            if (((ActivityInfo) grid.getAdapter().getItem(i)).name.equals(AdministrationActivity.class.getName()))
                grid.performItemClick(grid, i, i);
        System.out.println("login took " + (System.currentTimeMillis() - t));
        return (AdministrationActivity) startNext();
    }
}
