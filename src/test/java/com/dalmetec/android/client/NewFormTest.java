package com.dalmetec.android.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmetec.android.client.activities.ImageViewerActivity;
import com.dalmetec.android.client.activities.NewFormViewerActivity;
import com.dalmetec.android.client.activities.NewFormsMainActivity;
import com.dalmetec.android.client.fragments.NewFormViewerFragment;
import com.dalmetec.android.types.OnBaseForm;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

public class NewFormTest extends AppTest {
    /**
     * Set by openForm(NewFormsMainActivity, int), which every test calls before it uses this field
     * or web.
     */
    private NewFormViewerActivity viewer;
    private WebView web;

    @Test
    public void savedNewFormClosesWithTheSavedToast() throws Exception {
        String page = openForm(0);
        assertTrue(page, page.contains("<h3>Expense Report</h3>") && page.contains("name=\"kw11\""));
        // The reply is parsed as JSON and must hold docId, the id of the stored document, which is
        // checked against the broker below.
        JSONObject saved = new JSONObject(submitPage(page, "kw11", "Lee Poe", "kw3", "12.50"));
        // Saving alone doesn't close the viewer; the page's savedNewForm navigation is what makes
        // it toast and finish.
        signal("obandroid://savedNewForm");
        assertEquals(app.getString(R.string.str_mob_form_saved), toast());
        assertTrue(viewer.isFinishing());
        JSONObject doc = document(saved.getLong("docId"));
        // Template 0 is stored as document type 30 and template 1 as type 31 (see the next test),
        // so the type shows which template was used.
        assertEquals(30, doc.getLong("DocTypeId"));
        assertEquals(2, doc.getJSONArray("Keywords").length());
        // Keyword ids come from the field names: the value typed into kw11 is stored as Id 11 with
        // value "Lee Poe".
        assertTrue(doc.toString(), doc.getJSONArray("Keywords").toString().contains("{\"Id\":11,\"Value\":\"Lee Poe\"}"));
    }

    @Test
    public void saveNoCloseNewFormOpensTheSavedDocument() throws Exception {
        String page = openForm(1);
        long docId = new JSONObject(submitPage(page, "kw11", "Lee Poe")).getLong("docId");
        // The docid query parameter tells the viewer which saved document to open after the save.
        signal("obandroid://saveNoCloseNewForm?docid=" + docId);
        assertEquals(app.getString(R.string.str_mob_form_saved), toast());
        waitFor("document viewer", () -> shadowOf(app).peekNextStartedActivity() != null);
        // The viewer's started intent is turned into a running activity so its WebView can be
        // inspected.
        Activity pages = startNext();
        assertTrue(pages instanceof ImageViewerActivity);
        assertEquals(docId, pages.getIntent().getLongExtra("com.dalmetec.android.DOCID", 0));
        WebView shown = pages.findViewById(R.id.activity_imageviewer_webview);
        waitFor("saved page", () -> shadowOf(shown).getLastLoadDataWithBaseURL() != null);
        // The saved page is built from the submitted keyword, so the name typed into kw11 appears
        // as the claimant.
        assertTrue(shadowOf(shown).getLastLoadDataWithBaseURL().data.contains("<p>Claimant: Lee Poe</p>"));
        assertEquals(31, document(docId).getLong("DocTypeId"));
    }

