/*
 * Drives the administration screen against the in-process broker. A test logs in through the
 * launcher, waits for the locked and unlocked user lists, and selects a user. It then acts through
 * the action panel, which is its own activity on a phone and sits beside the lists on an sw600dp
 * tablet. Each outcome is checked both in the views and in the broker's user records. Those
 * records are read through user() under the broker's lock, because the broker answers on other
 * threads.
 */
package com.dalmetec.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.ToggleButton;

import androidx.fragment.app.ListFragment;

import com.dalmetec.android.client.activities.AdministrationActivity;
import com.dalmetec.android.client.fragments.AdministrationListFragment;
import com.dalmetec.android.types.OnBaseUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

public class AdministrationTest extends AppTest {
    private static final int LOCKED = R.id.fragment_administration_lockedlist;
    private static final int UNLOCKED = R.id.fragment_administration_unlockedlist;
    /**
     * The seeded unlocked users in name order; the only locked user is named locked. Setup resets
     * the broker, so every test starts from this state.
     */
    private static final List<String> ALL_UNLOCKED = Arrays.asList("admin", "expired", "helpdesk", "jsmith", "kbrown", "mjones", "uploader");

    @Test
    public void phoneSearchesLocksAndSetsANewPassword() throws JSONException {
        AdministrationActivity admin = openAdministration("admin", "admin1");
        // Both lists fill asynchronously, so the test waits until each holds its seeded users.
        waitFor("both lists", () -> rows(admin, LOCKED).equals(Arrays.asList("locked")) && rows(admin, UNLOCKED).equals(ALL_UNLOCKED));

        click(admin.getWindow().getDecorView(), R.id.actionbarbutton_query);
        // Robolectric's TabHost doesn't run tab taps; a tap on the second tab selects it.
        ((TabHost) admin.findViewById(R.id.activity_administration_tabHost)).setCurrentTab(1);
        EditText search = admin.findViewById(R.id.fragment_administrationlistsearch);
        assertTrue(search.isShown());
        search.setText("smith");
        // The IME search action submits the text. Of the seeded users only jsmith contains smith,
        // so the list shrinks to that row.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor("search result", () -> rows(admin, UNLOCKED).equals(Arrays.asList("jsmith")));

        // On a phone the selection starts the action panel as its own activity, and its labels
        // name the selected user.
        Activity action = select(admin, UNLOCKED, "jsmith");
        View panel = action.getWindow().getDecorView();
        assertTrue(texts(panel).containsAll(Arrays.asList("jsmith", "Lock the account of jsmith", "Update Password")));
        // The lock button is a toggle. Once the broker confirms, its label turns to Unlock, it
        // stays checked, and the broker record shows Locked.
        click(panel, R.id.fragment_administrationaction_lockbutton);
        waitFor("locked", () -> texts(panel).contains("Unlock the account of jsmith"));
        assertTrue(((ToggleButton) panel.findViewById(R.id.fragment_administrationaction_lockbutton)).isChecked());
        assertTrue(user("jsmith").getBoolean("Locked"));

        // android.R.id.button1 is the dialog's positive button. Matching entries in both fields
        // update the password, close the dialog and report it in a toast.
        AlertDialog dialog = passwordDialog(panel);
        type(dialog.getWindow().getDecorView(), R.id.new_password_field, "fresh1");
        type(dialog.getWindow().getDecorView(), R.id.verify_password_field, "fresh1");
        click(dialog.getWindow().getDecorView(), android.R.id.button1);
        waitFor("password toast", () -> "The password for jsmith was updated.".equals(toast()));
        assertFalse(dialog.isShowing());
        assertEquals("fresh1", user("jsmith").getString("Password"));

        // After back the lists reload: jsmith moves to the locked list. The unlocked list is empty
        // because the smith search still filters it.
        back(admin, action);
        assertEquals(Arrays.asList("jsmith", "locked"), rows(admin, LOCKED));
        assertEquals(Arrays.asList(), rows(admin, UNLOCKED));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletUnlocksInPlace() throws JSONException {
        AdministrationActivity admin = openAdministration("admin", "admin1");
        // The sw600dp qualifier gives the tablet layout, where a selected row fills the panel in
        // the same window.
        assertTrue(admin.isTablet());
        waitFor("both lists", () -> rows(admin, LOCKED).equals(Arrays.asList("locked")) && rows(admin, UNLOCKED).equals(ALL_UNLOCKED));

        select(admin, LOCKED, "locked");
        View panel = admin.findViewById(R.id.fragment_administrationaction);
        waitFor("panel", () -> texts(panel).contains("Unlock the account of locked"));
        click(panel, R.id.fragment_administrationaction_lockbutton);
        // Unlocking in place moves the user across the lists without leaving the screen, and the
        // same panel relabels its button to Lock.
        waitFor("unlocked", () -> rows(admin, LOCKED).isEmpty() && rows(admin, UNLOCKED).contains("locked"));
        assertTrue(texts(panel).contains("Lock the account of locked"));
        assertFalse(user("locked").getBoolean("Locked"));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletRefreshKeepsTheCheckedUserAndEndsTheLoadingBarOnARefusal() throws JSONException {
        AdministrationActivity admin = openAdministration("admin", "admin1");
        waitFor("users", () -> rows(admin, UNLOCKED).equals(ALL_UNLOCKED));
        select(admin, UNLOCKED, "expired");
        // The broker's JSON is changed under its lock because its request threads read the same
        // objects.
        synchronized (broker) {
            broker.state().getJSONArray("users").put(new JSONObject().put("Id", 9).put("UserName", "aaron").put("DisplayName", "Aaron Ames"));
        }
        AdministrationListFragment unlocked = (AdministrationListFragment) admin.getSupportFragmentManager().findFragmentById(UNLOCKED);
        // A refresh picks up the added user, while the checked user stays expired.
        unlocked.refresh();
        waitFor("new user", () -> rows(admin, UNLOCKED).contains("aaron"));
        assertEquals("expired", unlocked.getCurrentUser().getUsername());

        synchronized (broker) {
            // At AdminLevel 0 the broker refuses the list request. The refusal shows as an error
            // toast, and the loading bar must still end hidden.
            user("admin").put("AdminLevel", 0);
        }
        unlocked.refresh();
        waitFor("refusal", () -> "Error: You are not a user administrator.".equals(toast()));
        waitFor("loading bar gone", () -> admin.findViewById(R.id.activity_administration_progress_bar).getVisibility() == View.GONE);
    }

    @Test
    public void emptyOrMismatchedPasswordsShowTheirMessages() throws JSONException {
        AdministrationActivity admin = openAdministration("admin", "admin1");
        waitFor("users", () -> rows(admin, UNLOCKED).equals(ALL_UNLOCKED));
        AlertDialog dialog = passwordDialog(select(admin, UNLOCKED, "mjones").getWindow().getDecorView());
        View fields = dialog.getWindow().getDecorView();

        // With only the first field filled, the message asks for both fields; a differing second
        // value then gives the mismatch message. The dialog stays open and the seeded password is
        // unchanged.
        type(fields, R.id.new_password_field, "fresh1");
        click(fields, android.R.id.button1);
        assertEquals("Enter the new password in both fields.", toast());
        type(fields, R.id.verify_password_field, "fresh2");
        click(fields, android.R.id.button1);
        assertEquals("The passwords do not match.", toast());
        assertTrue(dialog.isShowing());
        assertEquals("mjones1", user("mjones").getString("Password"));
    }

    @Test
    public void lowerAdminLevelSeesOnlyThePasswordPanel() throws JSONException {
        // The helpdesk account has a lower admin level. Its panel hides the elevated controls and
        // Update Password, and offers one button that resets the password and unlocks the account.
        AdministrationActivity admin = openAdministration("helpdesk", "help1");
        waitFor("locked users", () -> rows(admin, LOCKED).equals(Arrays.asList("locked")));
        Activity action = select(admin, LOCKED, "locked");
        View panel = action.getWindow().getDecorView();
        waitFor("panel", () -> texts(panel).contains("Reset the password and unlock the account of locked"));
        assertFalse(panel.findViewById(R.id.fragment_administration_action_admin_elevated).isShown());
        assertFalse(texts(panel).contains("Update Password"));

        // That button unlocks the user in the broker, and after back the locked list is empty.
        click(panel, R.id.fragment_administration_action_admin_password);
        waitFor("unlock toast", () -> "The account of locked is unlocked.".equals(toast()));
        assertFalse(user("locked").getBoolean("Locked"));
        back(admin, action);
        assertEquals(Arrays.asList(), rows(admin, LOCKED));
    }

    /** Logs in through the launcher's login dialog and taps the Administration cell. */
    private AdministrationActivity openAdministration(String user, String password) {
        return openModule(login(user, password), AdministrationActivity.class);
    }

    private static ListView list(AdministrationActivity admin, int listId) {
        // The lists are ListFragments found by their layout ids, so their ListViews are reached
        // through the fragment manager.
        return ((ListFragment) admin.getSupportFragmentManager().findFragmentById(listId)).getListView();
    }

    /** The user names that the list's rows show. */
    private static List<String> rows(AdministrationActivity admin, int listId) {
        ListView list = list(admin, listId);
        List<String> out = new ArrayList<>();
        // Items that are not users are skipped. The name is the first shown text of a freshly
        // built row view, so the result follows what a row displays.
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i) instanceof OnBaseUser)
                out.add(texts(list.getAdapter().getView(i, null, list)).get(0));
        return out;
    }

