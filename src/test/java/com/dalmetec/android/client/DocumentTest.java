/*
 * Tests the document information screen and the screens reached from it: keywords, notes, related
 * documents, the page viewer, eForm page links, files passed to other apps, and adding, editing
 * and deleting notes. Most tests log in, start DocInfoSwipeActivity with the extras another screen
 * of the app would build, and then poll with waitFor until the results appear. Note changes are
 * checked both in the grid and in the JSON state of the broker from AppTest, which is read while
 * holding the broker's lock. One test points the app at a separate loopback HTTP server to return
 * a page reply that is missing fields.
 */
package com.dalmetec.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmetec.android.DocumentManager;
import com.dalmetec.android.RequestManager;
import com.dalmetec.android.client.activities.DocInfoSwipeActivity;
import com.dalmetec.android.client.activities.ImageViewerActivity;
import com.dalmetec.android.types.OnBaseItem;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

public class DocumentTest extends AppTest {

    /** Logs in as jsmith and opens the document with the intent the custom query results screen builds. */
    private DocInfoSwipeActivity openFromResults(long docId, String name) {
        login("jsmith", "jsmith1");
        return open(docId, name);
    }

    private static DocInfoSwipeActivity open(long docId, String name) {
        return start(DocInfoSwipeActivity.class, new Intent()
                .putExtra("com.dalmetec.android.DOCID", docId).putExtra("com.dalmetec.android.NAME", name));
    }

    private static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /**
     * The viewer's subtitle reads as current page, a slash and the page count, for example "1 /
     * 2".
     */
    private static String subtitle(Activity viewer) {
        return ((TextView) viewer.findViewById(R.id.titlebar_txtvSubTitle)).getText().toString();
    }

    /** The notes the stand-in holds for the document. */
    private static JSONArray notes(long docId) {
        // The broker object is locked while its state is read, so the read cannot interleave with
        // other code that synchronizes on it.
        synchronized (broker) {
            try {
                JSONArray docs = broker.state().getJSONArray("documents");
                // Searches the documents linearly by Id and returns the first match; re-parsing
                // the notes' text gives the caller a separate copy that later broker changes
                // cannot alter.
                for (int i = 0; i < docs.length(); i++)
                    if (docs.getJSONObject(i).getLong("Id") == docId)
                        return new JSONArray(docs.getJSONObject(i).getJSONArray("Notes").toString());
            } catch (JSONException e) {
                // A malformed state fails the test instead of forcing callers to handle a checked
                // exception.
                throw new AssertionError(e);
            }
        }
        // Reached when no document in the state has the requested Id.
        throw new AssertionError("no document " + docId);
    }

    /** Taps the grid's add cell and picks the note type at the given position; returns the note dialog. */
    private static Dialog addNote(GridView grid, int type) {
        // The last cell in the grid is the add cell, whatever notes come before it.
        grid.getChildAt(grid.getChildCount() - 1).performClick();
        waitFor("note types", () -> dialog() instanceof AlertDialog && dialog().isShowing());
        ListView picker = find(dialog().getWindow().getDecorView(), ListView.class);
        // The row view is built fresh from the adapter instead of taken from the list, and the
        // position is also the index of the note type.
        picker.performItemClick(picker.getAdapter().getView(type, null, picker), type, picker.getAdapter().getItemId(type));
        // Running the main looper's pending tasks lets the edit dialog open before the assertion
        // checks it.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(showing(R.id.dialog_editnote_etxtContent));
        return dialog();
    }

    @Test
    public void infoShowsKeywordsNotesAndRelatedDocumentsThatOpenTheirOwnInformation() {
        login("jsmith", "jsmith1");
        // The intent the workflow screen builds for a document of queue Invoice Entry.
        DocInfoSwipeActivity info = start(DocInfoSwipeActivity.class, new Intent()
                .putExtra("com.dalmetec.android.DOCID", 1L).putExtra("com.dalmetec.android.QID", 101L)
                .putExtra("com.dalmetec.android.NAME", "AP - Invoice - Acme Supply - 1001")
                .putExtra("com.dalmetec.android.OVERRIDE_MOD_PRIMARY", false).putExtra("com.dalmetec.android.OVERRIDE_MOD_RELATED", false)
                .putExtra("com.dalmetec.android.RELATEDDOCS", prefs().getBoolean("isRelatedDocsEnabled", false))
                .putExtra("com.dalmetec.android.DOCLOCKACQUIRED", false).putExtra("com.dalmetec.android.DOCLOCKTYPE", -1L));
        // One condition waits for keywords, notes, related documents and cross-referenced
        // documents together, so the test only moves on once every section has loaded.
        waitFor("keywords, notes and related documents", () -> texts(root(info)).containsAll(Arrays.asList(
                "AP - Invoice - Acme Supply - 1001", "Invoice Number", "1001", "1250.00",
                "Check the PO number.", "Approved by Ada", "Related Documents", "AP - Credit Memo - Acme Supply - CM-7",
                "Cross-Referenced Documents", "AP - Invoice - Globex - 1002")));

        ListView related = info.findViewById(R.id.fragment_additionaldocs_listview);
        int at = 0;
        // Steps through adapter positions until reaching the credit memo, because its position
        // depends on how the sections are ordered.
        while (!"AP - Credit Memo - Acme Supply - CM-7".equals(((OnBaseItem) related.getItemAtPosition(at)).getName()))
            at++;
        // The row is taken from the list's children, so this assumes it is laid out; the position
        // is also passed as the id.
        related.performItemClick(related.getChildAt(at), at, at);
        // The related document is started for a result, and its intent has to mark it as related.
        assertTrue(shadowOf(info).peekNextStartedActivityForResult().intent.getBooleanExtra("com.dalmetec.android.ISRELATED", false));
        Activity nested = startNext();
        waitFor("related document's keywords", () -> texts(root(nested)).containsAll(
                Arrays.asList("AP - Credit Memo - Acme Supply - CM-7", "CM-7", "-120.00")));
    }

