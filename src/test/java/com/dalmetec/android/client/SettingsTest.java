/*
 * Drives the launcher and its settings screen end to end against two running brokers: the shared
 * one and a second, `other`. `other` is started once per process and reset before each test. Each
 * test builds a LaunchActivity and reaches the settings either through the grid's last cell or
 * through the registration question. It then works a settings group and checks preferences, toasts
 * and the sessions or devices held in the brokers' JSON state. settingsStarted stores the settings
 * controller and intent that back() later uses to finish them and hand their result to the
 * launcher, so back needs a settingsStarted call before it. The cached device registration probe
 * is cleared before and after every test.
 */
package com.dalmetec.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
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
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.broker.Broker;

/** The settings cell of the launcher: server address, device registration, notices; and BROKER_INFO. */
public class SettingsTest extends AppTest {
    /** A second server, the one the settings move the app to. */
    private static Broker other;
    /**
     * Intent the launcher started the settings with, set by settingsStarted; back() hands it to
     * receiveResult so the result is matched to that request.
     */
    private Intent settingsIntent;
    /**
     * Controller of the settings activity in use, set by settingsStarted and driven by back()
     * through pause, stop and destroy.
     */
    private ActivityController<ConfigurationActivity> settings;

    /**
     * Runs before every test: binds the registration service, starts `other` on first use, resets
     * it and clears the probe.
     */
    @Before
    public void setUpOther() throws Exception {
        // The host binds the registration service of the settings' device registration group.
        ComponentName registration = new ComponentName(app, OnBaseDeviceRegistrationService.class);
        // Robolectric starts no real service on bindService, so a bind to this component is
        // answered with the binder from a set-up OnBaseDeviceRegistrationService's onBind.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(registration), registration,
                Robolectric.setupService(OnBaseDeviceRegistrationService.class).onBind(new Intent()));
        // `other` is static, so the first test starts it on a free port (0) and later tests of the
        // class reuse it.
        if (other == null)
            other = Broker.start(0);
        // Reset runs before every test, so each begins from the state reset gives, whatever an
        // earlier test wrote.
        other.reset();
        // The registration probe is cached for the process; a new process starts unprobed.
        OnBaseService.clearDeviceRegistrationStatus();
    }

    /**
     * Clearing again after the test keeps this class's cached probe result from reaching whatever
     * runs next in the process.
     */
    @After
    public void forgetProbe() {
        OnBaseService.clearDeviceRegistrationStatus();
    }

    @Test
    public void generalSettingsMoveTheNextLoginToTheNewServer() throws Exception {
        synchronized (other) {
            // Two data sources on `other`, so the datasource field has choices once the address
            // points there.
            other.state().getJSONObject("settings").put("datasources", new JSONArray().put("Main").put("Archive"));
        }
        ActivityController<LaunchActivity> launcher = Robolectric.buildActivity(LaunchActivity.class).setup();
        login(launcher.get(), "jsmith", "jsmith1");
        ConfigurationActivity config = openSettings(launcher);
        View general = openGroup(config, R.string.str_mob_general_settings);
        // Against the first broker the datasource field is hidden; it shows only after the address
        // change below.
        assertEquals(View.GONE, general.findViewById(R.id.datasource).getVisibility());

        enter(general, R.id.server_address, other.url());
        // The field shows only after the app has reached the new server, so this waits instead of
        // asserting at once.
        waitFor("datasource field", () -> general.findViewById(R.id.datasource).getVisibility() == View.VISIBLE);
        // "Archive" is the choice the session check below expects, not the first entry.
        enter(general, R.id.datasource, "Archive");
        ((CheckBox) general.findViewById(R.id.workflow_autoexpand_queues)).performClick();
        back(launcher);

        // The checkbox click turned the preference off; the default of true makes a missing key
        // fail as well.
        assertFalse(prefs().getBoolean("wf_autoexpand", true));
        // Changing the server makes the launcher ask for a login again.
        waitFor("login asked", () -> showing(R.id.dialog_login_username));
        login(launcher.get(), "admin", "admin1");
        synchronized (other) {
            JSONObject sessions = other.state().getJSONObject("sessions");
            assertEquals(1, sessions.length());
            // With exactly one session, keys().next() is its only key, and the session carries the
            // chosen data source.
            assertEquals("Archive", sessions.getJSONObject(sessions.keys().next()).getString("Datasource"));
        }
        synchronized (broker) {
            // The first broker still holds only the jsmith session, so the second login went to
            // `other`.
            assertEquals(1, broker.state().getJSONObject("sessions").length());
        }
    }

    @Test
    public void anAddressWithoutServerGivesTheCommunicationToast() throws Exception {
        String nowhere;
        // Binding port 0 gets a free port; the socket closes when the try block ends, so nothing
        // listens on that URL afterwards.
        try (ServerSocket socket = new ServerSocket(0)) {
            nowhere = "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
        ActivityController<LaunchActivity> launcher = Robolectric.buildActivity(LaunchActivity.class).setup();
        waitFor("login dialog", () -> showing(R.id.dialog_login_username));
        // Dismisses the login dialog so the grid can be tapped.
        dialog().onBackPressed();
        ConfigurationActivity config = openSettings(launcher);
        View general = openGroup(config, R.string.str_mob_general_settings);
        enter(general, R.id.server_address, nowhere);
        // Reaching no server gives the communication-problem toast.
        waitFor("toast", () -> app.getString(R.string.str_mob_communication_problem).equals(toast()));
        back(launcher);

        // The launcher still asks for a login, opens the settings, and they lead back to a working server.
        waitFor("login asked", () -> showing(R.id.dialog_login_username));
        dialog().onBackPressed();
        config = openSettings(launcher);
        // Putting back the working broker's URL; the login that follows proves the launcher
        // recovers.
        enter(openGroup(config, R.string.str_mob_general_settings), R.id.server_address, broker.url());
        back(launcher);
        login(launcher.get(), "jsmith", "jsmith1");
    }

    @Test
    public void theLauncherAsksToRegisterAndTheRegisteredDeviceLogsIn() throws Exception {
        // The setting must be on before the launcher starts, since it asks about registration at
        // startup.
        registrationOn();
        ActivityController<LaunchActivity> launcher = Robolectric.buildActivity(LaunchActivity.class).setup();
        AlertDialog question = registrationQuestion();
        // Yes starts the settings from the launcher itself, not from a grid tap, hence
        // settingsStarted instead of openSettings.
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ConfigurationActivity config = settingsStarted(launcher);
        // The settings open straight on the registration group, shown by its title.
        assertEquals(app.getString(R.string.str_mob_device_registration), config.getTitle().toString());

        View form = config.findViewById(R.id.config_detail);
        type(form, R.id.first_name, "John");
        type(form, R.id.last_name, "Smith");
        type(form, R.id.username, "jsmith");
        type(form, R.id.email, "jsmith@example.com");
        click(form, R.id.register_button);
        waitFor("completion", () -> app.getString(R.string.str_mob_registration_complete).equals(toast()));
        // After completion the form shows its already-registered view.
        assertEquals(View.VISIBLE, form.findViewById(R.id.already_registered).getVisibility());
        synchronized (broker) {
            JSONObject device = broker.state().getJSONArray("devices").getJSONObject(0);
            // The first device the broker recorded has the id and token the app saved in its
            // preferences.
            assertEquals(prefs().getString("deviceId", null), device.getString("DeviceId"));
            assertEquals(prefs().getString("deviceToken", null), device.getString("DeviceToken"));
            assertEquals("jsmith", device.getString("UserName"));
        }

        back(launcher);
        waitFor("login asked", () -> showing(R.id.dialog_login_username));
        // A registered device can log in and gets a session.
        login(launcher.get(), "jsmith", "jsmith1");
        synchronized (broker) {
            assertEquals(1, broker.state().getJSONObject("sessions").length());
        }
    }

    @Test
    public void registrationAndNoticesThatEndAfterTheirScreenClosedShowWhenItOpensAgain() throws Exception {
        registrationOn();
        ActivityController<LaunchActivity> launcher = Robolectric.buildActivity(LaunchActivity.class).setup();
        registrationQuestion().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ConfigurationActivity config = settingsStarted(launcher);
        // The screens' background work runs when the test says.
        PausedExecutorService tasks = new PausedExecutorService();
        // AsyncTask work now goes to `tasks` and runs only on runAll, so the test chooses when
        // each background step ends.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        View form = config.findViewById(R.id.config_detail);
        type(form, R.id.username, "jsmith");
        click(form, R.id.register_button);
        // The registration ends; its result waits while Back closes the progress dialog, then the screen.
        tasks.runAll();
        // First Back dismisses the progress dialog; the second closes the registration screen.
        dialog().onBackPressed();
        config.onBackPressed();
        // The completion toast still comes, although its screen has closed.
        waitFor("completion", () -> app.getString(R.string.str_mob_registration_complete).equals(toast()));
        openGroup(config, R.string.str_mob_third_party_notices);
        config.onBackPressed();
        tasks.runAll(); // The notices are read after their screen closed.

        // Reopening the notices group starts a new read, which the next runAll completes.
        TextView text = openGroup(config, R.string.str_mob_third_party_notices).findViewById(R.id.third_party_notices);
        tasks.runAll();
        waitFor("notices", () -> text.getText().length() > 0);
        config.onBackPressed();
        // Opening the registration group again shows the registered state from the registration
        // that ended while it was closed.
        assertEquals(View.VISIBLE, openGroup(config, R.string.str_mob_device_registration).findViewById(R.id.already_registered).getVisibility());
    }

    @Test
    public void anUnregisteredDeviceGetsTheDeviceAuthenticationToast() throws Exception {
        registrationOn();
        LaunchActivity launcher = start(LaunchActivity.class, null);
        AlertDialog question = registrationQuestion();
        // No to the registration question leaves the device unregistered.
        question.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        click(launcher.getWindow().getDecorView(), R.id.actionbarbutton_login);
        waitFor("login dialog", () -> showing(R.id.dialog_login_username));
        View login = dialog().getWindow().getDecorView();
        type(login, R.id.dialog_login_username, "jsmith");
        type(login, R.id.dialog_login_password, "jsmith1");
        click(login, R.id.loginbutton);
        // The broker refuses the unregistered device, and the app shows the device-authentication
        // toast.
        waitFor("toast", () -> app.getString(R.string.str_mob_device_auth_failed).equals(toast()));
        synchronized (broker) {
            // The refused login created no session.
            assertEquals(0, broker.state().getJSONObject("sessions").length());
        }
    }

    @Test
    public void theNoticesGroupShowsTheApacheNotice() throws Exception {
        ActivityController<LaunchActivity> launcher = Robolectric.buildActivity(LaunchActivity.class).setup();
        waitFor("login dialog", () -> showing(R.id.dialog_login_username));
        dialog().onBackPressed();
        View notices = openGroup(openSettings(launcher), R.string.str_mob_third_party_notices);
        String expected;
        try (Scanner in = new Scanner(app.getResources().openRawResource(R.raw.apache_notice), "UTF-8")) {
            // The "\A" delimiter matches only at the input's start, so next() returns the whole
            // resource as one token.
            expected = in.useDelimiter("\\A").next();
        }
        TextView text = notices.findViewById(R.id.third_party_notices);
        waitFor("notices", () -> text.getText().length() > 0);
        // Both sides are trimmed, so leading or trailing whitespace does not count.
        assertEquals(expected.trim(), text.getText().toString().trim());
    }

    @Test
    public void brokerInfoFromAnotherAppMovesTheNextLogin() throws Exception {
        ActivityController<LaunchActivity> launcher = Robolectric.buildActivity(LaunchActivity.class).setup();
        login(launcher.get(), "jsmith", "jsmith1");
        // Another app starts the launcher, which is on top (singleTop), naming the new server.
        launcher.pause().newIntent(new Intent().setClassName(app, LaunchActivity.class.getName())
                .putExtra("com.dalmetec.android.BROKER_INFO", other.url())).resume();
        // The always-true condition only gives waitFor one pass, which the preference check below
        // relies on for the new intent to have been handled.
        waitFor("launcher", () -> true);
        // The BROKER_INFO extra's URL is stored as the "broker" preference.
        assertEquals(other.url(), prefs().getString("broker", null));
        // Moving to another server drops the current login.
        assertTrue(service.needsAuth());

        login(launcher.get(), "admin", "admin1");
        synchronized (other) {
            // The login after the change makes one session on `other`, and the first broker keeps
            // only its own.
            assertEquals(1, other.state().getJSONObject("sessions").length());
        }
        synchronized (broker) {
            assertEquals(1, broker.state().getJSONObject("sessions").length());
        }
    }

    // ------------------------------------------------------------------ helpers

    /** The launcher's question whether to register the device, once it shows. */
    private AlertDialog registrationQuestion() {
        // Matching the message text tells the registration question apart from any other
        // AlertDialog.
        String question = app.getString(R.string.str_mob_registration_required);
        // String.valueOf turns a null message text into "null", so the check is simply false.
        waitFor("registration question", () -> dialog() instanceof AlertDialog && dialog().isShowing()
                && question.equals(String.valueOf(((TextView) dialog().findViewById(android.R.id.message)).getText())));
        // The dialog the wait confirmed is the one returned.
        return (AlertDialog) dialog();
    }

    private static void registrationOn() throws Exception {
        synchronized (broker) {
            // Broker state is changed under its lock, as every access in these tests is.
            broker.state().getJSONObject("settings").put("deviceRegistration", true);
        }
    }

    private void login(LaunchActivity activity, String user, String password) {
        // The launcher may already show the login dialog by itself; the action bar button is
        // tapped only when it does not.
        if (!showing(R.id.dialog_login_username))
            click(activity.getWindow().getDecorView(), R.id.actionbarbutton_login);
        logIn(user, password);
        // More than one grid cell is taken as the modules having loaded after the login.
        waitFor("modules", () -> ((GridView) activity.findViewById(R.id.activity_launcher_grid)).getCount() > 1);
    }

    /** Taps the grid's last cell; the launcher stops while the settings show. */
    private ConfigurationActivity openSettings(ActivityController<LaunchActivity> launcher) {
        GridView grid = launcher.get().findViewById(R.id.activity_launcher_grid);
        // For a grid of 4 cells, last is 3.
        int last = grid.getCount() - 1;
        grid.performItemClick(grid.getChildAt(last), last, last);
        return settingsStarted(launcher);
    }

    /** The launcher has started the settings for a result; it stops while they show. */
    private ConfigurationActivity settingsStarted(ActivityController<LaunchActivity> launcher) {
        // peek leaves the intent in place; getNextStartedActivity below takes it off.
        waitFor("settings started", () -> shadowOf(app).peekNextStartedActivity() != null);
        // Robolectric doesn't switch activities, so the launcher is paused and stopped by hand
        // while the settings show.
        launcher.pause().stop();
        settingsIntent = shadowOf(app).getNextStartedActivity();
        // setup runs create, start and resume on the settings, built from the launcher's own
        // intent.
        settings = Robolectric.buildActivity(ConfigurationActivity.class, settingsIntent).setup();
        waitFor("settings", () -> true);
        return settings.get();
    }

    /** Taps the group's row in the settings list and returns the group's view. */
    private static View openGroup(ConfigurationActivity config, int titleId) {
        ListView list = config.findViewById(R.id.settings_list);
        String title = config.getString(titleId);
        // The rows appear only after the list fills, and each row must be a TextView.
        waitFor("settings list", () -> list.getChildCount() > 0);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i)).getText().toString().equals(title)) {
                list.getChildAt(i).performClick();
                // Opening a group changes the activity title to the group's title.
                waitFor("group", () -> title.equals(config.getTitle().toString()));
                return config.findViewById(R.id.config_detail);
            }
        }
        // The message lists the rows that were there.
        throw new AssertionError("no group " + title + " in " + texts(list));
    }

    /** Types the text and presses the keyboard's action key. */
    private static void enter(View root, int id, String text) {
        EditText edit = root.findViewById(id);
        // Focus first, so the field is active when its editor action fires.
        edit.requestFocus();
        edit.setText(text);
        // The settings apply a value on the action key, not as it is typed.
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor("edit", () -> true);
    }

    /** Back until the settings close; the launcher gets their result and comes to the front again. */
    private void back(ActivityController<LaunchActivity> launcher) {
        ConfigurationActivity config = settings.get();
        // Back from an open group returns to the list, so one press may not finish the settings;
        // it loops until they are finishing.
        while (!config.isFinishing()) {
            config.onBackPressed();
            waitFor("back", () -> true);
        }
        settings.pause();
        // The settings' result code and intent go to the launcher, matched to the request by
        // settingsIntent.
        shadowOf(launcher.get()).receiveResult(settingsIntent, shadowOf(config).getResultCode(), shadowOf(config).getResultIntent());
        // The launcher restarts and resumes before the settings stop and are destroyed, as when
        // Android brings the activity below to the front.
        launcher.restart().resume();
        settings.stop().destroy();
        waitFor("launcher", () -> true);
    }
}
