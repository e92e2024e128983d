package com.dalmetec.android.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;

import com.dalmetec.android.client.activities.LaunchActivity;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: the app under Robolectric against the broker stand-in, from its first
 * start (licence agreement, then the launcher) to a login when -Dstart.user and -Dstart.password
 * are given. It prints the texts that each screen shows and draws the last one to a PNG.
 * Surefire leaves it out of the test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTest {
    @Test
    public void start() throws Exception {
        prefs().edit().remove("eula-accepted").commit();
        // A device with a camera and a gallery app, so that the launcher offers Upload.
        installApp("camera", MediaStore.ACTION_IMAGE_CAPTURE, null);
        installApp("gallery", Intent.ACTION_PICK, "image/*");
        System.out.println("Broker stand-in at " + broker.url());
        LaunchActivity activity = start(LaunchActivity.class, null);
        waitFor("licence agreement", () -> dialog() instanceof AlertDialog && dialog().isShowing());
        AlertDialog eula = (AlertDialog) dialog();
        print("Licence agreement", eula.getWindow().getDecorView());
        eula.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("login dialog", () -> showing(R.id.dialog_login_username));
        String user = System.getProperty("start.user");
        Dialog login = dialog();
        if (user != null) {
            type(login.getWindow().getDecorView(), R.id.dialog_login_username, user);
            type(login.getWindow().getDecorView(), R.id.dialog_login_password, System.getProperty("start.password", ""));
            click(login.getWindow().getDecorView(), R.id.loginbutton);
            waitFor("login", () -> !login.isShowing() || toast() != null);
            Dialog banner = dialog();
            if (banner != login && banner.isShowing() && banner.findViewById(R.id.login_banner_ok_button) != null) {
                print("Login banner", banner.getWindow().getDecorView());
                click(banner.getWindow().getDecorView(), R.id.login_banner_ok_button);
            }
            waitFor("modules", () -> ((GridView) activity.findViewById(R.id.activity_launcher_grid)).getCount() > 1
                    || toast() != null);
        } else {
            login.dismiss();
        }
        if (toast() != null)
            System.out.println("Toast: " + toast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View screen = activity.getWindow().getDecorView();
        print("Launcher", screen);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        String png = System.getProperty("start.png", "target/launcher.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen drawn to " + png);
    }

    private static void print(String title, View root) {
        System.out.println("== " + title);
        for (String text : texts(root))
            System.out.println("   " + text.replace("\n", "\n   "));
    }
}
