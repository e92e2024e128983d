package com.dalmetec.android.client.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmetec.android.Utility;
import com.dalmetec.android.client.R;
import com.dalmetec.android.client.fragments.UploadDocTypeSelectionFragment;
import com.dalmetec.android.client.fragments.UploadImageViewerFragment;
import com.dalmetec.android.client.fragments.UploadKeywordEntryFragment;
import com.dalmetec.android.types.OnBaseDocType;

/**
 * This activity manages the KeywordEntry and UploadImageViewer fragments and handles the keyword entry 
 * and uploading flow.  The user starts in the doc type selection state where a list of document types
 * is presented to the user using the DocTypeSelectionFragment.  Once a doc type is selected, the 
 * activity switches to the keyword entry state, where the KeywordEntryFragment is displayed.  When the
 * layout has a tab bar, the upload image fragment and the keyword fragment are shown in tabs; otherwise
 * the upload image fragment is shown alongside.  The 
 * UploadKeywordEntryActivity is also tasked with starting the upload process in the KeywordEntryFragment,
 * once the user hits the upload button.  The UploadKeywordEntryActivity is also responsible for 
 * handing off data to fragments.  For example, providing the filepath of the uploaded image
 * or sending the selected doc type from the DocTypeSelectionFragment to the KeywordEntryFragment.
 */
public class UploadKeywordEntryActivity extends ServiceFragmentActivity implements UploadImageViewerFragment.UploadImageFragmentListener, UploadDocTypeSelectionFragment.DocTypeSelectionListener, UploadKeywordEntryFragment.KeywordEntryListener {

	//the two possible states for this activity
	private static enum State {
		/**
		 * The state is saved by ordinal, so reordering these constants changes how a saved bundle
		 * is restored.
		 */
		DOC_TYPE_SELECT_STATE,	//user is selecting the doc type
		KEYWORD_ENTRY_STATE		//user is entering metadata
	}

	//saved instance bundle keys
	private final static String SELECTED_TAB   = "selectedTab";
	private final static String ACTIVITY_STATE = "activityState";

	private State               _state         = null;			//stores the current state (doc type selection or metadata entry)
	/**
	 * -1 means no tab is selected. setCurrentTab() ignores an index equal to this, so it is reset
	 * to -1 wherever the next switch must always take effect.
	 */
	private int                 _selectedTab   = -1;			//index of the selected tab


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//set our main layout and set the title
		setContentView(R.layout.activity_uploadkeywordentry);
		((TextView) findViewById(R.id.titlebar_txtvTitle)).setText(R.string.str_mob_upload);

