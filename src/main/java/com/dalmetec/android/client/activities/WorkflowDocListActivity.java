/*
 * Shows the documents of the single queue that arrives as a Parcelable QUEUE extra, inside one
 * retained document list fragment. The activity listens for that fragment: it opens documents in
 * DocInfoSwipeActivity, shows the filter form dialog, and reloads the list after any child
 * activity that was not cancelled. As in the workflow screen, finding the fragment before the
 * layout is inflated marks a recreation; the queue is then left as it is and the next refresh is
 * skipped once. The queue-list callbacks do nothing here.
 */
package com.dalmetec.android.client.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.dalmetec.android.DisappearingAlertDialog;
import com.dalmetec.android.Utility;
import com.dalmetec.android.client.OnBaseCustomQueryManager;
import com.dalmetec.android.client.R;
import com.dalmetec.android.client.fragments.WorkflowDocListFragment;
import com.dalmetec.android.types.OnBaseCustomQueryFull;
import com.dalmetec.android.types.OnBaseDocumentLock;
import com.dalmetec.android.types.OnBaseQueue;

public class WorkflowDocListActivity extends ServiceFragmentActivity implements WorkflowDocListFragment.WorkflowDocListListener {

    /**
     * True only after a recreation; it makes refresh() skip its reload once, and refresh() always
     * clears it.
     */
    private boolean _configChanged;
    /**
     * The instance created here is replaced in onCreate by whatever the fragment manager holds, so
     * afterwards it can be null if the layout has no document list.
     */
    private WorkflowDocListFragment _docListFragment = new WorkflowDocListFragment();
    private OnBaseQueue _queue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _docListFragment = (WorkflowDocListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_workflowdocs);
        // Before setContentView, only a fragment restored from a previous instance can be found.
        _configChanged = _docListFragment != null;//if fragment exists, then must be a config change
        setContentView(R.layout.activity_queuefilter);

        // The queue comes from the intent extra written by WorkflowActivity.showFullQueue.
        if (_queue == null) _queue = getIntent().getParcelableExtra("com.dalmetec.android.QUEUE");

        setTitle(getString(R.string.str_mob_queue));

        // Looked up again once the layout has been inflated, which yields the fragment that the
        // rest of this class uses.
        _docListFragment = (WorkflowDocListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_workflowdocs);
        if (_docListFragment != null) {
            _docListFragment.setRetainInstance(true);
            // A retained fragment keeps its queue across a recreation, so the queue is only handed
            // over on a fresh start.
            if (!_configChanged) _docListFragment.setQueue(_queue);//set the queue to be used
        }
        setupActionBar();
    }

    /**
     * Wires the refresh, tooltip and home buttons, then lets the fragment set up its own filter
     * and sort buttons.
     */
    private void setupActionBar() {
        ImageButton refreshButton = (ImageButton) findViewById(R.id.actionbarbutton_refresh);
        refreshButton.setVisibility(View.VISIBLE);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refresh();
            }
        });
        refreshButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return Utility.showTooltip(getString(R.string.str_mob_refresh), WorkflowDocListActivity.this);
            }
        });
        findViewById(R.id.actionbarbutton_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utility.goHome(getPackageName(), LaunchActivity.class.getName(), WorkflowDocListActivity.this);
            }
        });

        _docListFragment.setupFilterAndSortButtons();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);

        // Any result except RESULT_CANCELED clears the fragment's recreated flag and reloads the
        // list, unless this is the first refresh after a recreation.
        if (resultCode != RESULT_CANCELED) {
            Utility.writeVerbose("Refreshing...");

            WorkflowDocListFragment docsFragment = (WorkflowDocListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_workflowdocs);

            if (docsFragment != null) docsFragment.setActivityRecreated(false);

            refresh();
        }
    }

    @Override
    protected void refresh() {
        if (_docListFragment != null && !_configChanged)
            _docListFragment.refresh();
        _configChanged = false;
    }

    @Override
    public void onFilterSelected(final OnBaseCustomQueryFull query) {
        LinearLayout parentView = new LinearLayout(this);
        parentView.setOrientation(LinearLayout.VERTICAL);
        parentView.setPadding(10, 10, 10, 10);
        parentView.setBackgroundColor(Color.WHITE);
        final OnBaseCustomQueryManager cqManager = new OnBaseCustomQueryManager(this, parentView);
        cqManager.setQuery(query);

        ScrollView sv = new ScrollView(this);
        sv.addView(parentView);

        DisappearingAlertDialog customQueryDialog = new DisappearingAlertDialog(this);
        customQueryDialog.setView(sv, 0, 0, 0, 0);
        customQueryDialog.setIcon(0);
        customQueryDialog.setTitle(query.getName());
        customQueryDialog.setCancelable(true);
        customQueryDialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.str_mob_submit), new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                WorkflowDocListFragment docsFragment = (WorkflowDocListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_workflowdocs);
                docsFragment.onFilterSubmitted(cqManager.getEnteredData());
                dialog.dismiss();
            }
        });
        customQueryDialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.str_mob_cancel), new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        customQueryDialog.show();
        customQueryDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);// show keyboard

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(sv.getFocusedChild(), 0);// show keyboard
    }

    @Override
    public void openDocument(long docId, long qid, String name, boolean doOverridePM, boolean doOverrideRM, OnBaseDocumentLock lock) {
        Intent intent = new Intent();
        intent.setClassName(getPackageName(), DocInfoSwipeActivity.class.getName());
        intent.putExtra("com.dalmetec.android.DOCID", docId);
        intent.putExtra("com.dalmetec.android.QID", (qid > 0) ? qid : getIntent().getLongExtra("com.dalmetec.android.QID", 0));
        intent.putExtra("com.dalmetec.android.NAME", name);
        intent.putExtra("com.dalmetec.android.OVERRIDE_MOD_PRIMARY", doOverridePM);
        intent.putExtra("com.dalmetec.android.OVERRIDE_MOD_RELATED", doOverrideRM);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        intent.putExtra("com.dalmetec.android.RELATEDDOCS", settings.getBoolean("isRelatedDocsEnabled", false));

        /* When opening a document, pass the lock information for this document, if any */
        boolean lockAcquired = lock != null && lock.isLockAcquired();
        intent.putExtra("com.dalmetec.android.DOCLOCKACQUIRED", lockAcquired);
        // DOCLOCKTYPE is -1 unless a lock is present and acquired.
        intent.putExtra("com.dalmetec.android.DOCLOCKTYPE", lockAcquired ? lock.getLockTypes() : -1L);

        startActivityForResult(intent, 0);
    }

    @Override
    public void refreshQueues() {
        //NO-OP----this activity has no queue list
    }

    @Override
    public void onFilterListReceived() {
        _docListFragment.setupFilterAndSortButtons();
    }

    @Override
    public void onFilteredDocListReceived() {
        // Only the sort button depends on the filtered document list.
        _docListFragment.setupSortButton();
    }

    @Override
    public void onQueueChanged() {
        //NO-OP----this activity has no queue list
    }

}
