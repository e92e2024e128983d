package com.dalmetec.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.widget.GridView;
import android.widget.ListView;

import com.dalmetec.android.client.activities.CustomQueryFormActivity;
import com.dalmetec.android.client.activities.CustomQueryMainActivity;
import com.dalmetec.android.client.activities.LaunchActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class CustomQueryTest extends AppTest {
    @Test
    public void standardQueryOnPhone() {
        CustomQueryMainActivity main = openQueries();
        ListView list = main.findViewById(android.R.id.list);
        assertEquals(Arrays.asList("Invoices by Vendor", "Claims by Number", "All Claims", "Invoice Search (HTML)"), names(list));

        list.performItemClick(list, 0, 0);
        CustomQueryFormActivity form = (CustomQueryFormActivity) startNext();
        waitFor("form", () -> form.findViewById(R.id.fragment_customqueryform_list) != null
                && ((android.view.ViewGroup) form.findViewById(R.id.fragment_customqueryform_list)).getChildCount() > 0);
        android.view.View root = form.getWindow().getDecorView();
        ((android.widget.TextView) root.findViewWithTag("Vendor Name")).setText("acme supply");
        click(root, R.id.fragment_customqueryform_execbutton);
        Activity results = startNext();
        ListView docs = results.findViewById(android.R.id.list);
        System.out.println(names(docs));
        docs.performItemClick(docs, 0, 0);
        Activity info = startNext();
        waitFor("info", () -> texts(info.getWindow().getDecorView()).contains("1001"));
        System.out.println(info + " " + texts(info.getWindow().getDecorView()));
    }

    private static List<String> names(ListView list) {
        waitFor("list", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            out.add(String.valueOf(list.getAdapter().getItem(i) instanceof com.dalmetec.android.types.OnBaseCustomQuery
                    ? ((com.dalmetec.android.types.OnBaseCustomQuery) list.getAdapter().getItem(i)).getName()
                    : ((com.dalmetec.android.types.OnBaseDocument) list.getAdapter().getItem(i)).getName()));
        return out;
    }

    /** Logs in as jsmith through the launcher's login dialog and taps the Custom Queries cell. */
    private CustomQueryMainActivity openQueries() {
        LaunchActivity launch = start(LaunchActivity.class, null);
        click(launch.getWindow().getDecorView(), R.id.actionbarbutton_login);
        waitFor("login dialog", () -> showing(R.id.dialog_login_username));
        Dialog login = dialog();
        type(login.getWindow().getDecorView(), R.id.dialog_login_username, "jsmith");
        type(login.getWindow().getDecorView(), R.id.dialog_login_password, "jsmith1");
        click(login.getWindow().getDecorView(), R.id.loginbutton);
        waitFor("logged in", () -> !service.needsAuth() && !login.isShowing());
        GridView grid = launch.findViewById(R.id.activity_launcher_grid);
        waitFor("modules", () -> grid.getCount() > 1);
        for (int i = 0; i < grid.getCount(); i++)
            if (((ActivityInfo) grid.getAdapter().getItem(i)).name.equals(CustomQueryMainActivity.class.getName()))
                grid.performItemClick(grid, i, i);
        Activity next = startNext();
        assertTrue(next instanceof CustomQueryMainActivity);
        return (CustomQueryMainActivity) next;
    }
}
