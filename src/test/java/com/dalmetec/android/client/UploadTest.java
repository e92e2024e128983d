/*
 * Drives photo upload end to end under native graphics. A camera or gallery result leads to
 * keyword entry, a document type is chosen, keywords are filled in, and Upload sends the page to
 * the broker, whose JSON state then holds the stored document. image() encodes a seeded noise
 * picture; fromCamera writes it where the capture intent's FileProvider URI points, and Gallery
 * serves a picked PNG. Tests cover required, masked, default and autofilled keywords, validation
 * errors, cancelled and failed uploads with their notifications, and leaving screens while
 * background work is pending. Broker state is read under the broker's lock, and some tests hold
 * that lock or the service's lock to stall the app at a chosen step.
 */
package com.dalmetec.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.dalmetec.android.OnBaseUploadNotificationInfo;
import com.dalmetec.android.client.activities.LaunchActivity;
import com.dalmetec.android.client.activities.UploadKeywordEntryActivity;
import com.dalmetec.android.client.activities.UploadSourceSelectionActivity;
import com.dalmetec.android.types.OnBaseDocType;
import com.dalmetec.android.types.OnBaseDocument;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CompletableFuture;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Photos are decoded and re-encoded for real, so the graphics run natively. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadTest extends AppTest {
    @Test
    public void cameraPhotoWithKeywordsBecomesADocumentAQueryFinds() throws Exception {
        // The Upload cell shows only once a camera or gallery app resolves.
        LaunchActivity launch = login("uploader", "upload1");
        // Right after login no camera or gallery app is installed, so the grid has no Upload
        // module.
        assertTrue(!modules(launch).contains(UploadSourceSelectionActivity.class.getName()));
        byte[] taken = image("jpg");
        // fromCamera installs both apps and then goes through the Upload cell.
        UploadKeywordEntryActivity entry = fromCamera(taken);
        View root = entry.getWindow().getDecorView();
        ExpandableListView types = entry.findViewById(android.R.id.list);
        waitFor("doc type groups", () -> types.getExpandableListAdapter() != null);
        // The document type groups show in this order.
        assertEquals(Arrays.asList("Accounts Payable", "Claims", "Forms"), texts(types));
        chooseDocType(entry, "AP - Invoice");
        // Required flags follow the chosen type: two keywords marked required, the city not.
        assertTrue(required(root, "Vendor Name") && required(root, "Invoice Number") && !required(root, "Vendor City"));

        // The primary keyword's autofill set fills the city once the user moves on with Next.
        EditText vendor = root.findViewWithTag("Vendor Name");
        vendor.requestFocus();
        vendor.setText("Acme Supply");
        // The Next action is what starts the autofill lookup, which fills the city below.
        vendor.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        waitFor("autofill", () -> "Springfield".equals(value(root, "Vendor City")));
        ((EditText) root.findViewWithTag("Invoice Number")).setText("2001");
        ((EditText) root.findViewWithTag("Invoice Amount")).setText("75.00");

        JSONObject doc = upload(root);
        // The stored document carries the chosen type and keyword values by id, the amount exactly
        // as typed.
        assertEquals(10, doc.getLong("DocTypeId"));
        assertEquals("Springfield", keyword(doc, 10));
        assertEquals("75.00", keyword(doc, 3));
        assertReencodedJpeg(doc, taken);
        Map<Long, String> criteria = new HashMap<>();
        criteria.put(1L, "Acme Supply");
        criteria.put(2L, "2001");
        // Querying by the two typed keyword values finds exactly the uploaded document.
        OnBaseDocument[] found = service.executeCustomQuery(401, criteria, null, null);
        assertEquals(1, found.length);
        assertEquals(doc.getLong("Id"), found[0].getId());

        // The success notification; dismissing it resets its count through its receiver.
        Notification success = awaitNotification(0);
        assertEquals(app.getString(R.string.str_mob_uploadsuccess), success.extras.getString(Notification.EXTRA_TITLE));
        // The count is positive before the dismissal, so the wait below shows the receiver reset
        // it.
        assertTrue(OnBaseUploadNotificationInfo.successfulNotificationCount > 0);
        // deleteIntent is the PendingIntent the system fires on dismissal; sending it stands in
        // for the swipe.
        success.deleteIntent.send();
        waitFor("dismiss receiver", () -> OnBaseUploadNotificationInfo.successfulNotificationCount == 0);
    }

    @Test
    public void galleryPhotoTakesMaskedAndDefaultKeywords() throws Exception {
        // Only a gallery is installed, so the source screen goes straight to the picker.
        installApp("gallery", Intent.ACTION_PICK, "image/*");
        LaunchActivity launch = login("uploader", "upload1");

        // With only a gallery, the Upload cell goes straight to the picker, whose provider serves the picture.
        UploadSourceSelectionActivity source = (UploadSourceSelectionActivity) openModule(launch, UploadSourceSelectionActivity.class);
        // The picker request the source screen started.
        Intent pick = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        byte[] picture = image("png");
        // Gallery.openFile reads this static file, so it is set before the provider serves the
        // URI.
        Gallery.picture = new File(app.getCacheDir(), "gallery.png");
        Files.write(Gallery.picture.toPath(), picture);
        Robolectric.setupContentProvider(Gallery.class, "media");
        shadowOf(source).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));

        UploadKeywordEntryActivity entry = (UploadKeywordEntryActivity) awaitNext();
        View root = entry.getWindow().getDecorView();
        chooseDocType(entry, "Claim Form");
        // A masked keyword starts with its mask's placeholder text.
        assertEquals("___-___", value(root, "Policy Number"));
        // A keyword with a default value starts filled with it.
        assertEquals("Open", value(root, "Status"));
        assertTrue(required(root, "Claim Number") && required(root, "Claimant") && !required(root, "Status"));

        ((EditText) root.findViewWithTag("Claim Number")).setText("5001");
        // Typed key by key, so the mask formats the text as it grows.
        keys(root.findViewWithTag("Policy Number"), "123456");
        // The six digits show as "123-456" with the mask's separator.
        assertEquals("123-456", value(root, "Policy Number"));
        ((EditText) root.findViewWithTag("Claimant")).setText("Pat Doe");
        JSONObject doc = upload(root);
        assertEquals(20, doc.getLong("DocTypeId"));
        // The stored value keeps only the typed digits, without the separator.
        assertEquals("123456", keyword(doc, 8));
        assertEquals("Open", keyword(doc, 12));
        assertReencodedJpeg(doc, picture);
    }

    @Test
    public void emptyRequiredKeywordOrInvalidValueKeepsTheUploadFromStarting() throws Exception {
        login("uploader", "upload1");
        UploadKeywordEntryActivity entry = fromCamera(image("jpg"));
        View root = entry.getWindow().getDecorView();
        chooseDocType(entry, "AP - Invoice");
        // Count before the attempts, so the last check proves neither one stored a document.
        int documents = documentCount();
        TextView message = root.findViewById(R.id.upload_error_message);

        ((EditText) root.findViewWithTag("Invoice Number")).setText("3001");
        // Vendor Name is required and empty, so Upload shows the required-keyword message.
        click(root, R.id.actionbarbutton_upload);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(app.getString(R.string.str_mob_required_keyword), message.getText().toString());

        ((EditText) root.findViewWithTag("Vendor Name")).setText("Initech");
        ((EditText) root.findViewWithTag("Invoice Amount")).setText("12.3");
        // With the required keywords filled, the amount "12.3" is rejected as invalid input, where
        // "75.00" was accepted in the first test.
        click(root, R.id.actionbarbutton_upload);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(app.getString(R.string.str_mob_invalid_input), message.getText().toString());

        // No progress dialog is showing, so no upload began.
        assertTrue(!(dialog() instanceof ProgressDialog) || !dialog().isShowing());
        assertEquals(documents, documentCount());
    }

    @Test
    public void cancelDuringUploadDropsItAndPostsTheFailure() throws Exception {
        View root = invoiceReadyToUpload("4001").getWindow().getDecorView();
        int documents = documentCount();

        // Holding the service keeps the stream from starting, as a slow network would, while the
        // user taps Cancel; the stream then stops at its first chunk and waits for the answer.
        ProgressDialog progress;
        synchronized (service) {
            click(root, R.id.actionbarbutton_upload);
            progress = (ProgressDialog) dialog();
            // While the service lock is held, the progress dialog shows but the stream has not
            // started.
            assertTrue(progress.isShowing());
            assertTrue(progress.getButton(ProgressDialog.BUTTON_NEGATIVE).performClick());
            // The Cancel button asks for confirmation in a second dialog.
            waitFor("cancel question", () -> dialog() != progress && dialog().isShowing());
        }
        // Some thread must be inside checkForInterrupt before the cancel is confirmed.
        waitFor("stream paused", () -> running("checkForInterrupt"));
        // Confirming the cancel ends the upload; the failure notification has id 1, where success
        // used id 0.
        assertTrue(((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        Notification failed = awaitNotification(1);
        assertEquals(app.getString(R.string.str_mob_uploadunsuccess), failed.extras.getString(Notification.EXTRA_TITLE));
        failed.deleteIntent.send();
        waitFor("dismiss receiver", () -> OnBaseUploadNotificationInfo.unsucessfulNotificationCount == 0);

        // Upload starts again once the cancel has gone through, and then stores the one document.
        waitFor("upload restarts", () -> root.findViewById(R.id.actionbarbutton_upload).performClick()
                && dialog() instanceof ProgressDialog && dialog().isShowing());
        synchronized (broker) {
            assertEquals(documents, broker.state().getJSONArray("documents").length());
            JSONObject sessions = broker.state().getJSONObject("sessions");
            for (Iterator<String> i = sessions.keys(); i.hasNext(); )
                assertTrue(!sessions.getJSONObject(i.next()).has("Upload"));
        }
        waitFor("upload finished", () -> texts(dialog().getWindow().getDecorView()).contains(app.getString(R.string.str_mob_uploadsuccess)));
        // The retried upload stored exactly one document.
        assertEquals(documents + 1, documentCount());
    }

    @Test
    public void unreadablePhotoFailsTheUploadAndItsNotification() throws Exception {
        View root = invoiceReadyToUpload("5001").getWindow().getDecorView();
        // The photo can't be read: the upload fails, and its notification says so.
        assertTrue(new File(app.getFilesDir(), "upload.jpg").delete());
        click(root, R.id.actionbarbutton_upload);
        Notification failed = awaitNotification(1);
        assertEquals(app.getString(R.string.str_mob_uploadunsuccess), failed.extras.getString(Notification.EXTRA_TITLE));
        // The failure shows both as a notification and in the dialog text.
        assertTrue(texts(dialog().getWindow().getDecorView()).contains(app.getString(R.string.str_mob_uploadunsuccess)));
    }

    @Test
    public void backWhileKeywordTypeInfoLoadsLeavesTheScreenUsable() throws Exception {
        login("uploader", "upload1");
        UploadKeywordEntryActivity entry = fromCamera(image("jpg"));
        // The broker is held from when the keywords show, so the keyword type info asked for next waits.
        CompletableFuture<Void> held = new CompletableFuture<>(), release = new CompletableFuture<>();
        ((ViewGroup) entry.findViewById(R.id.upload_keyword_list)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                // Only the first added row starts the holder thread; later rows see held done.
                if (!held.isDone()) {
                    new Thread(() -> {
                        synchronized (broker) {
                            held.complete(null);
                            // The thread keeps the broker lock until release completes, so the
                            // app's broker call waits.
                            release.join();
                        }
                    }).start();
                    // The UI thread waits until the lock is really taken, so the coming request
                    // cannot slip through first.
                    held.join();
                }
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        View spinner = entry.findViewById(R.id.titlebar_progress);
        try {
            chooseDocType(entry, "AP - Invoice");
            // While the info request waits, the title bar spinner shows.
            assertEquals(View.VISIBLE, spinner.getVisibility());
            entry.onBackPressed();
        } finally {
            release.complete(null);
        }
        // Once the held request ends, the spinner hides again.
        waitFor("keyword type info", () -> spinner.getVisibility() == View.GONE);
        // Choosing another type still works, so Back left the screen usable.
        chooseDocType(entry, "Claim Form");
    }

    @Test
    public void leavingWhileThePhotoIsPreparedOpensNothing() throws Exception {
        installApp("camera", MediaStore.ACTION_IMAGE_CAPTURE, null);
        installApp("gallery", Intent.ACTION_PICK, "image/*");
        login("uploader", "upload1");
        List<Runnable> preparing = new ArrayList<>();
        // AsyncTask work goes into the list and runs only when the test runs it.
        ShadowPausedAsyncTask.overrideExecutor(preparing::add);
        ActivityController<UploadSourceSelectionActivity> source = Robolectric.buildActivity(UploadSourceSelectionActivity.class).setup();
        click(source.get().getWindow().getDecorView(), R.id.upload_camera);
        Intent capture = shadowOf(app).getNextStartedActivity();
        Files.write(new File(app.getFilesDir(), "upload.jpg").toPath(), image("jpg"));
        // The camera result starts photo preparation, which now waits in `preparing`.
        shadowOf(source.get()).receiveResult(capture, Activity.RESULT_OK, null);
        // The user leaves before the photo is ready.
        source.pause().stop().destroy();
        // The preparation runs only after the source screen is destroyed.
        preparing.forEach(Runnable::run);
        waitFor("photo prepared", () -> true);
        // Nothing is started after the screen is gone.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    /** Whether some thread is in the named method. */
    private static boolean running(String method) {
        // Checks every live thread's stack for a frame with that method name, from any class.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement frame : stack)
                if (frame.getMethodName().equals(method))
                    return true;
        return false;
    }

    /** From the grid's Upload cell through the camera app to keyword entry. */
    private UploadKeywordEntryActivity fromCamera(byte[] taken) throws Exception {
        // Both apps installed, so the source screen offers the camera choice instead of going
        // straight to the picker.
        installApp("camera", MediaStore.ACTION_IMAGE_CAPTURE, null);
        installApp("gallery", Intent.ACTION_PICK, "image/*");
        LaunchActivity launch = start(LaunchActivity.class, null);
        UploadSourceSelectionActivity source = (UploadSourceSelectionActivity) openModule(launch, UploadSourceSelectionActivity.class);
        click(source.getWindow().getDecorView(), R.id.upload_camera);
        Intent capture = shadowOf(app).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The camera writes the picture where the granted FileProvider URI points.
        File photo = new File(app.getFilesDir(), "upload.jpg");
        // The capture intent's output URI is the FileProvider URI for files/upload.jpg under the
        // package-name authority.
        assertEquals(FileProvider.getUriForFile(app, app.getPackageName(), photo), capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // Writing the bytes there does what the camera app would before returning.
        Files.write(photo.toPath(), taken);
        shadowOf(source).receiveResult(capture, Activity.RESULT_OK, null);
        // The camera result leads on to the keyword entry screen.
        return (UploadKeywordEntryActivity) awaitNext();
    }

    /** Logs in as uploader and fills in an AP invoice for a camera photo, ready for Upload. */
    private UploadKeywordEntryActivity invoiceReadyToUpload(String number) throws Exception {
        login("uploader", "upload1");
        UploadKeywordEntryActivity entry = fromCamera(image("jpg"));
        View root = entry.getWindow().getDecorView();
        // Vendor Name and Invoice Number are the two required keywords, so Upload can start; the
        // amount stays empty.
        chooseDocType(entry, "AP - Invoice");
        ((EditText) root.findViewWithTag("Vendor Name")).setText("Globex");
        ((EditText) root.findViewWithTag("Invoice Number")).setText(number);
        return entry;
    }

    /** Taps Upload and waits for the success message; returns the document the stand-in stored. */
    private JSONObject upload(View root) throws Exception {
        // Count before Upload, to check that exactly one document was added.
        int documents = documentCount();
        click(root, R.id.actionbarbutton_upload);
        // Success shows as an AlertDialog whose texts include the success message.
        waitFor("upload finished", () -> dialog() instanceof AlertDialog && dialog().isShowing()
                && texts(dialog().getWindow().getDecorView()).contains(app.getString(R.string.str_mob_uploadsuccess)));
        assertEquals(documents + 1, documentCount());
        synchronized (broker) {
            JSONArray docs = broker.state().getJSONArray("documents");
            // Parsing the string form gives a separate copy, so later changes to the broker's
            // state don't reach the returned object.
            return new JSONObject(docs.getJSONObject(docs.length() - 1).toString());
        }
    }

    private int documentCount() throws Exception {
        // The count is read under the broker's lock.
        synchronized (broker) {
            return broker.state().getJSONArray("documents").length();
        }
    }

    /** Taps the document type in its group, then waits for its keywords. */
    private static void chooseDocType(Activity entry, String name) {
        ExpandableListView list = entry.findViewById(android.R.id.list);
        // The adapter is set only once the types have loaded.
        waitFor("doc type groups", () -> list.getExpandableListAdapter() != null);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            // Each group is expanded so its children get flat list positions.
            list.expandGroup(g);
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                if (((OnBaseDocType) adapter.getChild(g, c)).getName().equals(name)) {
                    // The packed child position becomes the flat position the click needs; no row
                    // view is passed.
                    list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), c);
                    LinearLayout keywords = entry.findViewById(R.id.upload_keyword_list);
                    // More than two children in the keyword list is taken as the type's keywords
                    // having shown.
                    waitFor("keywords", () -> keywords.getChildCount() > 2);
                    return;
                }
            }
        }
        // Reached only when no group has a type of that name.
        throw new AssertionError("no doc type " + name);
    }

    private static boolean required(View root, String keyword) {
        // The keyword's field is tagged with its name; its parent row holds the required marker.
        View row = (View) root.findViewWithTag(keyword).getParent();
        return row.findViewById(R.id.text_required).getVisibility() == View.VISIBLE;
    }

    private static String value(View root, String keyword) {
        return ((TextView) root.findViewWithTag(keyword)).getText().toString();
    }

    private static String keyword(JSONObject doc, long id) throws Exception {
        JSONArray keywords = doc.getJSONArray("Keywords");
        // Searches the keywords by id and gives the first match's value, or null when no keyword
        // has that id.
        for (int i = 0; i < keywords.length(); i++)
            if (keywords.getJSONObject(i).getLong("Id") == id)
                return keywords.getJSONObject(i).getString("Value");
        return null;
    }

    private Notification awaitNotification(int id) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits until the manager holds a notification with that id.
        waitFor("notification " + id, () -> shadowOf(manager).getNotification(id) != null);
        return shadowOf(manager).getNotification(id);
    }

    /** Types text key by key at the cursor, as the keyboard does. */
    private static void keys(EditText field, String text) {
        field.requestFocus();
        // The cursor starts at 0, and each replace inserts at the cursor, so the characters land
        // in typing order.
        field.setSelection(0);
        for (char c : text.toCharArray())
            field.getText().replace(field.getSelectionStart(), field.getSelectionEnd(), String.valueOf(c));
    }

    private static void assertReencodedJpeg(JSONObject doc, byte[] original) throws Exception {
        JSONObject page = doc.getJSONArray("Pages").getJSONObject(0);
        // The stored page is checked on its decoded bytes.
        byte[] data = Base64.getDecoder().decode(page.getString("Base64"));
        assertEquals("image/jpeg", page.getString("MimeType"));
        // The bytes start with the JPEG marker FF D8 and differ from the original, so the app
        // re-encoded the picture and did not pass it through; a PNG input fails the first check if
        // it arrives unchanged.
        assertTrue((data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8 && !Arrays.equals(original, data));
    }

    /** The gallery app's provider, which serves the picked picture. */
    public static class Gallery extends ContentProvider {
        /**
         * Set by the test before the provider is set up; openFile serves it for every URI.
         */
        static File picture;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI is typed as a PNG, matching the picture written.
            return "image/png";
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The URI is ignored; the same file opens read-only each time.
            return ParcelFileDescriptor.open(picture, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A picture of some size, encoded as a camera or gallery app would store it. */
    private static byte[] image(String format) throws IOException {
        // A 640×480 RGB picture of random colours, so compression has real work to do.
        BufferedImage picture = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        // The fixed seed gives the same picture on every run.
        Random noise = new Random(7);
        for (int x = 0; x < 640; x++)
            for (int y = 0; y < 480; y++)
                picture.setRGB(x, y, noise.nextInt(0x1000000));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The format name picks the encoder, "jpg" for the camera photo and "png" for the gallery
        // picture.
        ImageIO.write(picture, format, out);
        return out.toByteArray();
    }
}
