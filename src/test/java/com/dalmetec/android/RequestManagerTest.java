/*
 * Checks how RequestManager treats requests that need a session while no one is logged in. The
 * first such request brings up the login dialog; later ones that need a session wait behind it,
 * while a request needing none runs at once. Logging in releases the waiting requests, and backing
 * out of the dialog drops them. Each probe records, in the shared answers list, its name and
 * whether the service had a session id when it ran.
 */
package com.dalmetec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.dalmetec.android.client.AppTest;
import com.dalmetec.android.services.OnBaseService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** A request that needs a session, sent while logged out, waits for the login dialog. */
public class RequestManagerTest extends AppTest {
    /**
     * JUnit builds a fresh test instance for each test, so every test starts with an empty list;
     * probes append in the order their responses arrive.
     */
    private final List<String> answers = new ArrayList<>();

    @Test
    public void requestsNeedingASessionWaitForTheLoginThenRun() {
        RequestManager manager = new RequestManager(Robolectric.buildActivity(Activity.class).setup().get());
        manager.executeRequest(probe("first", true), service);
        // The service has no session yet, so this request is held and the login dialog opens
        // instead.
        waitFor("login dialog", () -> showing(R.id.dialog_login_username));
        // Kept so the test can check that this same dialog is still open after the request needing
        // no session has answered.
        Dialog login = dialog();
        manager.executeRequest(probe("second", true), service);
        manager.executeRequest(probe("free", false), service);
        // Only the request needing no session answers before login.
        waitFor("the request needing no session", () -> answers.size() == 1);
        assertEquals(Arrays.asList("free without session"), answers);
        assertTrue(login.isShowing());

        logIn(login);
        // Logging in runs both held requests, and both now see a session id, which makes three
        // answers in all.
        waitFor("queued requests", () -> answers.size() == 3);
        // The queued requests go to a thread pool together, so they may answer in either order.
        assertEquals(new HashSet<>(Arrays.asList("free without session", "first with session", "second with session")),
                new HashSet<>(answers));
    }

    @Test
    public void abandonedLoginDropsTheWaitingRequests() {
        RequestManager manager = new RequestManager(Robolectric.buildActivity(Activity.class).setup().get());
        manager.executeRequest(probe("dropped", true), service);
        waitFor("login dialog", () -> showing(R.id.dialog_login_username));
        Dialog first = dialog();
        // Backing out of the login dialog abandons it; the held "dropped" request never answers.
        first.onBackPressed();
        waitFor("login dialog closed", () -> !first.isShowing());

        manager.executeRequest(probe("later", true), service);
        // The dialog() != first check makes sure a new dialog was opened rather than the closed
        // one being seen again.
        waitFor("second login dialog", () -> dialog() != first && showing(R.id.dialog_login_username));
        logIn(dialog());
        waitFor("later request", () -> !answers.isEmpty());
        // Only "later" answers, so the request dropped with the first dialog did not come back
        // after the second login.
        assertEquals(Arrays.asList("later with session"), answers);
    }

    private void logIn(Dialog login) {
        View fields = login.getWindow().getDecorView();
        type(fields, R.id.dialog_login_username, "jsmith");
        type(fields, R.id.dialog_login_password, "jsmith1");
        click(fields, R.id.loginbutton);
    }

    /**
     * The answer tells whether the request waited for the login, because it reads the service's
     * session id at the moment it runs.
     */
    private Request probe(String name, boolean needsSession) {
        return new Request() {
            @Override
            protected Object run(OnBaseService service) {
                return name + (service.getSessionId() == null ? " without session" : " with session");
            }

            @Override
            protected void onResponse(Object response) {
                answers.add((String) response);
            }

            @Override
            public boolean isSessionRequired() {
                return needsSession;
            }
        };
    }
}
