/*
 * Runs the launcher under Robolectric and checks each session path against the broker's JSON
 * state. It covers licence accept and decline, login from the toolbar button or from a module tap,
 * with an institution, a banner, a wrong password, an IdP web page or an expired password, and
 * then logout, the ping and timeout jobs, and a fresh login made by the app when the broker drops
 * its session. Each test starts the launcher with launch(), fills the login dialog through logIn
 * and waits for the grid, a toast or the broker's sessions to change. Reads and writes of the
 * broker's state are made while holding its monitor.
 */
package com.dalmetec.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.GridView;
import android.widget.TextView;

import com.dalmetec.android.Utility;
import com.dalmetec.android.client.activities.LaunchActivity;
import com.dalmetec.android.client.activities.WorkflowActivity;
import com.dalmetec.android.services.OnBaseScheduledService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** First start, the login variants, password change, logout, keep-alive and timeout. */
public class SessionTest extends AppTest {
    /**
     * Set by launch(); the timeout test pauses and resumes it to send the app to the background
     * and back.
     */
    private ActivityController<LaunchActivity> launcher;

    @Test
    public void eulaAcceptGoesOnToLoginAndIsAskedOnce() {
        // Only the licence answer is cleared, so the broker stays set and the login dialog can
        // follow the licence.
        prefs().edit().remove("eula-accepted").commit();
        LaunchActivity activity = launch();
        waitFor("eula", () -> eula() != null);
        assertFalse("login before the licence is answered", showing(R.id.dialog_login_username));
        eula().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Dialog login = loginDialog();
        // The acceptance is recorded as soon as the button is pressed, before the login finishes.
        assertTrue(Utility.isEulaAccepted(app));
        logIn(login, "", "jsmith", "jsmith1");
        // A count above one means module cells were added beyond the settings cell, which happens
        // once the login succeeds.
        waitFor("modules", () -> grid(activity).getCount() > 1);

        // Clears the dialogs recorded so far, so eula() below sees only what the second launch
        // shows.
        ShadowDialog.reset();
        launch();
        assertNull(eula());
    }

    @Test
    public void eulaDeclineClosesTheAppWithItsToast() {
        prefs().edit().remove("eula-accepted").remove("broker").commit();
        LaunchActivity activity = launch();
        waitFor("eula", () -> eula() != null);
        eula().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The finish and the toast follow the click asynchronously, hence the wait.
        waitFor("closed", activity::isFinishing);
        assertEquals(app.getString(R.string.str_mob_must_accept_toast), toast());
        // Declining leaves the licence unaccepted.
        assertFalse(Utility.isEulaAccepted(app));
    }

    @Test
    public void tappingAModuleWhileLoggedOutLogsInThenOpensIt() throws JSONException {
        // Stored so the grid shows module cells, among them the workflow one, before anyone logs
        // in.
        prefs().edit().putLong("prefAvailableModules", 7).commit();
        LaunchActivity activity = launch();
        GridView grid = grid(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.actionbarbutton_login).getVisibility());
        // A tap while logged out brings up the login dialog first; the module opens only after the
        // login succeeds.
        tap(grid, WorkflowActivity.class);

