/*
 * Shows one document's details in one of two layouts, chosen by whether the tabs view exists. The
 * first is a ViewPager whose tab headers switch between keywords, notes and an optional
 * related-documents page. The second uses fixed frames for keywords, notes and a preview, plus a
 * related-documents dialog. Fragments are retained and found again by tag after recreation, and a
 * retained data fragment carries the task type list across it. Workflow tasks go through the task
 * manager and document viewing through the document manager; their callbacks refresh or finish the
 * activity. When launched with a pending mobile-pop action, the action bar and tabs are built only
 * after ViewDocumentRequest has found the document and written its id and name into the intent.
 */
package com.dalmetec.android.client.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.dalmetec.android.DocumentManager;
import com.dalmetec.android.Request;
import com.dalmetec.android.TaskManager;
import com.dalmetec.android.Utility;
import com.dalmetec.android.client.OnBaseMobilePopManager;
import com.dalmetec.android.client.OnBaseTaskManager;
import com.dalmetec.android.client.R;
import com.dalmetec.android.client.fragments.AdditionalDocumentsFragment;
import com.dalmetec.android.client.fragments.DocPreviewFragment;
import com.dalmetec.android.client.fragments.KeywordsFragment;
import com.dalmetec.android.client.fragments.NotesFragment;
import com.dalmetec.android.services.OnBaseService;
import com.dalmetec.android.types.OnBaseDocument;
import com.dalmetec.android.types.OnBasePageData;
import com.dalmetec.android.types.OnBaseTask;
import com.dalmetec.android.types.OnBaseTaskInfo;

/**
 * Document information activity.
 */