    @Test
    public void promptCreateNewFormAsksAndLoadsAFreshForm() throws Exception {
        String page = openForm(0);
        submitPage(page, "kw11", "Lee Poe");
        // Kept so the next wait can compare by identity: the fresh form's data equals the first
        // page, so only a new load object shows it was reloaded.
        ShadowWebView.LoadDataWithBaseURL first = shadowOf(web).getLastLoadDataWithBaseURL();
        signal("obandroid://promptCreateNewForm");
        AlertDialog ask = (AlertDialog) dialog();
        assertTrue(ask.isShowing());
        assertEquals(app.getString(R.string.str_mob_prompt_new_form),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("fresh form", () -> shadowOf(web).getLastLoadDataWithBaseURL() != first);
        assertEquals(page, shadowOf(web).getLastLoadDataWithBaseURL().data);
        // Accepting the prompt reloads the page in place; the viewer stays open.
        assertTrue(!viewer.isFinishing());
    }

    @Test
    public void olderBrokersPageCallsTheBridgeFromItsOwnThread() throws Exception {
        // Before broker version 8 a page calls the JavaScript bridge, which runs on a thread of its own.
        NewFormsMainActivity main = openNewForms();
        // Stored before the form opens, so the viewer sees version 7 when it sets up and registers
        // the OBAndroid interface looked up below.
        prefs().edit().putLong("prefBrokerVersion", 7).commit();
        openForm(main, 0);
        NewFormViewerFragment.NewFormJavaScriptInterface bridge =
                (NewFormViewerFragment.NewFormJavaScriptInterface) shadowOf(web).getJavascriptInterface("OBAndroid");
        // The bridge call runs off the main thread, so its dialog can only be checked after
        // fromBridge idles the main looper.
        fromBridge(bridge::promptCreateNewForm);
        assertTrue(dialog().isShowing());
        assertEquals(app.getString(R.string.str_mob_prompt_new_form),
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        dialog().dismiss();

        // The viewer also shows when added to a container instead of declared in a layout.
        viewer.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new NewFormViewerFragment()).commitNow();
        // The viewer must still toast and finish on savedNewForm with the second fragment
        // attached.
        fromBridge(bridge::savedNewForm);
        assertEquals(app.getString(R.string.str_mob_form_saved), toast());
        assertTrue(viewer.isFinishing());
    }

    /** Makes a bridge call on a thread of its own, as the WebView does, then runs the main looper. */
    private static void fromBridge(Runnable call) throws InterruptedException {
        // A one-element array lets the lambda hand a failure back to the test thread, since
        // captured locals must be effectively final.
        Throwable[] failed = new Throwable[1];
        Thread bridge = new Thread(() -> {
            try {
                call.run();
            } catch (Throwable t) {
                failed[0] = t;
            }
        });
        bridge.start();
        // Joining makes the call complete before the looper runs, so anything it posted to the
        // main thread is already queued.
        bridge.join();
        if (failed[0] != null)
            throw new AssertionError(failed[0]);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cancelNewFormClosesWithoutSaving() throws Exception {
        openForm(0);
        // Counted before the cancel to show that cancelling stores no document.
        int before = documents().length();
        signal("obandroid://cancelNewForm");
        assertTrue(viewer.isFinishing());
        assertEquals(before, documents().length());
    }

    @Test
    public void fileInputChoosesFromGalleryOrCamera() {
        openForm(0);
        // Registers the chooser and drains earlier starts, so chooser() below reads the start made
        // by this file input.
        hostChooser(viewer);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // One-element holder that the file callback writes into; it stays null until the chooser's
        // result is delivered.
        Uri[][] answer = new Uri[1][];
        // A true return means the app takes over the choice and will answer the callback itself.
        assertTrue(chrome.onShowFileChooser(web, chosen -> answer[0] = chosen, null));
        Intent chooser = chooser(viewer);
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("*/*", pick.getType());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // A gallery pick comes back as the result's data URI, which becomes the only file answered
        // to the page.
        shadowOf(viewer).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[] {picked}, answer[0]);

        // A second file input, answered by the camera: no data, the photo is in the file it was given.
        answer[0] = null;
        assertTrue(chrome.onShowFileChooser(web, chosen -> answer[0] = chosen, null));
        chooser = chooser(viewer);
        // The camera intent is the first of the chooser's extra initial intents, offered beside
        // the gallery pick.
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo URI is served under the app's tmp path, and its last segment names the file
        // already created in files/tmp before the camera runs.
        assertEquals("content://com.dalmetec.android.client/tmp/" + photo.getLastPathSegment(), photo.toString());
        assertTrue(new File(app.getFilesDir(), "tmp/" + photo.getLastPathSegment()).exists());
        // With no result data the app answers with the photo URI it gave the camera.
        shadowOf(viewer).receiveResult(chooser, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[] {photo}, answer[0]);
    }

    @Test
    public void locationRequestAsksForThePermissionAndAnswersThePage() {
        openForm(0);
        List<Object> answer = new ArrayList<>();
        // The callback records origin, allow and retain in order, so the test sees whether and how
        // the page was answered.
        shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt(broker.url(),
                (origin, allow, retain) -> answer.addAll(Arrays.asList(origin, allow, retain)));
        ShadowActivity.PermissionsRequest asked = shadowOf(viewer).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, asked.requestedPermissions);
        // The page gets no answer until the permission request returns.
        assertTrue(answer.isEmpty());

        // The user allows it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The shadow only records the permission request and never answers it, so the result is
        // delivered by hand with the grant.
        viewer.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        // The page is told the broker's origin is allowed, but not retained.
        assertEquals(Arrays.asList(broker.url(), true, false), answer);
    }

