/*
 * Exercises the app's deep links and launcher shortcuts end to end under Robolectric. Each link
 * test builds a browsable VIEW intent on the app's scheme through follow, checks that the package
 * manager resolves it to MobilePopActionActivity, and then drives the chain of started activities
 * with helpers inherited from AppTest, logging in before or after the link as the case needs. A
 * before-each hook resets the static pending action and lock, because that state outlives a single
 * test. The cases cover view, workflow, new-form and upload links, refusals when the user lacks
 * the module or is inside a task, the prompt while a form is open, and shortcut creation.
 */
package com.dalmetec.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.webkit.WebView;
import android.widget.TextView;

import com.dalmetec.android.client.activities.DocInfoSwipeActivity;
import com.dalmetec.android.client.activities.LaunchActivity;
import com.dalmetec.android.client.activities.MobilePopActionActivity;
import com.dalmetec.android.client.activities.NewFormViewerActivity;
import com.dalmetec.android.client.activities.WorkflowActivity;
import com.dalmetec.android.types.OnBaseForm;
import com.dalmetec.android.types.OnBaseQueue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

public class DeepLinkTest extends AppTest {
    /** A link's target state lives in statics; a fresh process starts without any. */
    @Before
    public void freshProcess() {
        // Clears the pending link action held in OnBaseMobilePopManager's statics; all tests share
        // one JVM, so without this an earlier test's link could still be pending when the next one
        // starts.
        OnBaseMobilePopManager.clearMobilePopAction();
        // Resets the lock as well, so the refusal and ask-first tests create their own task or
        // form lock instead of inheriting one.
        OnBaseMobilePopManager.lock = OnBaseMobilePopManager.MobilePopLock.MOBILE_POP_LOCK_NONE;
    }

    @Test
    public void viewLinkLogsInThenShowsTheDocument() {
        // Nobody is logged in yet, so the link has to pass through the login screen before the
        // document can open.
        follow("view?docid=1");
        startNext();
        logIn("jsmith", "jsmith1");
        // The cast also serves as the check that the screen opened after login is the document
        // information screen.
        DocInfoSwipeActivity info = (DocInfoSwipeActivity) awaitNext();
        waitFor("document", () -> texts(info.getWindow().getDecorView()).contains("AP - Invoice - Acme Supply - 1001"));
        assertTrue(texts(info.getWindow().getDecorView()).containsAll(Arrays.asList("Invoice Number", "1001", "Invoice Amount", "1250.00")));
    }

    @Test
    public void workflowLinkWhileLoggedInOpensTheQueuesDocument() {
        // Logging in first means the link arrives in a session that already exists.
        ActivityController<LaunchActivity> launch = loggedIn("jsmith", "jsmith1");
        follow("workflow?queueid=201&docid=4");
        // While a session exists, the link does not open the document directly; it goes back to
        // LaunchActivity, which the next assertion confirms.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LaunchActivity.class.getName(), next.getComponent().getClassName());
        // The launcher's task already holds the launch screen, so the link reaches it as a new intent.
        launch.newIntent(next);
        // The workflow screen opens first, and the document screen is then started from it.
        WorkflowActivity wf = (WorkflowActivity) awaitNext();
        ExpandableListView queues = wf.findViewById(android.R.id.list);
        DocInfoSwipeActivity info = (DocInfoSwipeActivity) awaitNext();
        // The link's queueid of 201 has to reach the document screen as its QID extra.
        assertEquals(201, info.getIntent().getLongExtra("com.dalmetec.android.QID", 0));
        waitFor("document", () -> texts(info.getWindow().getDecorView()).contains("Claim Form - 5001"));
        // getSelectedPosition returns a packed position, and getPackedPositionGroup extracts the
        // group index from it, so the queue from the link must be the selected group.
        int selected = ExpandableListView.getPackedPositionGroup(queues.getSelectedPosition());
        assertEquals("New Claims", ((OnBaseQueue) queues.getExpandableListAdapter().getGroup(selected)).getName());
    }