    @Test
    @Config(qualifiers = "sw600dp-w1024dp-h768dp-land")
    public void tabletShowsFramesRelatedDocumentsAndPreviewWhichOpensTheViewer() {
        login("jsmith", "jsmith1");
        DocInfoSwipeActivity info = start(DocInfoSwipeActivity.class, new Intent()
                .putExtra("com.dalmetec.android.DOCID", 1L).putExtra("com.dalmetec.android.NAME", "AP - Invoice - Acme Supply - 1001")
                .putExtra("com.dalmetec.android.RELATEDDOCS", true));
        View keywords = info.findViewById(R.id.fragment_keywordsframe);
        View notes = info.findViewById(R.id.fragment_notesframe);
        WebView preview = info.findViewById(R.id.fragment_docpreview_viewer);
        // On the tablet layout the keyword frame, the notes frame and the preview all sit on one
        // screen, so all three are awaited.
        waitFor("frames and preview", () -> texts(keywords).contains("1250.00")
                && texts(notes).contains("Check the PO number.") && shadowOf(preview).getLastLoadedUrl() != null);
        // The preview has to load a local file: URL, not a remote address.
        assertTrue(shadowOf(preview).getLastLoadedUrl(), shadowOf(preview).getLastLoadedUrl().startsWith("file:"));
        // On this layout related documents appear in a dialog, which is dismissed before the
        // preview is used.
        click(root(info), R.id.actionbarbutton_relateddoc);
        waitFor("related documents dialog", () -> dialog().isShowing()
                && texts(dialog().getWindow().getDecorView()).contains("AP - Credit Memo - Acme Supply - CM-7"));
        dialog().dismiss();

        // The preview's button opens the full viewer, starting on page 1 of 2.
        click(root(info), R.id.fragment_docpreview_button);
        waitFor("viewer", () -> shadowOf(app).peekNextStartedActivity() != null);
        Activity viewer = startNext();
        assertEquals(ImageViewerActivity.class, viewer.getClass());
        waitFor("first page", () -> "1 / 2".equals(subtitle(viewer)));
    }

    @Test
    public void viewerPagesForwardBackAndToAChosenPage() {
        DocInfoSwipeActivity info = openFromResults(1, "AP - Invoice - Acme Supply - 1001");
        waitFor("keywords", () -> texts(root(info)).contains("1001"));
        click(root(info), R.id.actionbarbutton_viewdoc);
        waitFor("viewer", () -> shadowOf(app).peekNextStartedActivity() != null);
        Activity viewer = startNext();
        assertEquals(ImageViewerActivity.class, viewer.getClass());
        WebView web = viewer.findViewById(R.id.activity_imageviewer_webview);
        waitFor("page 1", () -> "1 / 2".equals(subtitle(viewer)));
        String first = shadowOf(web).getLastLoadedUrl();

        click(root(viewer), R.id.actionbarbutton_nextpage);
        waitFor("page 2", () -> "2 / 2".equals(subtitle(viewer)));
        // The next page loads a different URL, and going back reloads exactly the first one.
        assertTrue(!first.equals(shadowOf(web).getLastLoadedUrl()));
        click(root(viewer), R.id.actionbarbutton_prevpage);
        waitFor("page 1 again", () -> "1 / 2".equals(subtitle(viewer)));
        assertEquals(first, shadowOf(web).getLastLoadedUrl());

        click(root(viewer), R.id.actionbarbutton_gotopage);
        AlertDialog go = (AlertDialog) dialog();
        // Page 5 is outside the document's two pages, so the dialog must be rejected.
        type(go.getWindow().getDecorView(), R.id.dialog_gotopage_etxtPage, "5");
        go.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Nothing is awaited here; idling the looper is enough to show the toast, and the page has
        // to stay at 1 / 2.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Invalid page number.", toast());
        assertEquals("1 / 2", subtitle(viewer));

        click(root(viewer), R.id.actionbarbutton_gotopage);
        AlertDialog go2 = (AlertDialog) dialog();
        type(go2.getWindow().getDecorView(), R.id.dialog_gotopage_etxtPage, "2");
        go2.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("page 2 by number", () -> "2 / 2".equals(subtitle(viewer)));
    }