    /**
     * The host's system chooser, which Robolectric's package manager lacks: it is added as the
     * host has it. Activities started before are passed over.
     */
    static void hostChooser(Activity activity) {
        // The chooser component as the platform declares it, in the android package.
        ComponentName system = new ComponentName("android", "com.android.internal.app.ChooserActivity");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(system);
        IntentFilter filter = new IntentFilter(Intent.ACTION_CHOOSER);
        // Implicit starts add CATEGORY_DEFAULT, so the filter needs it for ACTION_CHOOSER to
        // resolve to this component.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(system, filter);
        while (shadowOf(activity).getNextStartedActivityForResult() != null)
            ;
    }

    /** The chooser the app started for a file input. */
    static Intent chooser(Activity activity) {
        // Takes the next start off the queue, so each call consumes one chooser and a second file
        // input needs a second call.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertTrue("no chooser started", started != null);
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        return started.intent;
    }

    /** Sends a page's signal as its navigation, through the viewer's WebViewClient. */
    private void signal(String url) {
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONArray documents() throws Exception {
        // Copied through a string while holding the broker's monitor, so the caller reads a
        // snapshot that needs no lock and doesn't change with later saves.
        synchronized (broker) {
            return new JSONArray(broker.state().getJSONArray("documents").toString());
        }
    }

    private JSONObject document(long id) throws Exception {
        JSONArray docs = documents();
        // Linear search by Id; a missing document fails the test instead of returning null.
        for (int i = 0; i < docs.length(); i++)
            if (docs.getJSONObject(i).getLong("Id") == id)
                return docs.getJSONObject(i);
        throw new AssertionError("no document " + id);
    }

    /** Logs in, taps the New Form cell and the template at position; returns the page shown. */
    private String openForm(int position) {
        return openForm(openNewForms(), position);
    }

    /** Taps the template at position in the New Form list; returns the page shown. */
    private String openForm(NewFormsMainActivity main, int position) {
        ListView list = main.findViewById(android.R.id.list);
        // The templates arrive after the list shows, so the list is read only once its adapter
        // holds items.
        waitFor("templates", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(((OnBaseForm) list.getAdapter().getItem(i)).getName());
        // Position 0 is the Expense Report and position 1 the Incident Report; the tests rely on
        // this order.
        assertEquals(Arrays.asList("Expense Report", "Incident Report"), names);
        // The position is passed as both position and row id.
        list.performItemClick(list, position, position);
        // The click leaves the viewer's intent as the next started activity; startNext makes it a
        // running activity.
        viewer = (NewFormViewerActivity) startNext();
        web = viewer.findViewById(R.id.fragment_imageviewer_webview);
        waitFor("form page", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        // The page is loaded with the broker's URL as its base, so its relative links and origin
        // resolve to the broker; the location test uses this origin.
        assertEquals(broker.url(), shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    /**
     * Logs in as admin (who has eForms, so a saved form opens in the app's own viewer) through the
     * launcher's login dialog and taps the New Form cell.
     */
    private NewFormsMainActivity openNewForms() {
        return openModule(login("admin", "admin1"), NewFormsMainActivity.class);
    }
}
