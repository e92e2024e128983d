/*
 * Runs the workflow screen, whose layout holds some of three fragments: a workflow fragment, a
 * queue list and a document list. Which ones are present decides the mode: with no workflow
 * fragment the screen counts as a tablet layout, and the queue list and document list work side by
 * side. The activity listens for all three fragments and routes their callbacks either to a
 * sibling fragment or to a new activity (document viewer or full queue list). Each child activity
 * is started for a result, and any result that is not a cancel reloads the fragments. A flag set
 * in onCreate when fragments were restored makes the first refresh after a recreation do nothing,
 * so retained fragments keep their data.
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
import com.dalmetec.android.client.OnBaseMobilePopManager;
import com.dalmetec.android.client.R;
import com.dalmetec.android.client.fragments.WorkflowDocListFragment;
import com.dalmetec.android.client.fragments.WorkflowFragment;
import com.dalmetec.android.client.fragments.WorkflowQueueListFragment;
import com.dalmetec.android.types.OnBaseCustomQueryFull;
import com.dalmetec.android.types.OnBaseDocument;
import com.dalmetec.android.types.OnBaseDocumentLock;
import com.dalmetec.android.types.OnBaseQueue;

public final class WorkflowActivity extends ServiceFragmentActivity implements WorkflowFragment.WorkflowFragmentListener, WorkflowQueueListFragment.WorkflowQueueListListener, WorkflowDocListFragment.WorkflowDocListListener {

    /**
     * True only when onCreate found fragments restored from a previous instance; refresh() skips
     * its reload once while it is true, then always clears it.
     */
    private boolean _configChanged = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /*Clear a pending mobilepop action that has no queue*/
        if (getIntent().getBooleanExtra("com.dalmetec.android.MP_PENDING_ACTION", false) && !OnBaseMobilePopManager.hasQueueId()) {
            // A pending mobile-pop action is only usable with a queue id, so without one the
            // stored action is discarded before any fragment can act on it.
            OnBaseMobilePopManager.clearMobilePopAction();
            // Resets the flag in this activity's own intent so later reads of the intent no longer
            // report the discarded action.
            getIntent().putExtra("com.dalmetec.android.MP_PENDING_ACTION", false);
        }

        /*if any of these fragments exist, it's a config change*/
        WorkflowFragment fragQueues = (WorkflowFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_workflow);
        WorkflowQueueListFragment queuesLF = (WorkflowQueueListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_workflowqueues);
        WorkflowDocListFragment docsLF = (WorkflowDocListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_workflowdocs);
        // These lookups run before setContentView, so a fragment can only be found here if the
        // fragment manager restored it from a previous instance of this activity; on a fresh start
        // all three are null.
        if (fragQueues != null || queuesLF != null || docsLF != null)
            _configChanged = true;
        else
            _configChanged = false;

        setContentView(R.layout.activity_workflow);
        setTitle(R.string.str_mob_workflow);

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
                return Utility.showTooltip(getString(R.string.str_mob_refresh), WorkflowActivity.this);
            }
        });
        findViewById(R.id.actionbarbutton_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utility.goHome(getPackageName(), LaunchActivity.class.getName(), WorkflowActivity.this);
            }
        });

        setupFilterAndSortButtons();

        // Looked up again after setContentView has inflated the layout; which of the three exist
        // depends on the layout variant, so each one is null-checked.
        fragQueues = (WorkflowFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_workflow);
        queuesLF = (WorkflowQueueListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_workflowqueues);
        docsLF = (WorkflowDocListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_workflowdocs);

        // Retaining the fragments keeps them alive across a configuration change, which is what
        // lets the check above detect a recreation.
        if (fragQueues != null)
            fragQueues.setRetainInstance(true);
        if (queuesLF != null)
            queuesLF.setRetainInstance(true);
        if (docsLF != null)
            docsLF.setRetainInstance(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);

        // Any result other than RESULT_CANCELED reloads the lists. If no refresh has run since a
        // recreation, _configChanged is still true and this first refresh is skipped.
        if (resultCode != RESULT_CANCELED) {
            Utility.writeVerbose("refreshing...");
            // Each present fragment's recreated flag is cleared before refresh() is called.
            WorkflowFragment wqf = (WorkflowFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_workflow);
            if (wqf != null)
                wqf.setActivityRecreated(false);
            WorkflowQueueListFragment qlf = (WorkflowQueueListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_workflowqueues);
            if (qlf != null)
                qlf.setActivityRecreated(false);
            WorkflowDocListFragment wdlf = (WorkflowDocListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_workflowdocs);
            if (wdlf != null)
                wdlf.setActivityRecreated(false);

            refresh();
        }
    }

    @Override
    public void onChildItemSelected(OnBaseDocument doc, OnBaseQueue queue, OnBaseDocumentLock lock) {
        Intent intent = new Intent();
        intent.setClassName(getPackageName(), DocInfoSwipeActivity.class.getName());
        intent.putExtra("com.dalmetec.android.DOCID", doc.getId());
        // The document's own queue id wins when it is positive; otherwise the QID extra of this
        // activity's intent is used, defaulting to 0. Example: a document with queue id 0 opened
        // from an intent carrying QID 42 sends 42.
        intent.putExtra("com.dalmetec.android.QID", (doc.getQueueId() > 0) ? doc.getQueueId() : getIntent().getLongExtra("com.dalmetec.android.QID", 0));
        intent.putExtra("com.dalmetec.android.OVERRIDE_MOD_PRIMARY", queue.getOverridePrimaryDoc());
        intent.putExtra("com.dalmetec.android.OVERRIDE_MOD_RELATED", queue.getOverrideRelatedDoc());
        intent.putExtra("com.dalmetec.android.NAME", doc.getName());

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // Related documents stay off unless the preference has been set to true.
        intent.putExtra("com.dalmetec.android.RELATEDDOCS", settings.getBoolean("isRelatedDocsEnabled", false));

        /* When opening a document, pass the lock information for this document, if any */
        boolean lockAcquired = lock != null && lock.isLockAcquired();
        intent.putExtra("com.dalmetec.android.DOCLOCKACQUIRED", lockAcquired);
        // The lock type is only sent for an acquired lock. A null lock or an unacquired one gives
        // DOCLOCKACQUIRED false and DOCLOCKTYPE -1.
        intent.putExtra("com.dalmetec.android.DOCLOCKTYPE", lockAcquired ? lock.getLockTypes() : -1L);

        // Every child is started with request code 0, so onActivityResult treats all of them alike
        // and only looks at the result code.
        startActivityForResult(intent, 0);
    }

    @Override
    public void openDocumentForMobilePop(OnBaseQueue queue, long docID, OnBaseDocumentLock lock) {
        Intent intent = new Intent();
        intent.setClassName(getPackageName(), DocInfoSwipeActivity.class.getName());

        intent.putExtra("com.dalmetec.android.MP_PENDING_ACTION", true);
        intent.putExtra("com.dalmetec.android.DOCID", docID);
        intent.putExtra("com.dalmetec.android.QID", queue.getId());
        intent.putExtra("com.dalmetec.android.OVERRIDE_MOD_PRIMARY", queue.getOverridePrimaryDoc());
        intent.putExtra("com.dalmetec.android.OVERRIDE_MOD_RELATED", queue.getOverrideRelatedDoc());

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        intent.putExtra("com.dalmetec.android.RELATEDDOCS", settings.getBoolean("isRelatedDocsEnabled", false));

        /* When opening a document, pass the lock information for this document, if any */
        boolean lockAcquired = lock != null && lock.isLockAcquired();
        intent.putExtra("com.dalmetec.android.DOCLOCKACQUIRED", lockAcquired);
        intent.putExtra("com.dalmetec.android.DOCLOCKTYPE", lockAcquired ? lock.getLockTypes() : -1L);

        startActivityForResult(intent, 0);
    }

    @Override
    public void onRefreshCancel() {
        finish();
    }

    @Override
    public void refresh() {
        /*we only need to refresh if not a config change*/
        if (!_configChanged) {
            // The workflow fragment is refreshed when it exists; the queue list is refreshed only
            // when it does not, so exactly one of them reloads per call.
            WorkflowFragment wf = (WorkflowFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_workflow);
            if (wf != null)
                wf.refresh();
            else {
                WorkflowQueueListFragment qlf = (WorkflowQueueListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_workflowqueues);
                if (qlf != null)
                    qlf.refresh();
            }
        }
        // Cleared whether or not a refresh ran, so only the first call after a recreation is
        // skipped.
        _configChanged = false;
    }

    @Override
    public void showFullQueue(OnBaseQueue queue) {
        Intent intent = new Intent();
        intent.setClassName(getPackageName(), WorkflowDocListActivity.class.getName());
        // WorkflowDocListActivity reads this queue back with getParcelableExtra under the same
        // key.
        intent.putExtra("com.dalmetec.android.QUEUE", queue);

        startActivityForResult(intent, 0);
    }

    @Override
    public void openDocument(long docId, long qid, String name, boolean doOverridePM, boolean doOverrideRM, OnBaseDocumentLock lock) {
        Intent intent = new Intent();
        intent.setClassName(getPackageName(), DocInfoSwipeActivity.class.getName());
        intent.putExtra("com.dalmetec.android.DOCID", docId);
        intent.putExtra("com.dalmetec.android.QID", qid);
        intent.putExtra("com.dalmetec.android.NAME", name);
        intent.putExtra("com.dalmetec.android.OVERRIDE_MOD_PRIMARY", doOverridePM);
        intent.putExtra("com.dalmetec.android.OVERRIDE_MOD_RELATED", doOverrideRM);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        intent.putExtra("com.dalmetec.android.RELATEDDOCS", settings.getBoolean("isRelatedDocsEnabled", false));

        /* When opening a document, pass the lock information for this document, if any */
        boolean lockAcquired = lock != null && lock.isLockAcquired();
        intent.putExtra("com.dalmetec.android.DOCLOCKACQUIRED", lockAcquired);
        intent.putExtra("com.dalmetec.android.DOCLOCKTYPE", lockAcquired ? lock.getLockTypes() : -1L);

        startActivityForResult(intent, 0);
    }

    @Override
    public void refreshQueues() {
        WorkflowQueueListFragment qlf = (WorkflowQueueListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_workflowqueues);
        if (qlf != null)
            qlf.refresh();
    }

    @Override
    public void onFilterSelected(final OnBaseCustomQueryFull query) {
        LinearLayout parentView = new LinearLayout(this);
        parentView.setOrientation(LinearLayout.VERTICAL);
        parentView.setPadding(10, 10, 10, 10);
        parentView.setBackgroundColor(Color.WHITE);
        // Final because the Submit listener reads the entered data from this same manager after
        // the user fills in the form.
        final OnBaseCustomQueryManager cqManager = new OnBaseCustomQueryManager(this, parentView);
        cqManager.setQuery(query);

        ScrollView sv = new ScrollView(this);
        sv.addView(parentView);

        DisappearingAlertDialog customQueryDialog = new DisappearingAlertDialog(this);
        customQueryDialog.setView(sv, 0, 0, 0, 0);
        // Passing 0 shows the dialog without an icon.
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
        // The window is only available once the dialog has been shown, so the resize mode is set
        // after show().
        customQueryDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);// resize for keyboard

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(sv.getFocusedChild(), 0);// show keyboard
    }

    @Override
    public void onFilterListReceived() {
        setupFilterAndSortButtons();
    }

    @Override
    public void onFilteredDocListReceived() {
        setupSortButton();
    }

    @Override
    public void onQueueChanged() {
        ImageButton filterButton = (ImageButton) findViewById(R.id.actionbarbutton_filter);
        ImageButton sortButton = (ImageButton) findViewById(R.id.actionbarbutton_sort);
        if (filterButton != null)
            filterButton.setVisibility(View.GONE);
        if (sortButton != null)
            sortButton.setVisibility(View.GONE);
    }

    /**
     * Only acts in the tablet layout, where the document list shares this screen.
     */
    private void setupFilterAndSortButtons() {
        if (isTabletLayout()) {
            WorkflowDocListFragment workflowDocList = (WorkflowDocListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_workflowdocs);
            workflowDocList.setupFilterAndSortButtons();
        }
    }

    private void setupSortButton() {
        if (isTabletLayout()) {
            WorkflowDocListFragment workflowDocList = (WorkflowDocListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_workflowdocs);
            workflowDocList.setupSortButton();
        }
    }

    /**
     * Returns true whenever the workflow fragment is missing, so a layout without any of the
     * fragments also counts as tablet.
     */
    public boolean isTabletLayout() {
        WorkflowFragment workflowFragment = (WorkflowFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_workflow);
        if (workflowFragment == null)
            return true;
        else
            return false;
    }

    @Override
    public void setQueue(OnBaseQueue q) {
        WorkflowDocListFragment docsFragment = (WorkflowDocListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_workflowdocs);
        if (docsFragment != null)
            docsFragment.setQueue(q);
    }

    @Override
    public void clearDocsList() {
        WorkflowDocListFragment docsFragment = (WorkflowDocListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_workflowdocs);
        if (docsFragment != null)
            docsFragment.showEmptyList();
    }

}