		//set up the home button to return to the home screen
		findViewById(R.id.actionbarbutton_home).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utility.goHome(getPackageName(), LaunchActivity.class.getName(), UploadKeywordEntryActivity.this);
			}
		});

		//init the click listener for the upload button
		ImageButton btnUpload = (ImageButton)findViewById(R.id.actionbarbutton_upload);
		btnUpload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				uploadFile();
			}
		});

		//set up tooltip for upload button
		btnUpload.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return Utility.showTooltip(getString(R.string.str_mob_upload), UploadKeywordEntryActivity.this, 0);
			}
		});

		//set the retain instance variable for each fragment that we have
		getSupportFragmentManager().findFragmentById(R.id.upload_image_fragment).setRetainInstance(true);
		getSupportFragmentManager().findFragmentById(R.id.upload_doctype_fragment).setRetainInstance(true);
		getSupportFragmentManager().findFragmentById(R.id.upload_keyword_fragment).setRetainInstance(true);

		//tabs only exist in some layouts
		if (findViewById(R.id.upload_tabs) != null) {
			// Index 0 is the image tab and 1 the keyword tab; setCurrentTab() relies on these
			// indices.
			addTabHeader(0, getString(R.string.str_mob_document));
			addTabHeader(1, getString(R.string.str_mob_keywords));
		}
		//if the tabs do not exist, then we know we can display both fragments at once
		else {
			// Without tabs, the image stays visible next to whichever fragment is shown.
			findViewById(R.id.upload_image_fragment_container).setVisibility(View.VISIBLE);
		}

		//if this is our first time up, then set our view to the doc type selection fragment
		if (savedInstanceState == null) {
			// Hides the upload button until a doc type is chosen.
			setState(State.DOC_TYPE_SELECT_STATE);
			_selectedTab = -1;
		}
		//restore state from our saved instance
		else {
			//set our state to that of the saved instance
			setState(State.values()[savedInstanceState.getInt(ACTIVITY_STATE)]);

			//make metadata fragment visible if that is our state
			if (_state == State.KEYWORD_ENTRY_STATE) {
				//hide doc type select since that is not our state
				findViewById(R.id.upload_doctype_fragment_container).setVisibility(View.GONE);

				//set the current tab to where we were previously
				if (findViewById(R.id.tab_bar) != null) {
					findViewById(R.id.tab_bar).setVisibility(View.VISIBLE);
					// _selectedTab is still -1 here, so the saved tab is always applied.
					setCurrentTab(savedInstanceState.getInt(SELECTED_TAB));
				}
				//if no tab, both fragments should be visible
				else {
					// Index 1 shows the keyword fragment. With no tab bar, the image container is
					// left visible.
					setCurrentTab(1);
				}
			}
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		//save the selected tab and state
		outState.putInt(SELECTED_TAB, _selectedTab);
		// _state is always set in onCreate, so it has an ordinal here.
		outState.putInt(ACTIVITY_STATE, _state.ordinal());
	}


	@Override
	public void onBackPressed() {
		//if at metadata entry, go to doc type selection
		if (_state == State.KEYWORD_ENTRY_STATE) {
			//set status back to doc select
			setState(State.DOC_TYPE_SELECT_STATE);
			// Reset so that the later setCurrentTab(1) from onDocTypeSelected is not skipped as a
			// repeat.
			_selectedTab = -1;

			//hide tab bar if it exists
			if (findViewById(R.id.tab_bar) != null) {
				findViewById(R.id.tab_bar).setVisibility(View.GONE);
				// The image is hidden only when tabs exist; without them it stays shown next to
				// the doc type list.
				findViewById(R.id.upload_image_fragment_container).setVisibility(View.GONE);
			}

			//hide keyword entry fragment
			findViewById(R.id.upload_keyword_fragment_container).setVisibility(View.GONE);

			//show doc type fragment container
			findViewById(R.id.upload_doctype_fragment_container).setVisibility(View.VISIBLE);

			//clear out any keyword values the user has entered
			UploadKeywordEntryFragment fragment = (UploadKeywordEntryFragment)getSupportFragmentManager().findFragmentById(R.id.upload_keyword_fragment);

			//clear the information in case they change the document type
			if (fragment != null) {
				fragment.clearKeywords();
			}
		}
		else {
			// From doc type selection, back leaves the activity as usual.
			super.onBackPressed();
		}
	}

	/**
	 * Adds tab title into the tab bar dynamically
	 */
	protected View addTabHeader(final int index, final String title) {
		// Grab the tab bar
		LinearLayout tabLayout = (LinearLayout)findViewById(R.id.upload_tabs);

		//create a view for the tab and add it to the tab bar.  Give it an equal share of the bar
		final View tab = getLayoutInflater().inflate(R.layout.activity_bettertab_tab, null);
		// Weight 1 with MATCH_PARENT gives each tab an equal share; for example, two tabs take
		// half the bar each.
		tab.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));

		//set up a click listener for the tab
		tab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//when clicked, call setCurrentTab with this tabs index to set the tab to this tab
				setCurrentTab(index);
			}
		});

		//set the text on the tab to the string provided for this tab
		((TextView) tab.findViewById(R.id.activity_bettertab_tab_text)).setText(title);

		//add this tab into the tab bar and return it
		tabLayout.addView(tab);
		return tab;
	}

	/**
	 * Switch to the tab indicated by the provided index
	 *
	 * @param tabIndex The index of the tab to switch to
	 */
	private void setCurrentTab(int tabIndex) {
		//get the reference to the tab bar
		LinearLayout tabLayout = (LinearLayout)findViewById(R.id.upload_tabs);

		//if we actually switched tabs, then set the selected state for each tab
		if (_selectedTab != tabIndex) {
			//set the selected index to the index selected
			_selectedTab = tabIndex;

			//highlight the selected tab if it exists
			if (tabLayout != null && tabIndex < tabLayout.getChildCount()) {
				// Highlighting only runs for an index that has a tab view. The container switch
				// below happens either way.
				for (int index = 0; index < tabLayout.getChildCount(); index++) {
					tabLayout.getChildAt(index).setSelected(index == tabIndex);
				}
			}

			//if the image tab is selected, then show the image fragment
			if (tabIndex == 0) {
				findViewById(R.id.upload_keyword_fragment_container).setVisibility(View.GONE);
				findViewById(R.id.upload_image_fragment_container).setVisibility(View.VISIBLE);
			}
			// If the keyword tab is selected, then show the metadata fragment
			else if (tabIndex == 1) {
				//hide the image during this tab, making the metadata entry view full screen
				//but only when tabs exist
				if (tabLayout != null) {
					findViewById(R.id.upload_image_fragment_container).setVisibility(View.GONE);
				}

				//display the keyword entry view
				findViewById(R.id.upload_keyword_fragment_container).setVisibility(View.VISIBLE);
			}
		}
	}

	//get our file path and pass it to the upload fragment
	@Override
	public String getFilePath() {
		// This key must match the extra set by UploadSourceSelectionActivity. The value is null
		// when the activity is started without it.
		return getIntent().getStringExtra("com.dalmetec.android.FILE_URI");
	}

	@Override
	public void refresh() {

	}

	//start the upload
	private void uploadFile() {
		//start the upload on our metadata entry fragment
		((UploadKeywordEntryFragment)getSupportFragmentManager().findFragmentById(R.id.upload_keyword_fragment)).uploadFile();
	}

	@Override
	public void onDocTypeSelected(OnBaseDocType docType) {
		//set our state to the metadata entry state
		setState(State.KEYWORD_ENTRY_STATE);

		//pass the doc type to the metadata entry fragment
		((UploadKeywordEntryFragment)getSupportFragmentManager().findFragmentById(R.id.upload_keyword_fragment)).setDocType(docType);

		//display the tab bar if it exists
		if (findViewById(R.id.tab_bar) != null) {
			findViewById(R.id.tab_bar).setVisibility(View.VISIBLE);
		}

		//hide the doc type fragment container and switch to the keyword tab
		findViewById(R.id.upload_doctype_fragment_container).setVisibility(View.GONE);
		// _selectedTab is -1 when coming from doc type selection, so this switch always applies.
		setCurrentTab(1);
	}

	@Override
	public void onDocTypeCancelled() {
		//if the doc type selection was cancelled, then end this screen
		finish();
	}

	/**
	 * Sets the current state and updates the action bar
	 * 
	 * @param state The current state
	 */
	private void setState(State state) {
		//set our new state
		_state = state;

		//update the upload button
		switch (_state) {
		// The upload button is visible only in keyword entry, so uploadFile() can only be
		// triggered from there.
		case DOC_TYPE_SELECT_STATE:
			findViewById(R.id.actionbarbutton_upload).setVisibility(View.GONE);
			break;

		case KEYWORD_ENTRY_STATE:
			findViewById(R.id.actionbarbutton_upload).setVisibility(View.VISIBLE);
			break;
		}
	}
}
