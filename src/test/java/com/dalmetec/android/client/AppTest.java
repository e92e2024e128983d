package com.dalmetec.android.client;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.dalmetec.android.client.activities.LaunchActivity;
import com.dalmetec.android.services.OnBaseService;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.broker.Broker;

/**
 * Base of the app's tests: the broker stand-in runs in-process, the app points at it, and the
 * bound OnBaseService is a real one, handed to every bindService as the host would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static Broker broker;
    protected Application app;
    protected OnBaseService service;

    @Before
    public void setUpApp() {
        if (broker == null)
            broker = Broker.start(0);
        broker.reset();
        app = RuntimeEnvironment.getApplication();
        prefs().edit().putString("broker", broker.url()).putBoolean("eula-accepted", true).commit();
        service = Robolectric.setupService(OnBaseService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, OnBaseService.class), service.onBind(new Intent()));
    }

    protected SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** Runs the main looper, letting the request threads answer, until the condition holds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** The activity that the app started last, created and resumed. */
    protected Activity startNext() {
        Intent next = shadowOf(app).getNextStartedActivity();
        assertTrue("no activity started", next != null);
        try {
            return start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the app to start an activity, then starts it. */
    protected Activity awaitNext() {
        waitFor("next activity", () -> shadowOf(app).peekNextStartedActivity() != null);
        return startNext();
    }

    protected static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected static boolean showing(int layoutViewId) {
        Dialog d = dialog();
        return d != null && d.isShowing() && d.findViewById(layoutViewId) != null;
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    protected static void click(View root, int id) {
        assertTrue(root.findViewById(id).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view of the type under root, root itself included, or null. */
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root))
            return type.cast(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null)
                return found;
        }
        return null;
    }

    /** The texts of the shown views under root, in layout order. */
    protected static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), out);
    }

    /**
     * Plays a stand-in form page's post, as its script does: its hidden fields plus the given
     * name/value pairs go to Forms/Submit; returns the reply.
     */
    protected static String submitPage(String html, String... fields) throws java.io.IOException {
        StringBuilder body = new StringBuilder();
        java.util.regex.Matcher hidden = java.util.regex.Pattern.compile("type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(html);
        while (hidden.find())
            body.append(hidden.group(1)).append('=').append(java.net.URLEncoder.encode(hidden.group(2), "UTF-8")).append('&');
        for (int i = 0; i < fields.length; i += 2)
            body.append(fields[i]).append('=').append(java.net.URLEncoder.encode(fields[i + 1], "UTF-8")).append('&');
        java.net.HttpURLConnection post = (java.net.HttpURLConnection) new java.net.URL(broker.url() + "Forms/Submit").openConnection();
        post.setDoOutput(true);
        post.getOutputStream().write(body.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        assertTrue("page post answered " + post.getResponseCode(), post.getResponseCode() == 200);
        try (java.util.Scanner in = new java.util.Scanner(post.getInputStream(), "UTF-8")) {
            return in.useDelimiter("\\A").next();
        }
    }

    /** Logs in through the launcher's login button and dialog. */
    protected LaunchActivity login(String user, String password) {
        LaunchActivity launch = start(LaunchActivity.class, null);
        click(launch.getWindow().getDecorView(), R.id.actionbarbutton_login);
        logIn(user, password);
        return launch;
    }

    /** Answers the login dialog that shows, or is about to show, and waits for the session. */
    protected void logIn(String user, String password) {
        waitFor("login dialog", () -> showing(R.id.dialog_login_username));
        Dialog login = dialog();
        type(login.getWindow().getDecorView(), R.id.dialog_login_username, user);
        type(login.getWindow().getDecorView(), R.id.dialog_login_password, password);
        click(login.getWindow().getDecorView(), R.id.loginbutton);
        waitFor("logged in", () -> !service.needsAuth() && !login.isShowing());
    }

    /** The grid's cells by activity name; the grid is rebuilt once the modules load. */
    protected static List<String> modules(LaunchActivity launch) {
        waitFor("modules", () -> ((GridView) launch.findViewById(R.id.activity_launcher_grid)).getCount() > 1);
        GridView grid = launch.findViewById(R.id.activity_launcher_grid);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getCount(); i++)
            names.add(((ActivityInfo) grid.getAdapter().getItem(i)).name);
        return names;
    }

    /** Taps the module's cell in the launcher's grid and starts the activity it opens. */
    protected <T extends Activity> T openModule(LaunchActivity launch, Class<T> module) {
        int cell = modules(launch).indexOf(module.getName());
        assertTrue(module.getSimpleName() + " is not in the grid", cell >= 0);
        ((GridView) launch.findViewById(R.id.activity_launcher_grid)).performItemClick(null, cell, cell);
        return module.cast(startNext());
    }

    /** Installs an app whose activity answers the action, for the data type when one is given. */
    protected void installApp(String name, String action, String type) throws Exception {
        ComponentName component = new ComponentName("com.example." + name, "com.example." + name + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (type != null)
            filter.addDataType(type);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /**
     * FileProvider keeps its roots in a static map across tests, while each test gets a new files
     * directory, as a new process would; the roots are read again for this test's directory.
     */
    @Before
    public void forgetFileProviderRoots() throws ReflectiveOperationException {
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }
}
