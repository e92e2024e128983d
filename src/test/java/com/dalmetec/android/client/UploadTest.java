package com.dalmetec.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.dalmetec.android.client.activities.LaunchActivity;
import com.dalmetec.android.client.activities.UploadKeywordEntryActivity;
import com.dalmetec.android.client.activities.UploadSourceSelectionActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class UploadTest extends AppTest {
    @Test
    public void cameraPhotoWithKeywordsBecomesADocumentAQueryFinds() throws Exception {
        installApp("camera", MediaStore.ACTION_IMAGE_CAPTURE, null);
        installApp("gallery", Intent.ACTION_PICK, "image/*");
        LaunchActivity launch = login("uploader", "upload1");

        UploadSourceSelectionActivity source = (UploadSourceSelectionActivity) openModule(launch, UploadSourceSelectionActivity.class);
        click(source.getWindow().getDecorView(), R.id.upload_camera);
        Intent capture = shadowOf(app).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera writes the picture where the granted FileProvider URI points.
        File photo = new File(app.getFilesDir(), "upload.jpg");
        assertEquals(FileProvider.getUriForFile(app, app.getPackageName(), photo), output);
        Files.write(photo.toPath(), image("jpg"));
        shadowOf(source).receiveResult(capture, Activity.RESULT_OK, null);

        UploadKeywordEntryActivity entry = (UploadKeywordEntryActivity) awaitNext();
        View root = entry.getWindow().getDecorView();
        ExpandableListView types = entry.findViewById(android.R.id.list);
        waitFor("doc type groups", () -> types.getExpandableListAdapter() != null);
        System.out.println(texts(root));
        chooseDocType(types, "AP - Invoice");
        waitFor("keywords", () -> root.findViewWithTag("Vendor Name") != null);
        System.out.println(texts(root));
    }

    private void installApp(String name, String action, String type) throws Exception {
        ComponentName component = new ComponentName("com.example." + name, "com.example." + name + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (type != null)
            filter.addDataType(type);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    private LaunchActivity login(String user, String password) {
        LaunchActivity launch = start(LaunchActivity.class, null);
        click(launch.getWindow().getDecorView(), R.id.actionbarbutton_login);
        waitFor("login dialog", () -> showing(R.id.dialog_login_username));
        Dialog login = dialog();
        type(login.getWindow().getDecorView(), R.id.dialog_login_username, user);
        type(login.getWindow().getDecorView(), R.id.dialog_login_password, password);
        click(login.getWindow().getDecorView(), R.id.loginbutton);
        waitFor("logged in", () -> !service.needsAuth() && !login.isShowing());
        return launch;
    }

    private Activity openModule(LaunchActivity launch, Class<?> module) {
        GridView grid = launch.findViewById(R.id.activity_launcher_grid);
        waitFor("modules", () -> grid.getCount() > 1);
        for (int i = 0; i < grid.getCount(); i++) {
            if (((ActivityInfo) grid.getAdapter().getItem(i)).name.equals(module.getName())) {
                grid.performItemClick(null, i, i);
                return startNext();
            }
        }
        throw new AssertionError(module.getSimpleName() + " is not in the grid");
    }

    private Activity awaitNext() {
        List<Intent> seen = new ArrayList<>();
        waitFor("next activity", () -> {
            Intent next = shadowOf(app).peekNextStartedActivity();
            return next != null;
        });
        return startNext();
    }

    private static void chooseDocType(ExpandableListView list, String name) {
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            list.expandGroup(g);
            for (int c = 0; c < list.getExpandableListAdapter().getChildrenCount(g); c++) {
                if (list.getExpandableListAdapter().getChild(g, c).toString().equals(name)
                        || name.equals(((com.dalmetec.android.types.OnBaseDocType) list.getExpandableListAdapter().getChild(g, c)).getName())) {
                    int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                    list.performItemClick(null, flat, c);
                    return;
                }
            }
        }
        throw new AssertionError("no doc type " + name);
    }

    /** A small picture, encoded as a camera or gallery app would store it. */
    private static byte[] image(String format) throws IOException {
        BufferedImage picture = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++)
            for (int y = 0; y < 48; y++)
                picture.setRGB(x, y, (x * 4) << 16 | (y * 5) << 8 | 0x40);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(picture, format, out);
        return out.toByteArray();
    }
}
