/*
 * Shows the lock action for one user in its own screen, for the single-pane case. It reads id,
 * username and lock state from saved state first and otherwise from the launching intent's extras.
 * It keeps the lock state as the action fragment changes it through setLockedState. Every finish
 * returns the id and lock state as RESULT_OK for the launching activity.
 */
package com.dalmetec.android.client.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dalmetec.android.Utility;
import com.dalmetec.android.client.R;
import com.dalmetec.android.client.fragments.AdministrationActionFragment;
import com.dalmetec.android.services.OnBaseService;

public class AdministrationUserActionActivity extends ServiceFragmentActivity implements AdministrationActionFragment.AdministrationActionFragmentListener {

    private long _id;
    private String _username;
    private boolean _isLocked;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_administration_action);

        AdministrationActionFragment actionFrag = (AdministrationActionFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_administrationaction);
        actionFrag.setRetainInstance(true);

        Bundle intentExtras = getIntent().getExtras();
        // Saved state wins over the extras, so a lock change made before recreation survives. The
        // ADMIN_LOCKED key marks that values are present. If neither source has it, the fields
        // keep their defaults of 0, null and false.
        if (savedInstanceState != null && savedInstanceState.containsKey("com.dalmetec.android.ADMIN_LOCKED")) {
            _username = (String) savedInstanceState.get("com.dalmetec.android.ADMIN_USERNAME");
            _id = savedInstanceState.getLong("com.dalmetec.android.ADMIN_ID", -1);
            _isLocked = savedInstanceState.getBoolean("com.dalmetec.android.ADMIN_LOCKED", false);
        } else if (intentExtras != null && intentExtras.containsKey("com.dalmetec.android.ADMIN_LOCKED")) {
            _username = (String) intentExtras.get("com.dalmetec.android.ADMIN_USERNAME");
            _id = intentExtras.getLong("com.dalmetec.android.ADMIN_ID", -1);
            _isLocked = intentExtras.getBoolean("com.dalmetec.android.ADMIN_LOCKED", false);
        }

        ImageButton btnViewHome = (ImageButton) findViewById(R.id.actionbarbutton_home);
        btnViewHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Utility.goHome(getPackageName(), LaunchActivity.class.getName(), AdministrationUserActionActivity.this);
            }
        });

        TextView title = (TextView) findViewById(R.id.titlebar_txtvTitle);
        title.setText(_username);
    }

    @Override
    public void onResume() {
        // The service check runs before super.onResume. If authentication is needed, the screen
        // closes through the overridden finish, which still reports the current lock state.
        final OnBaseService service = getService();
        if (service != null) {
            service.cancelTimeoutNotification();

            if (service.needsAuth()) {
                finish();
            }
        }

        super.onResume();
    }

    /**
     * Nothing is reloaded here, since all state is held in the three fields.
     */
    @Override
    protected void refresh() {
    }

    @Override
    public boolean getLockedState() {
        return _isLocked;
    }

    @Override
    public void setLockedState(boolean locked) {
        _isLocked = locked;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Same keys as those read in onCreate, so the saved values take precedence on recreation.
        outState.putLong("com.dalmetec.android.ADMIN_ID", _id);
        outState.putString("com.dalmetec.android.ADMIN_USERNAME", _username);
        outState.putBoolean("com.dalmetec.android.ADMIN_LOCKED", _isLocked);
        super.onSaveInstanceState(outState);
    }

    @Override
    public long getUserID() {
        return _id;
    }

    @Override
    public String getUsername() {
        return _username;
    }

    /**
     * Every call to finish, including the one in onResume, reports RESULT_OK with the current id
     * and lock state. The launching activity uses these to update its lists.
     */
    @Override
    public void finish() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("com.dalmetec.android.ADMIN_ID", _id);
        resultIntent.putExtra("com.dalmetec.android.ADMIN_LOCKED", _isLocked);

        setResult(RESULT_OK, resultIntent);
        super.finish();
    }

    @Override
    public boolean isTablet() {
        // This screen is always single-pane.
        return false;
    }
}
