package com.dalmetec.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmetec.android.client.activities.ConfigurationActivity;
import com.dalmetec.android.client.activities.LaunchActivity;
import com.dalmetec.android.client.services.OnBaseDeviceRegistrationService;
import com.dalmetec.android.services.OnBaseService;

import java.net.ServerSocket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubs.broker.Broker;

/** The settings cell of the launcher: server address, device registration, notices; and BROKER_INFO. */
public class SettingsTest extends AppTest {
    /** A second server, the one the settings move the app to. */
    private static Broker other;
    private Intent settingsIntent;

    @Before
    public void setUpOther() throws Exception {
        if (other == null)
            other = Broker.start(0);
        other.reset();
        // The registration probe is cached for the process; a new process starts unprobed.
        OnBaseService.clearDeviceRegistrationStatus();
    }

    @After
    public void forgetProbe() {
        OnBaseService.clearDeviceRegistrationStatus();
    }

    @Test
    public void generalSettingsMoveTheNextLoginToTheNewServer() throws Exception {
        synchronized (other) {
            other.state().getJSONObject("settings").put("datasources", new JSONArray().put("Main").put("Archive"));
        }
        ActivityController<LaunchActivity> launcher = Robolectric.buildActivity(LaunchActivity.class).setup();
        login(launcher.get(), "jsmith", "jsmith1");
        ConfigurationActivity config = openSettings(launcher);
        View general = openGroup(config, R.string.str_mob_general_settings);
        assertEquals(View.GONE, general.findViewById(R.id.datasource).getVisibility());

        enter(general, R.id.server_address, other.url());
        waitFor("datasource field", () -> general.findViewById(R.id.datasource).getVisibility() == View.VISIBLE);
        enter(general, R.id.datasource, "Archive");
        ((CheckBox) general.findViewById(R.id.workflow_autoexpand_queues)).performClick();
        back(launcher, config);

        assertFalse(prefs().getBoolean("wf_autoexpand", true));
        login(launcher.get(), "admin", "admin1");
        synchronized (other) {
            JSONObject sessions = other.state().getJSONObject("sessions");
            assertEquals(1, sessions.length());
            assertEquals("Archive", sessions.getJSONObject(sessions.keys().next()).getString("Datasource"));
        }
        synchronized (broker) {
            assertEquals(1, broker.state().getJSONObject("sessions").length());
        }
    }

    @Test
    public void anAddressWithoutServerGivesTheCommunicationToast() throws Exception {
        String nowhere;
        try (ServerSocket socket = new ServerSocket(0)) {
            nowhere = "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
        ActivityController<LaunchActivity> launcher = Robolectric.buildActivity(LaunchActivity.class).setup();
        waitFor("login dialog", () -> showing(R.id.dialog_login_username));
        dialog().dismiss();
        ConfigurationActivity config = openSettings(launcher);
        View general = openGroup(config, R.string.str_mob_general_settings);
        enter(general, R.id.server_address, nowhere);
        waitFor("toast", () -> app.getString(R.string.str_mob_communication_problem).equals(toast()));
        back(launcher, config);

        // The launcher still opens the settings, and they lead back to a working server.
        config = openSettings(launcher);
        enter(openGroup(config, R.string.str_mob_general_settings), R.id.server_address, broker.url());
        back(launcher, config);
        login(launcher.get(), "jsmith", "jsmith1");
    }

    // ------------------------------------------------------------------ helpers

    private void login(LaunchActivity activity, String user, String password) {
        if (!showing(R.id.dialog_login_username))
            click(activity.getWindow().getDecorView(), R.id.actionbarbutton_login);
        waitFor("login dialog", () -> showing(R.id.dialog_login_username));
        Dialog login = dialog();
        type(login.getWindow().getDecorView(), R.id.dialog_login_username, user);
        type(login.getWindow().getDecorView(), R.id.dialog_login_password, password);
        click(login.getWindow().getDecorView(), R.id.loginbutton);
        waitFor("logged in", () -> !service.needsAuth() && !login.isShowing()
                && ((GridView) activity.findViewById(R.id.activity_launcher_grid)).getCount() > 1);
    }

    /** Taps the grid's last cell; the launcher stops while the settings show. */
    private ConfigurationActivity openSettings(ActivityController<LaunchActivity> launcher) {
        GridView grid = launcher.get().findViewById(R.id.activity_launcher_grid);
        int last = grid.getCount() - 1;
        grid.performItemClick(grid.getChildAt(last), last, last);
        launcher.pause().stop();
        settingsIntent = shadowOf(app).peekNextStartedActivity();
        return (ConfigurationActivity) startNext();
    }

    /** Taps the group's row in the settings list and returns the group's view. */
    private static View openGroup(ConfigurationActivity config, int titleId) {
        ListView list = config.findViewById(R.id.settings_list);
        String title = config.getString(titleId);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i)).getText().toString().equals(title)) {
                list.getChildAt(i).performClick();
                waitFor("group", () -> title.equals(config.getTitle().toString()));
                return config.findViewById(R.id.config_detail);
            }
        }
        throw new AssertionError("no group " + title + " in " + texts(list) + " count " + list.getCount() + " children " + list.getChildCount() + " h " + list.getHeight() + " shown " + list.isShown());
    }

    /** Types the text and presses the keyboard's action key. */
    private static void enter(View root, int id, String text) {
        EditText edit = root.findViewById(id);
        edit.requestFocus();
        edit.setText(text);
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor("edit", () -> true);
    }

    /** Back until the settings close; the launcher gets their result and comes to the front again. */
    private void back(ActivityController<LaunchActivity> launcher, ConfigurationActivity config) {
        while (!config.isFinishing()) {
            config.onBackPressed();
            waitFor("back", () -> true);
        }
        shadowOf(launcher.get()).receiveResult(settingsIntent, shadowOf(config).getResultCode(), shadowOf(config).getResultIntent());
        launcher.restart().resume();
        waitFor("launcher", () -> true);
    }
}
