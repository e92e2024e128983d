/*
 * Checks a first start of the launcher with no stored licence answer and no broker. The licence
 * dialog must show a long message, and once it is accepted the grid must hold a single cell, the
 * configuration activity.
 */
package com.dalmetec.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.widget.GridView;
import android.widget.TextView;

import com.dalmetec.android.client.activities.ConfigurationActivity;
import com.dalmetec.android.client.activities.LaunchActivity;

import org.junit.Test;

public class LaunchTest extends AppTest {
    @Test
    public void startShowsEulaThenTheGridWithSettings() {
        // Clearing both keys makes the start behave as a fresh install, with no licence answer and
        // no broker chosen.
        prefs().edit().remove("eula-accepted").remove("broker").commit();
        LaunchActivity activity = start(LaunchActivity.class, null);
        waitFor("eula", () -> dialog() instanceof AlertDialog && dialog().isShowing());
        AlertDialog eula = (AlertDialog) dialog();
        String text = ((TextView) eula.findViewById(android.R.id.message)).getText().toString();
        // The message text is the assertion's message, so an empty or short licence is shown when
        // the check fails.
        assertTrue(text, text.length() > 100);

        eula.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("grid", () -> !eula.isShowing());
        GridView grid = activity.findViewById(R.id.activity_launcher_grid);
        assertEquals(1, grid.getCount());
        ActivityInfo settings = (ActivityInfo) grid.getAdapter().getItem(0);
        assertEquals(ConfigurationActivity.class.getName(), settings.name);
    }
}