public class DocInfoSwipeActivity extends ServiceFragmentActivity 
                                  implements AdditionalDocumentsFragment.AdditionalDocumentsFragmentListener, 
                                             KeywordsFragment.KeywordsFragmentListener, 
                                             NotesFragment.NotesFragmentListener,
											 DocPreviewFragment.DocPreviewListener
											 {
	/**
	 * Keys for the task dialog state written in onSaveInstanceState and read back in
	 * onRestoreInstanceState.
	 */
	private static final String TASK_INFO = "taskInfo";
	private static final String NOTE_TEXT = "noteText";
	private static final String PASSWORD = "password";
	private static final String IS_ADDITIONAL_DOCS_DIALOG_SHOWING = "additionalDocsDialogShowing";
	private static final String SELECTION_START = "selectionStart";
	private static final String SELECTION_END = "selectionEnd";
	private static final String SUSPENDED_TASK_DIALOG_SHOWING = "isDialogShowing";
	
	/**
	 * Set in onCreate when any content fragment already exists, meaning the activity was
	 * recreated. The next refresh() then only clears it and leaves the retained fragments' data
	 * untouched.
	 */
	private boolean configChange = false;
	/**
	 * Set in onSaveInstanceState. onDestroy reads it to decide whether to interrupt the
	 * view-document thread.
	 */
	private boolean _isInstanceStateSaved = false;
	/**
	 * Guards loadDocument against a second tap. It becomes true again in onActivityResult and when
	 * the document manager shows its progress dialog.
	 */
	private boolean _isDocPreviewClickable = true;
	
	private ViewPager viewPager;
	private TabsAdapter tabsAdapter;
	private OnBaseTaskManager taskManager;
	private DocumentManager docManager;
	private AlertDialog additionalDocsDlg;
	private View additionalDocsView;
	
	/**
	 * Tags used in the frame layout. In the tab layout, the pager fragments are found with
	 * getTabFragmentTag instead.
	 */
	private static final String KEYWORD_FRAGMENT_TAG = "keywords";
	private static final String NOTES_FRAGMENT_TAG = "notes";
	private static final String DOC_PREVIEW_FRAGMENT_TAG = "docPreview";
	private static final String ADDITIONAL_DOCUMENTS_FRAGMENT_TAG = "additionalDocs";
	private static final String DOC_INFO_FRAGMENT_TAG = "docInfoFragment";
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_docinfoswipe);
		
		createManagers();
		
		if (! launchedForMobilePop()) {
			createActionBar();
		}
		
		// The layout resource decides the mode: with the tabs view, content is paged; without it,
		// fragments go into fixed frames.
		View tabs = findViewById(R.id.activity_docinfoswipe_tabs);
		
		if (tabs != null) {
			// FragmentPagerAdapter adds its pages under tags built like getTabFragmentTag, so this
			// finds the fragments retained from the previous instance at positions 0 to 2.
			KeywordsFragment keywordsFragment = (KeywordsFragment) getSupportFragmentManager().findFragmentByTag(getTabFragmentTag(R.id.activity_docinfoswipe_viewpager, 0));
			NotesFragment notesFragment = (NotesFragment) getSupportFragmentManager().findFragmentByTag(getTabFragmentTag(R.id.activity_docinfoswipe_viewpager, 1));
			AdditionalDocumentsFragment additionalDocsFragment = (AdditionalDocumentsFragment) getSupportFragmentManager().findFragmentByTag(getTabFragmentTag(R.id.activity_docinfoswipe_viewpager, 2));
			DocInfoDataFragment docInfoFragment = (DocInfoDataFragment) getSupportFragmentManager().findFragmentByTag(DOC_INFO_FRAGMENT_TAG);
			
			// The data fragment has no view and is added on its own, so it exists even when the
			// tabs are not built yet (mobile-pop launch).
			if (docInfoFragment == null) {
				docInfoFragment = new DocInfoDataFragment();
				docInfoFragment.setRetainInstance(true);
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.add(docInfoFragment, DOC_INFO_FRAGMENT_TAG);
				transaction.commit();
			}
			
			if (keywordsFragment != null || notesFragment != null || additionalDocsFragment != null) {
				configChange = true;
			}
			
			if (! launchedForMobilePop()) {
				createTabs(keywordsFragment, notesFragment, additionalDocsFragment);
			}
		}
		else {
			KeywordsFragment keywordsFragment = (KeywordsFragment) getSupportFragmentManager().findFragmentByTag(KEYWORD_FRAGMENT_TAG);
			NotesFragment notesFragment = (NotesFragment) getSupportFragmentManager().findFragmentByTag(NOTES_FRAGMENT_TAG);
			DocPreviewFragment docPreviewFragment = (DocPreviewFragment) getSupportFragmentManager().findFragmentByTag(DOC_PREVIEW_FRAGMENT_TAG);
			AdditionalDocumentsFragment additionalDocsFragment = (AdditionalDocumentsFragment) getSupportFragmentManager().findFragmentByTag(ADDITIONAL_DOCUMENTS_FRAGMENT_TAG);
			DocInfoDataFragment docInfoFragment = (DocInfoDataFragment) getSupportFragmentManager().findFragmentByTag(DOC_INFO_FRAGMENT_TAG);
			
			if (keywordsFragment != null || notesFragment != null || docPreviewFragment != null || additionalDocsFragment != null) {
				configChange = true;
			}
			
			// One transaction adds only the fragments not already retained, so a recreated
			// activity never gets duplicates under the same tag.
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			
			if (notesFragment == null) 
			{
				notesFragment = new NotesFragment();
				notesFragment.setRetainInstance(true);
				transaction.add(R.id.fragment_notesframe, notesFragment, NOTES_FRAGMENT_TAG);
			}

			if (keywordsFragment == null) 
			{
				keywordsFragment = new KeywordsFragment();
				keywordsFragment.setRetainInstance(true);
				transaction.add(R.id.fragment_keywordsframe, keywordsFragment, KEYWORD_FRAGMENT_TAG);
			}
			
			if (docPreviewFragment == null)
			{
				docPreviewFragment = new DocPreviewFragment();
				docPreviewFragment.setRetainInstance(true);
				transaction.add(R.id.fragment_docpreviewframe, docPreviewFragment, DOC_PREVIEW_FRAGMENT_TAG);
			}
			
			if (docInfoFragment == null) {
				docInfoFragment = new DocInfoDataFragment();
				docInfoFragment.setRetainInstance(true);
				transaction.add(docInfoFragment, DOC_INFO_FRAGMENT_TAG);
			}
			
			if (! launchedForMobilePop()) 
			{
				if (additionalDocsFragment == null) 
				{
					// The related-documents fragment is added without a container. In this layout
					// its content is shown through the dialog opened from the action bar.
					if (shouldAddAdditionalDocs()) 
					{
						additionalDocsFragment = new AdditionalDocumentsFragment();
						additionalDocsFragment.setOverrideModified(getIntent().getBooleanExtra("com.dalmetec.android.OVERRIDE_MOD_RELATED", false));
						additionalDocsFragment.setRetainInstance(true);
						transaction.add(additionalDocsFragment, ADDITIONAL_DOCUMENTS_FRAGMENT_TAG);
					}
				}
			}
			
			transaction.commit();
		}
		
		if (launchedForMobilePop())
		{
			// A ready request manager lets the document request run at once. Otherwise it is
			// deferred to the service-connected callback, which clears itself so it runs only
			// once.
			if (_requestManager != null)
			{
				if (OnBaseMobilePopManager.mobilePopAction == OnBaseMobilePopManager.MobilePopAction.MOBILE_POP_ACTION_VIEW || OnBaseMobilePopManager.mobilePopAction == OnBaseMobilePopManager.MobilePopAction.MOBILE_POP_ACTION_WORKFLOW)
				{
					runRequest(new ViewDocumentRequest());
				}
			}
			else
			{
				_serviceConnectedCallback = new ServiceConnectedCallback() 
				{
					public void onServiceConnected()
					{
						if (OnBaseMobilePopManager.mobilePopAction == OnBaseMobilePopManager.MobilePopAction.MOBILE_POP_ACTION_VIEW || OnBaseMobilePopManager.mobilePopAction == OnBaseMobilePopManager.MobilePopAction.MOBILE_POP_ACTION_WORKFLOW)
						{
							runRequest(new ViewDocumentRequest());
						}
						_serviceConnectedCallback = null;
					}
				};
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		// A lock taken on this document is released when the activity is destroyed, using the id
		// and lock type flags stored in the intent.
		if (getIntent().getBooleanExtra("com.dalmetec.android.DOCLOCKACQUIRED", false)) {
			long docId = getIntent().getLongExtra("com.dalmetec.android.DOCID", 0);
			long docLockTypes = getIntent().getLongExtra("com.dalmetec.android.DOCLOCKTYPE", 0);
			runRequest(new RelaseLockRequest(docId, docLockTypes));
		}
		
		taskManager.cancelTaskDialog();
		
		if (docManager != null) {
			// When state was saved, the destroy is part of a recreation, so the view-document
			// thread is left running for the new instance.
			if (!_isInstanceStateSaved) {
				docManager.interruptViewDocRequestThread();
			}
		}
		

		if (additionalDocsDlg != null) {
			additionalDocsDlg.dismiss();
		}
		
		// The password is cleared after the pending requests above have been handed off.
		taskManager.clearPassword();

		super.onDestroy();		
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		_isInstanceStateSaved = true;
		if (taskManager != null) {
			// Dialog data is saved first so the getters below return the current note text,
			// password and selection.
			taskManager.saveTaskDialogData();

			outState.putSerializable(TASK_INFO, taskManager.getTaskInfo());
			outState.putBoolean(SUSPENDED_TASK_DIALOG_SHOWING, taskManager.isDialogShowing());
			outState.putString(PASSWORD, taskManager.getPassword().toString());
			outState.putString(NOTE_TEXT, taskManager.getNoteText());
			outState.putInt(SELECTION_START, taskManager.getSelectionStart());
			outState.putInt(SELECTION_END, taskManager.getSelectionEnd());
			
			if (additionalDocsDlg != null) {
				outState.putBoolean(IS_ADDITIONAL_DOCS_DIALOG_SHOWING, additionalDocsDlg.isShowing());
			}
			
			// Task types go into the retained fragment rather than the bundle.
			// onRestoreInstanceState reads them back from there to show the task type dialog
			// again.
			DocInfoDataFragment docInfoFragment = (DocInfoDataFragment) getSupportFragmentManager().findFragmentByTag(DOC_INFO_FRAGMENT_TAG);
			if (docInfoFragment != null) {
				docInfoFragment.setTaskTypes(taskManager.getTaskTypes());
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null
				&& taskManager != null) {
			
			taskManager.setNoteText(savedInstanceState.getString(NOTE_TEXT));
			taskManager.setPassword(savedInstanceState.getString(PASSWORD));
			taskManager.setSelectionStart(savedInstanceState.getInt(SELECTION_START));
			taskManager.setSelectionEnd(savedInstanceState.getInt(SELECTION_END));
			
			// Reopens the task dialog that was showing. A saved suspended task info is decoded
			// again. Otherwise the task type list is shown again, but only if the retained
			// fragment still holds it. The related-docs dialog is reopened only when no task
			// dialog was showing.
			if (savedInstanceState.getBoolean(SUSPENDED_TASK_DIALOG_SHOWING)) {
				DocInfoDataFragment docInfoFragment = (DocInfoDataFragment) getSupportFragmentManager().findFragmentByTag(DOC_INFO_FRAGMENT_TAG);
				OnBaseTaskInfo taskInfo = (OnBaseTaskInfo) savedInstanceState.getSerializable(TASK_INFO);
				if (taskInfo != null && taskInfo.getStatus() == OnBaseTaskInfo.STATUS_SUSPENDED) {
					taskManager.decodeTaskInfo(taskInfo);
				}
				else if (docInfoFragment != null && docInfoFragment.getTaskTypes() != null) {
					long docId = getIntent().getLongExtra("com.dalmetec.android.DOCID", 0);
					long queueId = getIntent().getLongExtra("com.dalmetec.android.QID", 0);
					OnBaseTask[] taskTypes = docInfoFragment.getTaskTypes();
					taskManager.setTaskTypes(taskTypes);
					taskManager.showTaskTypesDialog(docId, queueId, taskTypes);
				}
			}
			else if (savedInstanceState.getBoolean(IS_ADDITIONAL_DOCS_DIALOG_SHOWING, false)) {
				createAdditionalDocsDialog();
				additionalDocsDlg.show();
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any return from a started activity makes the preview clickable again, after loadDocument
		// disabled it.
		_isDocPreviewClickable = true;
		Utility.writeVerbose("DEBUG: activityResult: " + _isDocPreviewClickable);
		
		if (docManager != null) {
			docManager.revokeRightsToDocument();
		}
		
		if (resultCode == RESULT_OK) {	
			// Request code 0 is used by onAdditionalDocumentClick to open a related document. Its
			// "refreshKeywords" result reloads this document's keywords.
			if (requestCode == 0) {
				if (data != null && data.getAction().equalsIgnoreCase("refreshKeywords")) {
					KeywordsFragment kf;
					
					if (findViewById(R.id.activity_docinfoswipe_tabs) != null ) {
						kf = ((KeywordsFragment)tabsAdapter.fragments[0]);
					} else {
						kf = ((KeywordsFragment) getSupportFragmentManager().findFragmentByTag(KEYWORD_FRAGMENT_TAG));
					}						
					// If the keywords fragment has no request manager yet, it is told to refresh
					// once the service connects instead of now.
					if (!kf.isRequestManagerNull()) {
						kf.refresh();
					} else {
						kf.setForceServiceConnected(true);
					}
				}
			}
			else if (requestCode == Utility.REQUEST_CODE_WF_FORM_VIEWER) {
				// The form viewer result needs the request manager, so it is deferred to the
				// service-connected callback when there is none yet.
				if (_requestManager != null)
				{
					handleWorkflowFormViewerResult(data);
				}
				else
				{
					_serviceConnectedCallback = new ServiceConnectedCallback() 
					{
						public void onServiceConnected()
						{
							handleWorkflowFormViewerResult(data);
							_serviceConnectedCallback = null;
						}
					};
				}
			}
		}
	}
	
	@Override
	public void onResume() {
		// The cache is cleaned on every resume. If the service needs authentication again, the
		// activity finishes before super.onResume, with refreshOnResume set to false.
		docManager.cleanCache();
		
		OnBaseService service = getService();
		if (service != null) {
			service.cancelTimeoutNotification();
			if (service.needsAuth()) {
				refreshOnResume = false;
				finish();
			}
		}
		
		super.onResume();
	}
	
	@Override
    public void onPause() {
	    super.onPause();
    }
	
	/**
	 * True when opened from the related-documents list, or when this is a primary document and the
	 * stored broker version is at least 11. Example: ISRELATED false and no stored version gives
	 * the default 1, so the result is false.
	 */
	private boolean shouldAddAdditionalDocs() {
		
		boolean fromRelatedDocs = getIntent().getBooleanExtra("com.dalmetec.android.RELATEDDOCS", false);
		boolean isRelatedDoc = getIntent().getBooleanExtra("com.dalmetec.android.ISRELATED", false);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		long brokerVersion = prefs.getLong("prefBrokerVersion", 1);
		
		return fromRelatedDocs || ( !isRelatedDoc && brokerVersion >= 11 );
	}
	
	private void handleWorkflowFormViewerResult(Intent data) {
		if (data != null && data.getAction() != null && taskManager != null) {
			// The form viewer reports its outcome through the intent action. Each branch reads the
			// task info extra it needs.
			if (data.getAction().equalsIgnoreCase("processSuspendedTask")) {
				OnBaseTaskInfo taskInfo = (OnBaseTaskInfo) data.getSerializableExtra("com.dalmetec.android.WF_TASK_INFO");
				taskManager.processSuspendedTask(taskInfo);
			}
			else if (data.getAction().equalsIgnoreCase("taskFinished")) {
				OnBaseTaskInfo taskInfo = (OnBaseTaskInfo) data.getSerializableExtra("com.dalmetec.android.WF_TASK_INFO");	
				// A document that moved to another queue closes this screen with RESULT_OK.
				// Otherwise the screen is refreshed in place.
				if (taskInfo.hasDocChangedQueues()) {
					setResult(RESULT_OK);
					finish();
				}
				else {
					refresh();
				}
			}
			else if (data.getAction().equalsIgnoreCase("errorReceived")) {
				OnBaseTaskInfo taskInfo = (OnBaseTaskInfo) data.getSerializableExtra("com.dalmetec.android.WF_TASK_INFO");	
				// STATUS_NOT_LOCKED refreshes the screen and STATUS_NOT_IN_QUEUE closes it with
				// RESULT_OK. Any other status does nothing.
				if (taskInfo.getStatus() == OnBaseTaskInfo.STATUS_NOT_LOCKED) {
					refresh();
				}
				else if (taskInfo.getStatus() == OnBaseTaskInfo.STATUS_NOT_IN_QUEUE) {
					setResult(RESULT_OK);
					finish();
				}
			}
			else if (data.getAction().equalsIgnoreCase("abortTask")) {
				long lockedDocId = data.getLongExtra("com.dalmetec.android.WF_LOCKED_DOCID", 0);
				taskManager.abortTask(lockedDocId);
				// Aborting the task also resets the shared mobile-pop lock to none.
				OnBaseMobilePopManager.lock = OnBaseMobilePopManager.MobilePopLock.MOBILE_POP_LOCK_NONE;
			}
		}
	}
	
	private void createManagers() {
		// Callbacks from the task manager. Each request it dispatches is followed by clearing the
		// stored password, and each outcome either refreshes this screen or finishes it.
		taskManager = new OnBaseTaskManager(DocInfoSwipeActivity.this, new TaskManager.Callback() {
			@Override
			public void runRequest(Request r) {
				DocInfoSwipeActivity.this.runRequest(r);
				taskManager.clearPassword();
			}

			@Override
			public void onDocNotLocked(OnBaseTaskInfo taskInfo) {
				refresh();
			}

			@Override
			public void onDocNotInQueue(OnBaseTaskInfo taskInfo) {
				setResult(RESULT_OK);
				finish();
			}

			// Invalid ownership finishes with RESULT_CANCELED, unlike the queue cases, which
			// finish with RESULT_OK.
			@Override
			public void onInvalidOwnership(OnBaseTaskInfo taskInfo) {
				setResult(RESULT_CANCELED);
				finish();
			}

			@Override
			public void onInvalidKeyword() { }

			@Override
			public void onTaskFinished(OnBaseTaskInfo taskInfo) {
				if (taskInfo.hasDocChangedQueues()) { 
					setResult(RESULT_OK);
					finish();
				}
				else {
					refresh();
				}
			}
		});
		
		// The document manager opens documents in ImageViewerActivity and runs its requests
		// through this activity's runRequest.
		docManager = new DocumentManager(this, ImageViewerActivity.class.getName(), new DocumentManager.RequestRunnerCallback() {
			@Override
			public void runRequest(Request r) {
				DocInfoSwipeActivity.this.runRequest(r);
			}
		}, new DocumentManager.ProgressDialogShowingCallback() {

			@Override
			public void onDialogShowing() {
				/* Doc preview click listener is set to false after
				 * one click so we need to reset it here */
				_isDocPreviewClickable = true;		
			}
			
		});

	}
		
	/**
	 * Looks the pager up once and caches it. It is null in the frame layout.
	 */
	private ViewPager getViewPager() {
		if (viewPager == null) {
			viewPager = (ViewPager) findViewById(R.id.activity_docinfoswipe_viewpager);
		}
		return viewPager;
	}
	
	/**
	 * Marks only the header at the given position as selected. Headers are added in page order, so
	 * a child's index equals its page position.
	 */
	private void setCurrentTab(int position) {
		LinearLayout tabs = (LinearLayout) findViewById(R.id.activity_docinfoswipe_tabs);
		for (int i = 0; i < tabs.getChildCount(); i++) {
			View child = tabs.getChildAt(i);
			child.setSelected(i == position);
		}
	}
	
	/**
	 * Wires up the custom action bar. It runs in onCreate, or after ViewDocumentRequest succeeds
	 * when launched for mobile pop.
	 */
	private void createActionBar() {
		final long qId = getIntent().getLongExtra("com.dalmetec.android.QID",0);	
		
		TextView tv = (TextView) findViewById(R.id.titlebar_txtvTitle);
			
		if (!shouldAddAdditionalDocs()) {
			tv.setVisibility(View.GONE);
		}
			
		tv.setText(getIntent().getStringExtra("com.dalmetec.android.TITLE"));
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
				return Utility.showTooltip(getString(R.string.str_mob_refresh), DocInfoSwipeActivity.this);
			}
		});
		
		// The task button is shown only for a document opened from a queue, meaning a queue id
		// above 0.
		if (qId > 0) {
			ImageButton execTasksButton = (ImageButton) findViewById(R.id.actionbarbutton_tasks);
			
			if (execTasksButton != null) {
				execTasksButton.setVisibility(View.VISIBLE);
				execTasksButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						executeOptionsItem(R.id.options_document_exectask);
					}
				});
				execTasksButton.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						return Utility.showTooltip(getString(R.string.str_mob_execute_task), DocInfoSwipeActivity.this, 1);
					}
				});
			}
		}
		
		ImageButton viewDocButton = (ImageButton) findViewById(R.id.actionbarbutton_viewdoc);

		// The view-document button appears only in the tab layout. In the frame layout, the
		// preview fragment opens the document through loadDocument.
		if (viewDocButton != null && findViewById(R.id.activity_docinfoswipe_tabs) != null ) {
			viewDocButton.setVisibility(View.VISIBLE);
			viewDocButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					loadDocument();
				}	
			});
			viewDocButton.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// The tooltip position depends on whether the task button is also shown (qId >
					// 0).
					int index = (qId > 0) ? 2 : 1;
					return Utility.showTooltip(getString(R.string.str_mob_viewdocument), DocInfoSwipeActivity.this, index);
				}	
			});
		}	
	
		ImageButton home = (ImageButton) findViewById(R.id.actionbarbutton_home);
		home.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utility.goHome(getPackageName(), LaunchActivity.class.getName(), DocInfoSwipeActivity.this);
			}
		});		
		
		if(shouldAddAdditionalDocs()) 
		{
			ImageButton additionalDocsButton = (ImageButton) findViewById(R.id.actionbarbutton_relateddoc);
			// The related-documents button appears only in the frame layout. In the tab layout
			// they are the third tab.
			if (additionalDocsButton != null && findViewById(R.id.activity_docinfoswipe_tabs) == null ) {
				additionalDocsButton.setVisibility(View.VISIBLE);
				additionalDocsButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						createAdditionalDocsDialog();
						additionalDocsDlg.show();
					}
				});
				additionalDocsButton.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						return Utility.showTooltip(getString(R.string.str_mob_related_documents), DocInfoSwipeActivity.this, 2);
					}
				});
			}
		}
	}
	
	/**
	 * Builds the dialog once and reuses both it and its inflated view on later calls. Callers must
	 * call show() themselves.
	 */
	public void createAdditionalDocsDialog() {
		if (additionalDocsDlg == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			if (additionalDocsView == null) {
				additionalDocsView = getLayoutInflater().inflate(R.layout.dialog_additionaldocs, null);
			}
			builder.setView(additionalDocsView);
			builder.setTitle(getString(R.string.str_mob_related_documents));		
			additionalDocsDlg = builder.create();
		}
	}

	/**
	 * Fills the pager with keywords and notes, and related documents as a third page when retained
	 * or when shouldAddAdditionalDocs allows it. Fragments passed as null are created, and the
	 * array length (2 or 3) fixes the page count.
	 */
	private void createTabs(KeywordsFragment keywordsFragment, NotesFragment notesFragment, AdditionalDocumentsFragment additionalDocsFragment) {
		if (additionalDocsFragment == null) {
			if (shouldAddAdditionalDocs()) {
				additionalDocsFragment = new AdditionalDocumentsFragment();
				additionalDocsFragment.setOverrideModified(getIntent().getBooleanExtra("com.dalmetec.android.OVERRIDE_MOD_RELATED", false));
				additionalDocsFragment.setRetainInstance(true);
			}
		}
		
		Fragment[] fragments;		
		if (additionalDocsFragment != null) {
			fragments = new Fragment[3];
		}
		else {
			fragments = new Fragment[2];
		}
		
		if (keywordsFragment == null) {
			keywordsFragment = new KeywordsFragment();
			keywordsFragment.setRetainInstance(true);
		}
		if (notesFragment == null) {
			notesFragment = new NotesFragment();
			notesFragment.setRetainInstance(true);
		}
		
		// Headers are added in array order, so header index, tab child index and page position
		// stay in step.
		keywordsFragment.setTabHeader(addTabHeader(0, getString(R.string.str_mob_keywords)));
		fragments[0] = keywordsFragment;
		
		notesFragment.setTabHeader(addTabHeader(1, getString(R.string.str_mob_notes)));
		fragments[1] = notesFragment;
		
		if (additionalDocsFragment != null) {
			additionalDocsFragment.setTabHeader(addTabHeader(2, getString(R.string.str_mob_relatedheader)));
			fragments[2] = additionalDocsFragment;
		}

		tabsAdapter = new TabsAdapter(getSupportFragmentManager(), fragments);
		// A limit of 2 keeps every page, at most three, alive while swiping.
		getViewPager().setOffscreenPageLimit(2);
		getViewPager().setAdapter(tabsAdapter);
		getViewPager().setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) { }

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

			@Override
			public void onPageSelected(int position) {
				setCurrentTab(position);
			}
		});
		getViewPager().setCurrentItem(0);
		setCurrentTab(0);
	}

	/**
	 * Inflates one tab header, appends it to the tabs row and makes a click switch the pager to
	 * the given index. Each header has weight 2, so all headers share the width equally.
	 */
	protected View addTabHeader(int index, String title) {
		LinearLayout tabsLayout = (LinearLayout) findViewById(R.id.activity_docinfoswipe_tabs);
		LayoutInflater inflater = getLayoutInflater();
		View tabButton = inflater.inflate(R.layout.activity_bettertab_tab, null);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 2);
		tabButton.setLayoutParams(lp);
		tabButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getViewPager().setCurrentItem(index);
			}
		});

		TextView textView = (TextView) tabButton.findViewById(R.id.activity_bettertab_tab_text);
		textView.setText(title);

		tabsLayout.addView(tabButton);
		return tabButton;
	}
	
	@Override
	protected void refresh() {
		// Nothing is loaded while a mobile-pop action is pending. ViewDocumentRequest clears that
		// state and then calls refresh itself.
		if( launchedForMobilePop()) {
			return;
		}
		// The first refresh after a recreation is skipped once, because the retained fragments
		// already hold their data.
		if (!configChange) { 
			if (findViewById(R.id.activity_docinfoswipe_tabs) != null) {
				((KeywordsFragment)tabsAdapter.fragments[0]).refresh();
				((NotesFragment)tabsAdapter.fragments[1]).refresh();
				// The related-documents page exists only when createTabs made a three-element
				// array.
				if(tabsAdapter.fragments.length >= 3) { 
					((AdditionalDocumentsFragment)tabsAdapter.fragments[2]).refresh();
				}
			}
			else {
				// In the frame layout, each fragment is looked up by tag and skipped if absent,
				// since the related-documents fragment is added only conditionally.
				KeywordsFragment keywordsFragment = (KeywordsFragment) getSupportFragmentManager().findFragmentByTag(KEYWORD_FRAGMENT_TAG);
				NotesFragment notesFragment = (NotesFragment) getSupportFragmentManager().findFragmentByTag(NOTES_FRAGMENT_TAG);
				DocPreviewFragment docPreviewFragment = (DocPreviewFragment) getSupportFragmentManager().findFragmentByTag(DOC_PREVIEW_FRAGMENT_TAG);
				AdditionalDocumentsFragment additionalDocsFragment = (AdditionalDocumentsFragment) getSupportFragmentManager().findFragmentByTag(ADDITIONAL_DOCUMENTS_FRAGMENT_TAG);	
				if (keywordsFragment != null) {
					keywordsFragment.refresh(); 
				}
				if (notesFragment != null) {
					notesFragment.refresh();
				}
				if (docPreviewFragment != null) {
					docPreviewFragment.refresh();
				}
				if (additionalDocsFragment != null) {
					additionalDocsFragment.refresh();
				}
			}
		}
		else {
			configChange = false;
		}
	}
	
	@Override
	public void onAdditionalDocumentClick(OnBaseDocument doc, boolean fromRegFile, boolean overrideModDate) {
		doc.setIsVisited(true);

		Intent i = new Intent();
		i.setClassName(getPackageName(), DocInfoSwipeActivity.class.getName());
		i.putExtra("com.dalmetec.android.DOCID", doc.getId());
		i.putExtra("com.dalmetec.android.NAME", doc.getName());
		i.putExtra("com.dalmetec.android.TITLE", getString(R.string.str_mob_relateddocument));
		i.putExtra("com.dalmetec.android.ISRELATED", true);
		i.putExtra("com.dalmetec.android.OVERRIDE_MOD_RELATED", overrideModDate);

		startActivityForResult(i, 0);
		if (additionalDocsDlg != null) {
			additionalDocsDlg.dismiss();
		}
	}

	@Override
	public long getFlag() {
		long flag = 2;
		if (getIntent().getBooleanExtra("com.dalmetec.android.RELATEDDOCS", false)) {
			flag |= 1;
		}
		return flag;
	}
	
	/**
	 * These values come straight from the launch intent, falling back to null, 0 or false when an
	 * extra is absent.
	 */
	@Override
	public String getDocName() {
		return getIntent().getStringExtra("com.dalmetec.android.NAME");
	}
	
	@Override
	public long getQueueId() {
		return getIntent().getLongExtra("com.dalmetec.android.QID", 0);
	}
	
	@Override
	public long getDocId() {
		return getIntent().getLongExtra("com.dalmetec.android.DOCID", 0);
	}
	
	@Override
	public boolean getIsRelated() {
		return getIntent().getBooleanExtra("com.dalmetec.android.ISRELATED", false);
	}
	
	/**
	 * Handles the action bar and preview actions for this document, using the document and queue
	 * ids from the intent (0 when absent).
	 */
	public void executeOptionsItem(int itemId) {
		long docId = getIntent().getLongExtra("com.dalmetec.android.DOCID",0);
		long queueId = getIntent().getLongExtra("com.dalmetec.android.QID", 0);
		
		if (itemId == R.id.options_document_addnote) {
			
		}
		else if (itemId == R.id.options_document_exectask) {
			taskManager.requestTaskList(docId, queueId); 
		}
		else if (itemId == R.id.options_document_viewdocument) {
			// A related document uses the related override flag and a primary document uses the
			// primary one.
			boolean isRelated = getIntent().getBooleanExtra("com.dalmetec.android.ISRELATED", false);
			boolean overrideModDate;
			if (isRelated) {
				overrideModDate = getIntent().getBooleanExtra("com.dalmetec.android.OVERRIDE_MOD_RELATED", false);
			}
			else {
				overrideModDate = getIntent().getBooleanExtra("com.dalmetec.android.OVERRIDE_MOD_PRIMARY", false);
			}
			
			DocPreviewFragment docPreviewFrag = ((DocPreviewFragment) getSupportFragmentManager().findFragmentByTag(DOC_PREVIEW_FRAGMENT_TAG));
			if (docPreviewFrag != null) {
				OnBasePageData pageData = docPreviewFrag.getLoadedPage();
				// The page already loaded in the preview is passed on, unless there is none or it
				// is an HTML form. In that case the document is viewed without it.
				if (pageData == null || pageData.isHtmlForm()) {
					docManager.viewDocument(docId, queueId, isRelated, overrideModDate, getIntent().getStringExtra("com.dalmetec.android.NAME"));
				}
				else {
					docManager.viewDocument(docId, queueId, isRelated, overrideModDate, getIntent().getStringExtra("com.dalmetec.android.NAME"), pageData);
				}
			}
			else {
				docManager.viewDocument(docId, queueId, isRelated, overrideModDate, getIntent().getStringExtra("com.dalmetec.android.NAME"));
			}
		}
	}
	
	/**
	 * Pager adapter over a fixed fragment array. Positions past the array's end give null, and a
	 * null array gives zero pages.
	 */
	public static class TabsAdapter extends FragmentPagerAdapter {
		private Fragment[] fragments;
		
		public TabsAdapter(FragmentManager fm, Fragment[] fragments) {
			super(fm);
			this.fragments = fragments;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			super.destroyItem(null, -1, null);
		}

		@Override
		public Fragment getItem(int position) {
			if (fragments != null && fragments.length >= position + 1) { 
				return fragments[position];
			}
			else {
				return null;
			}
		}

		@Override
		public int getCount() {
			if (fragments == null) {
				return 0;
			}
			else {
				return fragments.length;
			}
		}
	}
	
	/**
	 * Unlocks the document on the service with the given lock type flags. It ignores the response
	 * and shows no progress in the title.
	 */
	private final class RelaseLockRequest extends Request
	{
		private long docId;
		private long lockTypes;
		
		protected RelaseLockRequest(long docId, long lockTypes)
		{
			this.docId = docId;
			this.lockTypes = lockTypes;
		}
		
		@Override
		protected Object run(OnBaseService service) 
		{			
			service.unlockDocument(docId, lockTypes);
			return null;
		}
		
		@Override
		protected void onResponse(Object response) { }

		@Override
		protected boolean getShowProgressInTitle() {
			return false;
		}
	}
	
	/**
	 * Builds "android:switcher:" followed by the view id and the position, the tag
	 * FragmentPagerAdapter gives its pages. Example: position 1 gives "android:switcher:" + viewId
	 * + ":1".
	 */
	private String getTabFragmentTag(int viewId, int position) {
	     return "android:switcher:" + viewId + ":" + position;
	}
	
	/**
	 * A fragment with no view, retained across recreation, holding only the task type list. Its
	 * private accessors are reachable from the enclosing activity.
	 */
	public static class DocInfoDataFragment extends Fragment {
		private OnBaseTask[] _taskTypes;		
		
		private OnBaseTask[] getTaskTypes() {
			return _taskTypes;
		}
		
		private void setTaskTypes(OnBaseTask[] taskTypes) {
			_taskTypes = taskTypes;
		}
	}
	
	@Override
	public void loadDocument() {
		// The first tap clears the flag and opens the document. Later taps do nothing until
		// onActivityResult or the progress dialog callback sets it back.
		if (_isDocPreviewClickable) {
			_isDocPreviewClickable = false;
			executeOptionsItem(R.id.options_document_viewdocument);
		}
	}
	
	/**
	 * True while the intent carries the pending mobile-pop flag. ViewDocumentRequest.onResponse
	 * sets the flag to false.
	 */
	private boolean launchedForMobilePop() {
		return getIntent().getBooleanExtra("com.dalmetec.android.MP_PENDING_ACTION", false);
	}
	
	private final class ViewDocumentRequest extends Request
	{	
		@Override
		protected Object run(OnBaseService service) 
		{
			OnBaseDocument doc = null;
			
			if (OnBaseMobilePopManager.mobilePopAction == OnBaseMobilePopManager.MobilePopAction.MOBILE_POP_ACTION_VIEW)
			{
				doc = service.getDocument(OnBaseMobilePopManager.getAndClearDocId());
			}
			else if (OnBaseMobilePopManager.mobilePopAction == OnBaseMobilePopManager.MobilePopAction.MOBILE_POP_ACTION_WORKFLOW)
			{			
				doc = service.getDocument(getQueueId(), getDocId(), false);
			}
			OnBaseMobilePopManager.clearMobilePopAction();
			
			return doc;
		}

		@Override
		protected void onResponse(Object response) 
		{
			OnBaseDocument doc = (OnBaseDocument) response;
			// Clearing this extra makes launchedForMobilePop() false from here on. Without it,
			// refresh() at the end of onResponse would return early, and the action bar and
			// additional docs would stay suppressed. It is cleared here, on the main thread, so a
			// refresh() that runs while the request is under way still sees the pending action.
			getIntent().putExtra("com.dalmetec.android.MP_PENDING_ACTION", false);
			
			// Only a document with a positive id is accepted. Its id and name replace the intent
			// extras that the getters and later requests read.
			if (doc != null && doc.getId() > 0)
			{
				Intent intent = getIntent();
				intent.putExtra("com.dalmetec.android.DOCID", doc.getId());
				intent.putExtra("com.dalmetec.android.NAME", doc.getName());
				
				// The related-documents list is enabled from the stored preference only when a
				// queue id is present, and otherwise forced off.
				if (getQueueId() > 0)
				{
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(DocInfoSwipeActivity.this);
					intent.putExtra("com.dalmetec.android.RELATEDDOCS", prefs.getBoolean("isRelatedDocsEnabled", false));
				}
				else
				{
					intent.putExtra("com.dalmetec.android.RELATEDDOCS", false);

				}
			
				createActionBar();
				
				// The tab layout builds its pager now, since onCreate skipped it for mobile pop.
				// The frame layout adds just the related-documents fragment when allowed.
				if (findViewById(R.id.activity_docinfoswipe_tabs) != null ) 
				{
					KeywordsFragment keywordsFragment = (KeywordsFragment) getSupportFragmentManager().findFragmentByTag(getTabFragmentTag(R.id.activity_docinfoswipe_viewpager, 0));
					NotesFragment notesFragment = (NotesFragment) getSupportFragmentManager().findFragmentByTag(getTabFragmentTag(R.id.activity_docinfoswipe_viewpager, 1));
					AdditionalDocumentsFragment additionalDocsFragment = (AdditionalDocumentsFragment) getSupportFragmentManager().findFragmentByTag(getTabFragmentTag(R.id.activity_docinfoswipe_viewpager, 2));
				
					createTabs(keywordsFragment, notesFragment, additionalDocsFragment);
				}
				else if (shouldAddAdditionalDocs())
				{
					FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
					AdditionalDocumentsFragment additionalDocsFragment = new AdditionalDocumentsFragment();
					additionalDocsFragment.setOverrideModified(getIntent().getBooleanExtra("com.dalmetec.android.OVERRIDE_MOD_RELATED", false));
					additionalDocsFragment.setRetainInstance(true);
					transaction.add(additionalDocsFragment, ADDITIONAL_DOCUMENTS_FRAGMENT_TAG);
					transaction.commit();
				}

				refresh();
			}
			else
			{
				// Missing documents show a non-cancelable error dialog whose OK button finishes
				// the activity.
				String message = String.format(getResources().getString(R.string.str_mob_mobilepop_view_nodocument), getResources().getString(R.string.appname));
				new AlertDialog.Builder(DocInfoSwipeActivity.this)
						.setTitle(R.string.str_mob_error)
						.setMessage(message)
						.setPositiveButton(R.string.str_mob_ok, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog,int which) 
							{
								finish();
							}
						})
						.setCancelable(false)
						.create()
						.show();
			}
		}
		
		@Override
		protected void onNullResponse() 
		{
			// Shows the same error dialog as a missing document, so a null response also ends the
			// activity.
			String message = String.format(getResources().getString(R.string.str_mob_mobilepop_view_nodocument), getResources().getString(R.string.appname));
			new AlertDialog.Builder(DocInfoSwipeActivity.this)
					.setTitle(R.string.str_mob_error)
					.setMessage(message)
					.setPositiveButton(R.string.str_mob_ok, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog,int which) 
						{
							finish();
						}
					})
					.setCancelable(false)
					.create()
					.show();
		}

		@Override
        protected boolean getIsCancelable() 
		{
			return false;
		}	
	}
		
	
	
}