    @Test
    public void workflowRelatedDocumentOpensAsRelated() {
        login("jsmith", "jsmith1");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        RequestManager requests = new RequestManager(host);
        // The DocumentManager is built directly, with its requests passed through a RequestManager
        // to the shared service; the last argument of viewDocument asks for the document as
        // related.
        new DocumentManager(host, ImageViewerActivity.class.getName(), r -> requests.executeRequest(r, service)).viewDocument(1, 101, true);
        waitFor("viewer", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent viewer = shadowOf(app).getNextStartedActivity();
        assertTrue(viewer.getBooleanExtra("com.dalmetec.android.ISRELATED", false));
        // A default of true means the assertion passes only if the extra is actually present and
        // set to false.
        assertFalse(viewer.getBooleanExtra("com.dalmetec.android.OVERRIDE_MODIFY", true));
    }

    @Test
    public void pageReplyWithoutItsPartFieldsEndsThePage() throws Exception {
        login("jsmith", "jsmith1");
        // Another server answers the page call with a part that lacks NextPart.
        HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        other.createContext("/", exchange -> {
            // The reply has LockAcquired, Extension and PageBytes but no NextPart or other part
            // fields.
            byte[] reply = "{\"Data\": {\"LockAcquired\": false, \"Extension\": \"txt\", \"PageBytes\": \"aGk=\"}}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        other.start();
        try {
            // commit writes the new broker address synchronously, and clearServerInfo drops the
            // service's cached server details so the next call goes to this server.
            prefs().edit().putString("broker", "http://127.0.0.1:" + other.getAddress().getPort() + "/").commit();
            service.clearServerInfo();
            // The page call runs on its own thread with a ten-second limit, so a hang fails the
            // test instead of blocking it.
            FutureTask<Object> page = new FutureTask<>(() -> service.getPageData(1, 0, 0));
            new Thread(page).start();
            // A reply without its part fields has to give a null page.
            assertNull(page.get(10, TimeUnit.SECONDS));
        } finally {
            // Stopping in finally with no delay releases the port even when an assertion fails.
            other.stop(0);
        }
    }

    @Test
    public void eFormPageDisplayDocumentSignalOpensThatDocument() {
        login("admin", "admin1"); // eForms are one of admin's modules
        DocInfoSwipeActivity info = open(6, "Expense Report - Pat Doe");
        waitFor("keywords", () -> texts(root(info)).contains("245.10"));
        click(root(info), R.id.actionbarbutton_viewdoc);
        waitFor("viewer", () -> shadowOf(app).peekNextStartedActivity() != null);
        Activity viewer = startNext();
        WebView web = viewer.findViewById(R.id.activity_imageviewer_webview);
        // An eForm page is rendered from data passed to loadDataWithBaseURL, not from a URL, so
        // that data is what gets checked.
        waitFor("form page", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Employee: Pat Doe"));

        // The page's link, as the WebView hands it to the app's client when tapped.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "obandroid://displayDocument?docid=1&docname=AP%20-%20Invoice%20-%20Acme%20Supply%20-%201001"));
        // shouldOverrideUrlLoading returning true shows the app took the displayDocument link; it
        // opens the information screen for document 1.
        Activity opened = startNext();
        assertEquals(DocInfoSwipeActivity.class, opened.getClass());
        waitFor("linked document's keywords", () -> texts(root(opened)).containsAll(
                Arrays.asList("AP - Invoice - Acme Supply - 1001", "1250.00")));
    }

    @Test
    public void documentThatIsNoImageOpensInAnotherAppThroughTheFileProvider() throws Exception {
        // A viewer registered for ACTION_VIEW with the DEFAULT category and application/pdf lets
        // the app's view intent resolve.
        ComponentName pdfApp = new ComponentName("org.example.pdf", "org.example.pdf.ViewActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("application/pdf");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(pdfApp);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(pdfApp, filter);

        DocInfoSwipeActivity info = openFromResults(3, "AP - Credit Memo - Acme Supply - CM-7");
        waitFor("keywords", () -> texts(root(info)).contains("CM-7"));
        click(root(info), R.id.actionbarbutton_viewdoc);
        // The other app is started for a result from the information screen.
        waitFor("external viewer", () -> shadowOf(info).peekNextStartedActivityForResult() != null);
        Intent view = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        Uri uri = view.getData();
        // The file is shared as a content URI whose authority is the package name, and the test
        // reads it back through the content resolver.
        assertEquals("content", uri.getScheme());
        assertEquals("com.dalmetec.android.client", uri.getAuthority());
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            // ISO-8859-1 maps each byte to one character, so binary PDF content converts without
            // loss before the header and text are checked.
            String text = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
            assertTrue(text, text.startsWith("%PDF-1.4") && text.contains("Credit Memo CM-7"));
        }
        // The viewer app closes and hands back no result.
        shadowOf(info).receiveResult(view, Activity.RESULT_CANCELED, null);
        // A cancelled result must leave the information screen open.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!info.isFinishing());
    }

    @Test
    public void notesAreAddedEditedAndDeleted() throws JSONException {
        DocInfoSwipeActivity info = openFromResults(2, "AP - Invoice - Globex - 1002");
        GridView grid = info.findViewById(R.id.fragment_notes_grid);
        // A child count of 1 means the grid holds only the add cell, so this document starts with
        // no notes.
        waitFor("add-note cell", () -> grid.getAdapter() != null && grid.getChildCount() == 1);

        // The type at position 2 is titled Issue but is stored with NoteTypeId 3, so position and
        // type id are not the same number.
        Dialog create = addNote(grid, 2);
        assertEquals("Issue", ((TextView) create.findViewById(R.id.dialog_editnote_tvNoteTitle)).getText().toString());
        // New note text is prefilled with the type title followed by a colon and a space.
        assertEquals("Issue: ", ((TextView) create.findViewById(R.id.dialog_editnote_etxtContent)).getText().toString());
        type(create.getWindow().getDecorView(), R.id.dialog_editnote_etxtContent, "Issue: wrong amount");
        click(create.getWindow().getDecorView(), R.id.dialog_editnote_btnOK);
        waitFor("note added", () -> "Note added.".equals(toast()));
        JSONArray stored = notes(2);
        assertEquals(1, stored.length());
        assertEquals("Issue: wrong amount", stored.getJSONObject(0).getString("Text"));
        assertEquals(3, stored.getJSONObject(0).getLong("NoteTypeId"));
        // The grid is checked only after a refresh, since the note is only listed after reloading.
        click(root(info), R.id.actionbarbutton_refresh);
        waitFor("listed note", () -> texts(grid).containsAll(Arrays.asList("Issue", "Issue: wrong amount")));

        // Edit: tap the note.
        grid.getChildAt(0).performClick();
        // Tapping a note opens its edit dialog once the looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog edit = dialog();
        type(edit.getWindow().getDecorView(), R.id.dialog_editnote_etxtContent, "Issue: amount fixed");
        click(edit.getWindow().getDecorView(), R.id.dialog_editnote_btnOK);
        waitFor("note edited", () -> "Note saved.".equals(toast()));
        assertEquals("Issue: amount fixed", notes(2).getJSONObject(0).getString("Text"));
        click(root(info), R.id.actionbarbutton_refresh);
        waitFor("edited note listed", () -> texts(grid).contains("Issue: amount fixed"));

        // Delete: long-press the note, then Delete in its context menu.
        assertTrue(grid.getChildAt(0).performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        ListView menu = find(dialog().getWindow().getDecorView(), ListView.class);
        // Delete has to be the first entry in the note's context menu.
        assertEquals("Delete", String.valueOf(menu.getAdapter().getItem(0)));
        menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
        waitFor("note deleted", () -> "Note deleted.".equals(toast()));
        assertEquals(0, notes(2).length());
        click(root(info), R.id.actionbarbutton_refresh);
        // After deletion the grid is back to holding only the add cell.
        waitFor("only the add cell", () -> !texts(grid).contains("Issue: amount fixed") && grid.getChildCount() == 1);
    }

    @Test
    public void noteTheServerRefusesShowsNotAdded() {
        DocInfoSwipeActivity info = openFromResults(2, "AP - Invoice - Globex - 1002");
        GridView grid = info.findViewById(R.id.fragment_notes_grid);
        waitFor("add-note cell", () -> grid.getAdapter() != null && grid.getChildCount() == 1);
        Dialog create = addNote(grid, 0);
        // Text that is only spaces is refused when the note is saved.
        type(create.getWindow().getDecorView(), R.id.dialog_editnote_etxtContent, "   ");
        click(create.getWindow().getDecorView(), R.id.dialog_editnote_btnOK);
        waitFor("refusal", () -> "The note could not be added.".equals(toast()));
        // The refusal leaves the broker with no notes and the grid with just the add cell.
        assertEquals(0, notes(2).length());
        assertEquals(1, grid.getAdapter().getCount());
    }
}