    /** Taps the user's row; on a phone, returns the action screen it starts. */
    private Activity select(AdministrationActivity admin, int listId, String username) {
        // The row index serves as both the position and the id of the click.
        int row = rows(admin, listId).indexOf(username);
        ListView list = list(admin, listId);
        list.performItemClick(list, row, row);
        // On a tablet the panel opens in place, so the host activity itself is returned.
        return admin.isTablet() ? admin : startNext();
    }

    private static AlertDialog passwordDialog(View panel) {
        // The click goes to the button's parent, whose click handler opens the dialog; the assert
        // fails if no handler is set.
        assertTrue(((View) panel.findViewById(R.id.fragment_administration_updatepasswordbtn).getParent()).performClick());
        waitFor("password dialog", () -> showing(R.id.new_password_field));
        return (AlertDialog) dialog();
    }

    /**
     * Back on the action screen, which sits above the lists in their task: the framework ends it in
     * the activity's finish(), which Robolectric's onBackPressed skips. Its result returns as the host returns it.
     */
    private static void back(AdministrationActivity admin, Activity action) {
        // finish() only marks the action activity finished, so its result is delivered to the
        // lists' activity by hand.
        action.finish();
        shadowOf(admin).receiveResult(action.getIntent(), shadowOf(action).getResultCode(), shadowOf(action).getResultIntent());
        // A condition that is already true makes waitFor idle the main looper once, which lets the
        // result handling and any reload it starts run.
        waitFor("result", () -> true);
    }

    private static JSONObject user(String username) throws JSONException {
        // Returns the broker's own record, so a put on it changes what the broker answers; a
        // missing name fails the test instead of returning null.
        synchronized (broker) {
            JSONArray users = broker.state().getJSONArray("users");
            for (int i = 0; i < users.length(); i++)
                if (users.getJSONObject(i).getString("UserName").equals(username))
                    return users.getJSONObject(i);
        }
        throw new AssertionError("no user " + username);
    }
}
