/*
 * Gives service-backed lists an options menu whose home item sends the user back to the launcher
 * screen.
 */
package com.dalmetec.android.client.activities;

import android.view.Menu;
import android.view.MenuItem;

import com.dalmetec.android.client.R;

/**
 * This class provides the main menu operations to lists.
 *
 */
public abstract class ServiceMainListActivity extends ServiceListActivity {
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == R.id.options_main_home) {
			openLauncher();
		}

		// True is returned for every item, even unmatched ones, so each selection counts as
		// handled.
		return true;
	}
}
