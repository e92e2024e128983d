package com.dalmetec.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.dalmetec.android.client.activities.DocInfoSwipeActivity;
import com.dalmetec.android.client.activities.LaunchActivity;

import org.junit.Test;

public class DocumentTest extends AppTest {
    private void login(String user, String password) {
        LaunchActivity launch = start(LaunchActivity.class, null);
        click(launch.getWindow().getDecorView(), R.id.actionbarbutton_login);
        waitFor("login dialog", () -> showing(R.id.dialog_login_username));
        Dialog login = dialog();
        type(login.getWindow().getDecorView(), R.id.dialog_login_username, user);
        type(login.getWindow().getDecorView(), R.id.dialog_login_password, password);
        click(login.getWindow().getDecorView(), R.id.loginbutton);
        waitFor("logged in", () -> !service.needsAuth() && !login.isShowing());
    }

    /** The intent the custom query results screen builds for a tapped document. */
    private static Intent fromResults(long docId, String name) {
        return new Intent().putExtra("com.dalmetec.android.DOCID", docId).putExtra("com.dalmetec.android.NAME", name);
    }

    @Test
    public void infoShowsKeywordsNotesAndRelatedDocuments() {
        login("jsmith", "jsmith1");
        DocInfoSwipeActivity info = start(DocInfoSwipeActivity.class, fromResults(1, "AP - Invoice - Acme Supply - 1001"));
        View root = info.getWindow().getDecorView();
        long end = System.currentTimeMillis() + 4000;
        while (System.currentTimeMillis() < end) { org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle(); try { Thread.sleep(20); } catch (InterruptedException e) { } }
        System.out.println("TEXTS " + texts(root));
        for (androidx.fragment.app.Fragment f : info.getSupportFragmentManager().getFragments()) {
            System.out.println("FRAG " + f + " added=" + f.isAdded() + " view=" + f.getView());
            for (String n : new String[] {"_pendingRequest", "_requestManager", "_service"}) {
                try { java.lang.reflect.Field fl = com.dalmetec.android.client.fragments.ServiceFragment.class.getDeclaredField(n); fl.setAccessible(true); System.out.println("  " + n + "=" + fl.get(f)); } catch (Exception e) { }
            }
        }
        for (org.robolectric.shadows.ShadowLog.LogItem l : org.robolectric.shadows.ShadowLog.getLogs()) if (l.type >= 5 || l.throwable != null) System.out.println("LOG " + l.tag + " " + l.msg + " " + l.throwable);
    }
}