        logIn(loginDialog(), "", "jsmith", "jsmith1");
        waitFor("workflow opened", () -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(WorkflowActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Built from the service's own last login time, so both the toast and the launcher's label
        // must match that same text.
        String lastLogin = app.getString(R.string.str_mob_last_login, service.getLastLoginTime());
        assertEquals(lastLogin, toast());
        assertEquals(lastLogin, ((TextView) activity.findViewById(R.id.text_view_last_login)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.actionbarbutton_logout).getVisibility());
        assertEquals("jsmith", sessionUser());
    }

    @Test
    public void loginWithAnInstitution() throws JSONException {
        LaunchActivity activity = launch();
        click(activity.getWindow().getDecorView(), R.id.actionbarbutton_login);
        // The institution field is filled this time; the other logins leave it empty.
        logIn(loginDialog(), "101", "kbrown", "kbrown1");
        waitFor("modules", () -> grid(activity).getCount() > 1);
        assertEquals("kbrown", sessionUser());
    }

    @Test
    public void loginBannerOkCompletesTheLogin() {
        LaunchActivity activity = launch();
        click(activity.getWindow().getDecorView(), R.id.actionbarbutton_login);
        Dialog login = loginDialog();
        logIn(login, "", "mjones", "mjones1");
        // The banner opens on top of the login dialog, which stays showing until the banner is
        // confirmed.
        waitFor("banner", () -> showing(R.id.login_banner_ok_button));
        Dialog banner = dialog();
        assertTrue(texts(banner.getWindow().getDecorView()).contains(
                "This system is for authorized use only. Activity is logged."));
        assertTrue(login.isShowing());

        click(banner.getWindow().getDecorView(), R.id.login_banner_ok_button);
        waitFor("modules", () -> grid(activity).getCount() > 1);
        assertFalse(banner.isShowing());
        assertFalse(login.isShowing());
    }

    @Test
    public void wrongPasswordShowsTheErrorAndTheLoginAgain() {
        LaunchActivity activity = launch();
        click(activity.getWindow().getDecorView(), R.id.actionbarbutton_login);
        Dialog login = loginDialog();
        logIn(login, "", "jsmith", "wrong");
        String error = app.getString(R.string.str_mob_error_toast_format, "Invalid user name or password.");
        // Waits for the error toast and for the progress dialog to close, so the failed request is
        // over before the second attempt.
        waitFor("error", () -> error.equals(toast()) && !waiting());
        assertTrue(login.isShowing());
        // After a failed login the service still needs authentication.
        assertTrue(service.needsAuth());

        // The same dialog takes the second attempt with the right password.
        logIn(login, "", "jsmith", "jsmith1");
        waitFor("modules", () -> grid(activity).getCount() > 1);
        assertFalse(login.isShowing());
    }

    @Test
    public void idpLoginTakesTheTokenFromTheIdpPage() throws Exception {
        // Turning on idpLogin makes the login button open the IdP web page instead of the plain
        // login dialog.
        synchronized (broker) {
            broker.state().getJSONObject("settings").put("idpLogin", true);
        }
        LaunchActivity activity = launch();
        click(activity.getWindow().getDecorView(), R.id.actionbarbutton_login);
        waitFor("idp dialog", () -> showing(R.id.idp_webview));
        WebView web = dialog().findViewById(R.id.idp_webview);
        ShadowWebView page = shadowOf(web);
        String url = page.getLastLoadedUrl();
        assertEquals(broker.url() + "IdP/Login", url);
        WebViewClient client = page.getWebViewClient();

        // The login page loads: it has the fields, empty, and no token.
        String html = http(url, null);
        assertTrue(html.contains("login-username"));
        // onPageStarted evaluates a script that reads the typed user name and password; the answer
        // "null" says the fields hold nothing.
        client.onPageStarted(web, url, null);
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        // onPageFinished evaluates the token script; token() answers for it from the fetched page,
        // with null when the page has no token yet.
        client.onPageFinished(web, url);
        page.getLastEvaluatedJavascriptCallback().onReceiveValue(token(html));

        // The user signs in on the page: the post starts with the typed values still on the page.
        client.onPageStarted(web, url, null);
        // On the sign-in navigation the page-start script returns the typed user name and password
        // as a JSON array.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("[\"jsmith\",\"jsmith1\"]");
        // Posting the form makes the broker return a page that carries the token element.
        html = http(url, "username=jsmith&password=jsmith1");
        client.onPageFinished(web, url);
        page.getLastEvaluatedJavascriptCallback().onReceiveValue(token(html));

        waitFor("modules", () -> grid(activity).getCount() > 1);
        assertEquals("jsmith", sessionUser());
        synchronized (broker) {
            // After the login the broker's state holds no IdP token.
            assertEquals(0, broker.state().getJSONObject("idpTokens").length());
        }
    }

    @Test
    public void expiredPasswordIsChangedThenTheLoginGoesOn() throws JSONException {
        LaunchActivity activity = launch();
        click(activity.getWindow().getDecorView(), R.id.actionbarbutton_login);
        logIn(loginDialog(), "", "expired", "oldpass1");
        waitFor("password change", () -> showing(R.id.dialog_passwordChange_newpass));
        View change = dialog().getWindow().getDecorView();

        type(change, R.id.dialog_passwordChange_newpass, "newpass1");
        // Differs from the new password, so the first OK is refused with the confirmation toast
        // and the dialog stays open.
        type(change, R.id.dialog_passwordChange_verifypass, "newpass2");
        click(change, R.id.okay);
        assertEquals(app.getString(R.string.str_mob_passwordconfirmationfailed), toast());
        assertTrue(dialog().isShowing());

        // Only the verify field is retyped; the new password field still holds newpass1.
        type(change, R.id.dialog_passwordChange_verifypass, "newpass1");
        click(change, R.id.okay);
        waitFor("modules", () -> grid(activity).getCount() > 1);
        assertEquals(app.getString(R.string.str_mob_passwordchange_successful), toast());
        synchronized (broker) {
            // Looked up by name while holding the monitor taken above, as user() needs.
            JSONObject user = user("UserName", "expired");
            assertEquals("newpass1", user.getString("Password"));
            assertFalse(user.optBoolean("Expired"));
        }
    }

    @Test
    public void logoutEndsTheSession() throws JSONException {
        LaunchActivity activity = launch();
        click(activity.getWindow().getDecorView(), R.id.actionbarbutton_login);
        Dialog login = loginDialog();
        login.findViewById(R.id.checkbox_remember_username).performClick();
        logIn(login, "", "jsmith", "jsmith1");
        waitFor("logged in", () -> activity.findViewById(R.id.actionbarbutton_logout).getVisibility() == View.VISIBLE);

        click(activity.getWindow().getDecorView(), R.id.actionbarbutton_logout);
        // Waits until the broker has dropped the session; only then is the app's own state
        // checked.
        waitFor("session ended", () -> sessionCount() == 0);
        assertTrue(service.needsAuth());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.actionbarbutton_login).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.actionbarbutton_logout).getVisibility());
        // The logout toast names the user who was logged in.
        assertEquals(app.getString(R.string.str_mob_hasloggedout, "jsmith"), toast());
    }

    @Test
    public void pingKeepsTheSessionAliveAndTimeoutEndsIt() throws JSONException {
        LaunchActivity activity = launch();
        click(activity.getWindow().getDecorView(), R.id.actionbarbutton_login);
        logIn(loginDialog(), "", "jsmith", "jsmith1");
        waitFor("logged in", () -> !service.needsAuth());

        // While the user works, the ping job is pending; run it as the scheduler would.
        JobInfo ping = job(OnBaseScheduledService.ScheduledEvent.PING);
        // The ping is due after 19 minutes, 1,140,000 ms, one minute before the 20-minute timeout
        // checked below.
        assertEquals(19 * 60_000, ping.getMinLatencyMillis());
        // The session's LastActivity is set 19 minutes back, so the ping has worked only if it
        // moves the value past this time.
        long idle = System.currentTimeMillis() - 19 * 60_000;
        synchronized (broker) {
            session().put("LastActivity", idle);
        }
        run(ping);
        waitFor("ping", () -> lastActivity() > idle);

        // The user leaves: the timeout job is pending; when it runs, the session ends.
        launcher.pause();
        // Once the launcher is paused, the timeout job must be pending.
        JobInfo timeout = job(OnBaseScheduledService.ScheduledEvent.TIMEOUT);
        // 20 minutes, 1,200,000 ms, one minute after the ping.
        assertEquals(20 * 60_000, timeout.getMinLatencyMillis());
        run(timeout);
        // Both the broker's session and the stored timeout preference must be gone before the
        // app's state is checked.
        waitFor("session ended", () -> sessionCount() == 0 && !prefs().contains("timeout"));
        assertTrue(service.needsAuth());

        // Back in the app, the next action asks for the password only.
        launcher.resume();
        tap(grid(activity), WorkflowActivity.class);
        Dialog login = loginDialog();
        TextView user = login.findViewById(R.id.dialog_login_username);
        assertEquals("jsmith", user.getText().toString());
        // After a timeout the user name is kept and the field locked, so only the password is
        // typed.
        assertFalse(user.isEnabled());
        type(login.getWindow().getDecorView(), R.id.dialog_login_password, "jsmith1");
        click(login.getWindow().getDecorView(), R.id.loginbutton);
        waitFor("workflow opened", () -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals("jsmith", sessionUser());
    }

    @Test
    public void callAnsweredWithReAuthLogsInAgainAndRepeats() throws JSONException {
        LaunchActivity activity = launch();
        click(activity.getWindow().getDecorView(), R.id.actionbarbutton_login);
        logIn(loginDialog(), "", "jsmith", "jsmith1");
        waitFor("modules", () -> grid(activity).getCount() > 1);
        String old = service.getSessionId();
        // Dropping the session in the broker makes the next call fail; the app must log in again
        // without asking, repeat the call and end with a new session id.
        synchronized (broker) {
            broker.state().getJSONObject("sessions").remove(old);
        }

        tap(grid(activity), WorkflowActivity.class);
        Activity workflow = startNext();
        // The queue names show only if the repeated call succeeded with the new session.
        waitFor("queues", () -> texts(workflow.getWindow().getDecorView()).contains("Invoice Entry"));
        assertNotEquals(old, service.getSessionId());
        assertEquals("jsmith", sessionUser());
    }

    // ---------------------------------------------------------------- helpers

    private LaunchActivity launch() {
        // setup() runs the activity through create, start and resume; the controller is kept so a
        // test can pause and resume it.
        launcher = Robolectric.buildActivity(LaunchActivity.class).setup();
        // The condition is always true, so this call serves only for the work waitFor does before
        // it checks.
        waitFor("launcher", () -> true);
        return launcher.get();
    }

    private static AlertDialog eula() {
        // Any showing AlertDialog is taken as the licence; the first one found in the shown
        // dialogs is returned.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && d.isShowing())
                return (AlertDialog) d;
        return null;
    }

    /** Whether the "please wait" dialog of a running request shows. */
    private static boolean waiting() {
        // A progress dialog that has closed doesn't count; only one that is still showing does.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof ProgressDialog && d.isShowing())
                return true;
        return false;
    }

    private static Dialog loginDialog() {
        // The login dialog is recognised by its user name field being shown.
        waitFor("login dialog", () -> showing(R.id.dialog_login_username));
        return dialog();
    }

    private static void logIn(Dialog login, String institution, String user, String password) {
        View root = login.getWindow().getDecorView();
        type(root, R.id.dialog_login_institution, institution);
        type(root, R.id.dialog_login_username, user);
        type(root, R.id.dialog_login_password, password);
        click(root, R.id.loginbutton);
    }

    private static GridView grid(LaunchActivity activity) {
        return activity.findViewById(R.id.activity_launcher_grid);
    }

    /** Taps the grid cell of the module activity. */
    private static void tap(GridView grid, Class<?> module) {
        for (int i = 0; i < grid.getCount(); i++) {
            // Cells are matched by their ActivityInfo name, which is the module activity's class
            // name.
            if (((ActivityInfo) grid.getAdapter().getItem(i)).name.equals(module.getName())) {
                // The cell view is built by the adapter, and performItemClick returns true only
                // when an item click listener handled the tap.
                assertTrue(grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i));
                waitFor("tap", () -> true);
                return;
            }
        }
        // Fails instead of doing nothing, so a missing module shows at once.
        throw new AssertionError(module.getName() + " is not on the grid");
    }

    /**
     * Callers must hold the broker's monitor, as lastActivity and the ping step do; the session is
     * found by the service's current session id.
     */
    private JSONObject session() throws JSONException {
        return broker.state().getJSONObject("sessions").getJSONObject(service.getSessionId());
    }

    private long lastActivity() {
        synchronized (broker) {
            try {
                return session().getLong("LastActivity");
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static int sessionCount() {
        synchronized (broker) {
            try {
                // Zero means the broker holds no session at all.
                return broker.state().getJSONObject("sessions").length();
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The user name of the one session the stand-in holds. */
    private static String sessionUser() throws JSONException {
        synchronized (broker) {
            JSONObject sessions = broker.state().getJSONObject("sessions");
            assertEquals(1, sessions.length());
            // keys().next() takes the only session, and its UserId is matched against the users'
            // Id field.
            return user("Id", sessions.getJSONObject(sessions.keys().next()).get("UserId")).getString("UserName");
        }
    }

    /** The stand-in's user whose key has the value; hold the broker's monitor. */
    private static JSONObject user(String key, Object value) throws JSONException {
        for (int i = 0; i < broker.state().getJSONArray("users").length(); i++) {
            JSONObject u = broker.state().getJSONArray("users").getJSONObject(i);
            // The value goes through String.valueOf, so a UserId of 3 is compared as "3" with the
            // user's field read by getString.
            if (String.valueOf(value).equals(u.getString(key)))
                return u;
        }
        throw new AssertionError("no user with " + key + " " + value);
    }

    private JobInfo job(OnBaseScheduledService.ScheduledEvent event) {
        // The pending job is found by the event's value, used as the job id.
        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(event.getValue());
        assertNotNull(event + " is not scheduled", job);
        return job;
    }

    /** Runs a pending job as JobScheduler would: the job service's onStartJob with its parameters. */
    private static void run(JobInfo job) {
        OnBaseScheduledService jobs = Robolectric.setupService(OnBaseScheduledService.class);
        // The parameters carry the job's id, extras and transient extras; the remaining arguments
        // are null, zero or false.
        boolean running = jobs.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(),
                job.getTransientExtras(), null, 0, true, false, false, null, null, null));
        // A true return from onStartJob means work goes on, so the job must have called
        // jobFinished by now.
        assertTrue("job left running", !running || shadowOf(jobs).getIsJobFinished());
    }

    /** Fetches a page from the stand-in as the WebView would: GET, or POST of a form body. */
    private static String http(String url, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Setting doOutput turns the request into a POST with the form as its body; without a form
        // it stays a GET.
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** What the page-finish script answers for a page: the token element's attribute, or null. */
    private static String token(String html) {
        // For a page with data-authtoken="abc" the answer is ["abc"], the JSON array the evaluated
        // script would return; a page without the element gives null.
        Matcher m = Pattern.compile("id=\"login-authToken\" data-authtoken=\"([^\"]*)\"").matcher(html);
        return m.find() ? "[\"" + m.group(1) + "\"]" : "null";
    }
}