    @Test
    public void newFormLinkOpensTheForm() {
        follow("newform?formid=7&formtype=unity");
        startNext();
        logIn("uploader", "upload1");
        awaitNext();
        // The form viewer is only recorded as started, not created, so the test polls for the
        // intent and then inspects its component and its FORM parcel.
        waitFor("form viewer", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent form = shadowOf(app).getNextStartedActivity();
        assertEquals(NewFormViewerActivity.class.getName(), form.getComponent().getClassName());
        assertEquals("Incident Report", ((OnBaseForm) form.getParcelableExtra("com.dalmetec.android.FORM")).getName());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void uploadLinkPicksTheDocTypeAndFillsItsKeywords() throws Exception {
        // Registers an app that answers ACTION_IMAGE_CAPTURE, so a camera is the only capture
        // source the upload screen can find.
        installApp("camera", MediaStore.ACTION_IMAGE_CAPTURE, null);

        // kw1 carries an encoded space, so the filled field has to show the decoded text.
        follow("upload?dtid=10&kw1=Acme%20Supply&kw2=5005");
        startNext();
        logIn("uploader", "upload1");
        // With only a camera, the upload screen goes straight to it.
        Activity source = awaitNext();
        Intent shot = shadowOf(app).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        // A 32 by 24 RGB JPEG is written into the files directory before the result is delivered,
        // in the place of the photo a camera would have saved; the NATIVE graphics mode on this
        // test is there for image handling.
        BufferedImage picture = new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(picture, "jpg", new File(app.getFilesDir(), "upload.jpg"));
        // The result carries RESULT_OK and no data intent, so the app has to locate the image
        // without help from the result.
        shadowOf(source).receiveResult(shot, Activity.RESULT_OK, null);

        Activity entry = awaitNext();
        View root = entry.getWindow().getDecorView();
        // The link does not set Vendor City, so its value arriving shows the remaining keywords
        // have been filled before the two linked fields are checked.
        waitFor("keywords filled", () -> root.findViewWithTag("Vendor City") != null
                && "Springfield".equals(((TextView) root.findViewWithTag("Vendor City")).getText().toString()));
        assertTrue(texts(root).contains("AP - Invoice"));
        assertEquals("Acme Supply", ((TextView) root.findViewWithTag("Vendor Name")).getText().toString());
        assertEquals("5005", ((TextView) root.findViewWithTag("Invoice Number")).getText().toString());
    }

    @Test
    public void linkToAModuleTheUserLacksShowsTheNoModuleMessage() {
        // This user has no workflow module, so following the link has to end in a message rather
        // than the queue.
        follow("workflow?queueid=201&docid=4");
        startNext();
        logIn("uploader", "upload1");
        waitFor("message", () -> dialog() instanceof AlertDialog && dialog().isShowing());
        // The expected text is the format string filled with the module name and then the app name
        // twice.
        assertEquals(app.getString(R.string.str_mob_mobilepop_nomodule, app.getString(R.string.str_mob_workflow),
                app.getString(R.string.appname), app.getString(R.string.appname)), message(dialog()));
        // The link is dropped: nothing is started after the message.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void linkDuringATaskIsRefused() {
        // The link is first opened while logged in, to reach a document from a queue.
        ActivityController<LaunchActivity> launch = loggedIn("jsmith", "jsmith1");
        follow("workflow?queueid=201&docid=4");
        launch.newIntent(shadowOf(app).getNextStartedActivity());
        awaitNext();
        DocInfoSwipeActivity info = (DocInfoSwipeActivity) awaitNext();
        waitFor("document", () -> texts(info.getWindow().getDecorView()).contains("Claim Form - 5001"));
        // Opening the task list and choosing Acknowledge shows the task's prompt, which leaves a
        // task in progress when the next link arrives.
        click(info.getWindow().getDecorView(), R.id.actionbarbutton_tasks);
        waitFor("tasks", () -> dialog() instanceof AlertDialog && ((AlertDialog) dialog()).getListView() != null);
        tap(((AlertDialog) dialog()).getListView(), "Acknowledge");
        waitFor("task message", () -> showing(R.id.dialog_prompt_user_message));

        // follow returns the link screen, so the test can watch it finish.
        MobilePopActionActivity link = follow("view?docid=1");
        AlertDialog refusal = (AlertDialog) dialog();
        assertEquals(app.getString(R.string.str_mob_mobilepop_cannot_open), message(refusal));
        // Confirming the refusal has to close the link screen without starting anything else.
        refusal.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("link screen closes", link::isFinishing);
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    @Config(qualifiers = "sw600dp-w1024dp-h768dp-land")
    public void linkWhileAFormIsOpenAsksFirst() {
        // An eForm document: on a tablet its preview shows the form, which holds the form lock.
        ActivityController<LaunchActivity> launch = loggedIn("admin", "admin1");
        follow("view?docid=6");
        launch.newIntent(shadowOf(app).getNextStartedActivity());
        DocInfoSwipeActivity info = (DocInfoSwipeActivity) awaitNext();
        // The check passes only once the preview WebView exists and content has been loaded into
        // it with loadDataWithBaseURL, which is what holds the form lock here.
        waitFor("form shown", () -> info.findViewById(R.id.fragment_docpreview_viewer) != null
                && shadowOf((WebView) info.findViewById(R.id.fragment_docpreview_viewer)).getLastLoadDataWithBaseURL() != null);

        // A second link while the form is showing produces a prompt instead of a refusal.
        follow("view?docid=1");
        AlertDialog ask = (AlertDialog) dialog();
        assertEquals(app.getString(R.string.str_mob_mobilepop_optional_open), message(ask));
        // Accepting goes through LaunchActivity again, as in the logged-in workflow case.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("link taken", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LaunchActivity.class.getName(), next.getComponent().getClassName());
        launch.newIntent(next);
        DocInfoSwipeActivity other = (DocInfoSwipeActivity) awaitNext();
        waitFor("document", () -> texts(other.getWindow().getDecorView()).contains("AP - Invoice - Acme Supply - 1001"));
    }

    @Test
    public void shortcutToAModuleOpensIt() {
        // The launcher's "add shortcut" starts the launch screen, which then shows the grid to choose from.
        LaunchActivity launch = loggedIn(new Intent(Intent.ACTION_CREATE_SHORTCUT), "jsmith", "jsmith1").get();
        assertEquals(app.getString(R.string.str_mob_shortcut_selector),
                ((TextView) launch.findViewById(R.id.titlebar_txtvTitle)).getText().toString());
        GridView grid = launch.findViewById(R.id.activity_launcher_grid);
        // Only the user's modules are offered in the grid, in this order.
        assertEquals(Arrays.asList("Custom Queries", "Workflow", "Settings"), texts(grid));
        tap(grid, app.getString(R.string.str_mob_workflow));
        // Choosing a cell finishes the launch screen with RESULT_OK and a result that holds the
        // shortcut's name, its icon resource and the intent that will start the module.
        assertTrue(launch.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(launch).getResultCode());
        Intent result = shadowOf(launch).getResultIntent();
        assertEquals(app.getString(R.string.str_mob_workflow), result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent.ShortcutIconResource icon = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        assertEquals(app.getResources().getResourceName(R.drawable.launcher_workflow), icon.resourceName);
        Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(WorkflowActivity.class.getName(), shortcut.getComponent().getClassName());

        // The launcher later starts the module from the shortcut.
        WorkflowActivity wf = start(WorkflowActivity.class, shortcut);
        // The module has to start from the shortcut intent alone and then load its queues.
        waitFor("queues", () -> texts(wf.getWindow().getDecorView()).contains("Invoice Entry"));
    }

    /** Opens a link as the browser does: the scheme's filter picks the activity. */
    private MobilePopActionActivity follow(String link) {
        // The URI prefix comes from the scheme string resource; the BROWSABLE category restricts
        // matching to filters that accept links from a browser.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.scheme) + "://" + link))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = app.getPackageManager().resolveActivity(view, 0);
        // Fails unless the manifest's filter sends the scheme to the link screen.
        assertEquals(MobilePopActionActivity.class.getName(), target.activityInfo.name);
        // The class name is set explicitly, so start receives an explicit intent for the resolved
        // activity.
        return start(MobilePopActionActivity.class, view.setClassName(app, target.activityInfo.name));
    }

    /** Logs in through the launch screen's login button. */
    private ActivityController<LaunchActivity> loggedIn(String user, String password) {
        return loggedIn(null, user, password);
    }

    /**
     * A null intent gives a plain launch; setup takes the activity through create, start and
     * resume before the login button is clicked.
     */
    private ActivityController<LaunchActivity> loggedIn(Intent intent, String user, String password) {
        ActivityController<LaunchActivity> launch = Robolectric.buildActivity(LaunchActivity.class, intent).setup();
        click(launch.get().getWindow().getDecorView(), R.id.actionbarbutton_login);
        logIn(user, password);
        // Waits until the grid holds more than one cell, the sign used here that the user's
        // modules have loaded.
        waitFor("modules", () -> ((GridView) launch.get().findViewById(R.id.activity_launcher_grid)).getCount() > 1);
        return launch;
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** A tap on the shown row with the text, as the list delivers it. */
    private static void tap(AbsListView list, String text) {
        // Only rows currently laid out are searched, so a row scrolled out of view is reported as
        // missing.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                // A child's index is not its adapter position once the list has scrolled, so the
                // position is looked up from the view.
                int position = list.getPositionForView(list.getChildAt(i));
                list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                waitFor("tap", () -> true);
                return;
            }
        }
        // The failure lists the visible row texts to help diagnose which row was missing.
        throw new AssertionError("no row " + text + " in " + texts(list));
    }
}
