/*
 * Coordinates the custom query list, form and results fragments, and acts as the listener that all
 * three call back into. When the layout has no form fragment (handset), selecting or submitting a
 * query starts CustomQueryFormActivity or CustomQueryResultsActivity with the inputs as intent
 * extras. When the form fragment is present (tablet), the three panes share one screen. A state
 * number in currentState picks how transitionState sizes, slides and shades their frames, and back
 * presses or taps on the cover views move between those states. The selected query and the
 * submitted inputs are kept in fields, and the fragments read them back through the getter
 * callbacks. Only the state, name, id and type survive recreation through the saved Bundle.
 */
package com.dalmetec.android.client.activities;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmetec.android.Utility;
import com.dalmetec.android.client.R;
import com.dalmetec.android.client.fragments.CustomQueryFormFragment;
import com.dalmetec.android.client.fragments.CustomQueryListFragment;
import com.dalmetec.android.client.fragments.CustomQueryResultsFragment;
import com.dalmetec.android.types.OnBaseCustomQuery;
import com.dalmetec.android.types.OnBaseDocument;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * Activity that hosts a CustomQueryListFragment. Is responsible for self
 * initialization and implementing a CustomQueryListFragment's callback.
 * 
 * @see CustomQueryListFragment
 */
public final class CustomQueryMainActivity extends ServiceFragmentActivity implements
    CustomQueryListFragment.CustomQueryListListener, CustomQueryFormFragment.CustomQueryFormListener,
    CustomQueryResultsFragment.CustomQueryResultsListener
{
    /**
     * Tablet layout states. transitionState gives each state its own frame weights, translations
     * and cover alphas. onBackPressed steps back from SUBMITTED_FORM_STATE to START_STATE, from
     * SUBMITTED_HTML_FORM_STATE to START_STATE_HTML_SELECTED, and from START_STATE_HTML_SELECTED
     * to START_STATE_POST_HTML_SELECTED; in the other states it does the normal back action.
     */
    private class CQState
    {
        public static final int START_STATE = 1;
        public static final int START_STATE_HTML_SELECTED = 2;
        public static final int START_STATE_POST_HTML_SELECTED = 3;
        public static final int SUBMITTED_FORM_STATE = 4;
        public static final int SUBMITTED_HTML_FORM_STATE = 5;
    }
    
    /**
     * Indexes into the startValues and endValues arrays of transitionState. Those arrays are sized
     * RESULTS_TRANSLATION + 1, so RESULTS_TRANSLATION must stay the highest index for every slot
     * to fit.
     */
    private class AnimationValue
    {
        public static final int LIST_WEIGHT = 0;
        public static final int FORM_WEIGHT = 1;
        public static final int RESULTS_WEIGHT = 2;
        public static final int LIST_ALPHA = 3;
        public static final int FORM_ALPHA = 4;
        public static final int LIST_TRANSLATION = 5;
        public static final int FORM_TRANSLATION = 6;
        public static final int RESULTS_TRANSLATION = 7;
    }
    
    /**
     * Holds one of the CQState constants. It is written to the Bundle under "fragment state" in
     * onSaveInstanceState and read back in onCreate when the activity is recreated.
     */
    private int currentState;
    // flag indicating if a configuration change happened
    private boolean configChanged = false;
    // state of the selected custom query
    private long selectedId = -1;
    /**
     * Stays -1 until a query is selected or restored. Utility.isHTMLCustomQueryType on this value
     * decides whether the title is shown and whether selection enters the native or the HTML start
     * state.
     */
    private long selectedType = -1;
    private String selectedName = null;
    /**
     * selectedKeys and selectedValues are parallel arrays from the native onQuerySubmitted, and
     * getKeywords pairs them by index. Neither is saved to the Bundle, so after recreation they
     * are null until the next submit.
     */
    private long[] selectedKeys = null;
    private String[] selectedValues = null;
    private Date selectedFromDate = null;
    private Date selectedToDate = null;
    /**
     * HTML query results that the results fragment pulls through getHTMLCustomQueryDocResponse;
     * null until an HTML query is submitted on this instance.
     */
    private OnBaseDocument[] selectedDocs;
    /**
     * Set by each tablet branch of onQuerySubmitted just before resultsFragment.refresh(), so the
     * fragment can ask isHTMLCustomQuery which kind of results to show.
     */
    private boolean _isHTMLCustomQueryResults = false;
    /**
     * End alpha for the cover views drawn over the list and form frames: 0.5 dims the frame
     * underneath, and 0.0 makes the cover invisible.
     */
    private final float ALPHA_SHADED = 0.5f;
    private final float ALPHA_TRANSPARENT = 0.0f;
    
    /**
     *  @see ServiceFragmentActivity#onCreate(Bundle)
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        // Fragments found before setContentView can only be ones the fragment manager restored
        // from a previous instance, so finding any of them marks a recreation rather than a fresh
        // start.
        super.onCreate(savedInstanceState);
        
        // detect configuration change
        final CustomQueryListFragment fragmentList = (CustomQueryListFragment)getSupportFragmentManager().findFragmentById(
                    R.id.fragment_customquerylist);
        final CustomQueryFormFragment fragmentForm = (CustomQueryFormFragment)getSupportFragmentManager().findFragmentById(
                    R.id.fragment_customqueryformmain);
        final CustomQueryResultsFragment fragmentResults = (CustomQueryResultsFragment)getSupportFragmentManager().findFragmentById(
                    R.id.fragment_customqueryresultsmain);
        if (fragmentList != null || fragmentForm != null || fragmentResults != null)
        {
            // non-null fragment reference determine if a configuration change
            // occurred
            this.configChanged = true;
            // Reads the values written by onSaveInstanceState. A missing state key falls back to
            // START_STATE, and missing id or type keys give 0 from getLong.
            currentState = savedInstanceState.getInt("fragment state", CQState.START_STATE);
            selectedName = savedInstanceState.getString("selectedName");
            selectedId = savedInstanceState.getLong("selectedId");
            selectedType = savedInstanceState.getLong("selectedType");
        }
        else
        {
            // Fresh launch: no restored fragments, so start in the initial state and let the first
            // refresh reach the fragments.
            this.configChanged = false;
            currentState = CQState.START_STATE;
        }
   
        // Inflating the layout may create the fragments, which is why they are looked up again
        // below instead of reusing the earlier references.
        setContentView(R.layout.activity_customquerylist);
        setTitle(this.getTitle());
        
        // The home button in the custom action bar returns to LaunchActivity through
        // Utility.goHome.
        ImageButton buttonhome = (ImageButton) this.findViewById(R.id.actionbarbutton_home);
        
        //set click listener to go to home/LaunchActivity
        buttonhome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utility.goHome(getPackageName(), 
                               LaunchActivity.class.getName(), 
                               CustomQueryMainActivity.this);
            }
        });
        
        // Second lookup after inflation. Here a null form fragment means the handset layout, not a
        // fresh start.
        final CustomQueryListFragment listFragment = (CustomQueryListFragment)getSupportFragmentManager()
            .findFragmentById(R.id.fragment_customquerylist);
        final CustomQueryFormFragment formFragment = (CustomQueryFormFragment)getSupportFragmentManager()
            .findFragmentById(R.id.fragment_customqueryformmain);
        final CustomQueryResultsFragment resultsFragment = (CustomQueryResultsFragment)getSupportFragmentManager()
            .findFragmentById(R.id.fragment_customqueryresultsmain);
        
        if (listFragment != null)
        {
            // Retained fragments keep their instance across a configuration change, which makes
            // the pre-inflation lookup in the next onCreate find them.
            listFragment.setRetainInstance(true);
        }
        
        if (formFragment != null)
        {
            formFragment.setRetainInstance(true);
        }
        
        if (resultsFragment != null)
        {
            resultsFragment.setRetainInstance(true);
        }
        
        //Get the form/result fragments for the proper layout
        if(formFragment != null && resultsFragment != null)
        {
            ((TextView)this.findViewById(R.id.querytitle)).setText(selectedName);
            // Having both the form and results fragments means the tablet layout. The title shows
            // the restored selectedName, which is null on a fresh start. Frame positioning is
            // deferred to setLayoutListener because it needs measured widths.
            this.findViewById(R.id.actionbarbutton_clearall).setVisibility(View.VISIBLE);
            this.findViewById(R.id.actionbarbutton_search).setVisibility(View.VISIBLE);
            setLayoutListener();
        }
    }
        
	/**
	 * Sets a listener for the ListFragment so that its main layout will be
	 * measured before initializing the sliding animation.
	 */
	private void setLayoutListener()
	{
		// Only called from the tablet branch of onCreate, where the list fragment and its view are
		// expected to exist.
		CustomQueryListFragment listFragment = 
		    (CustomQueryListFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_customquerylist);
		// transitionState builds translations from the list frame's measured width, which is 0
		// before the first layout pass, so the restored state is applied only once layout has
		// happened.
		listFragment.getView().addOnLayoutChangeListener(new View.OnLayoutChangeListener()
		{
		    @Override
		    public void onLayoutChange(final View v, final int left, final int top, final int right,
		            final int bottom, final int oldLeft, final int oldTop, final int oldRight,
		            final int oldBottom)
		    {
		        // remove listener so it can only be called once
		        v.removeOnLayoutChangeListener(this);
		        
		        // Restores title visibility from the restored selectedType, matching what
		        // onCustomQuerySelected does on a live selection.
		        if( Utility.isHTMLCustomQueryType(selectedType))
		        	findViewById(R.id.querytitle).setVisibility(View.GONE);
		        else
		        	findViewById(R.id.querytitle).setVisibility(View.VISIBLE);

				// Applied without animation so a restored state snaps straight into place after
				// rotation.
				transitionState(currentState, false);
			}
		});
	}
        
    /**
     *  @see ServiceFragmentActivity#refresh()
     */
    @Override
    protected void refresh()
    {
        // The first refresh after a recreation is skipped and the flag is cleared, so only later
        // refresh calls reach the fragments.
        if (!configChanged)
        {
            final CustomQueryListFragment listFragment = (CustomQueryListFragment)getSupportFragmentManager()
                .findFragmentById(R.id.fragment_customquerylist);
            final CustomQueryFormFragment formFragment = (CustomQueryFormFragment)getSupportFragmentManager()
                .findFragmentById(R.id.fragment_customqueryformmain);
            
            //update user visible data
            if(listFragment != null) listFragment.refresh();
            // The results fragment is not refreshed here; it is refreshed only when a query is
            // submitted.
            if(formFragment != null) formFragment.refresh();
            
        }
        else
        {
            configChanged = false;
        }
    }

    /**
     * Responsible for showing the form of the selected custom query, either
     * in the form fragment or by starting a CustomQueryFormActivity.
     * 
     * @see CustomQueryListFragment
     */
    @Override
    public void onCustomQuerySelected(final OnBaseCustomQuery selectedCQ)
    {
        // Stored before branching so the getters return the new selection to the form fragment and
        // onSaveInstanceState can persist it.
        this.selectedId = selectedCQ.getId();
        this.selectedName = selectedCQ.getName();
        this.selectedType = selectedCQ.getType();
        final CustomQueryFormFragment fragment = (CustomQueryFormFragment)getSupportFragmentManager().
            findFragmentById(R.id.fragment_customqueryformmain);
        
        // No form fragment in this layout means the handset flow. The form activity gets the id,
        // name and type as extras instead of reading these fields.
        if (fragment == null)
        {
            // user is only viewing as Handset, so use separate Activity
            Intent intent = new Intent();
            intent.setClassName(this.getPackageName(), CustomQueryFormActivity.class.getName());
            intent.putExtra("com.dalmetec.android.CQID", selectedCQ.getId());
            intent.putExtra("com.dalmetec.android.NAME", selectedCQ.getName());
            intent.putExtra("com.dalmetec.android.CQTYPE", selectedCQ.getType());
            startActivity(intent);
        }
        else
        {
        	TextView title = (TextView)findViewById(R.id.querytitle);
            // Native queries show the title and use START_STATE. HTML queries hide the title and
            // use START_STATE_HTML_SELECTED, which shades the list and slides the form.
            if( !Utility.isHTMLCustomQueryType(selectedType) )
            {
            	//Native CQ's
            	title.setText(selectedCQ.getName());
            	title.setVisibility(View.VISIBLE);
            	currentState = CQState.START_STATE;
            }
            else
            {
            	//HTML CQ's
            	title.setText("");
            	title.setVisibility(View.GONE);
            	currentState = CQState.START_STATE_HTML_SELECTED;
            }
        	
            // The transition is animated first, then the form is refreshed so it reloads from the
            // new id and type through the getters.
            transitionState(currentState, true);
            
            fragment.refresh();
        }
    }

    @Override
    public void onRequestCanceled()
    {
        // The form fragment's cancel callback closes this whole activity.
        this.finish();
    }
    
    /**
     * Responsible for showing the results of a submitted query.
     * 
     * @param cqId
     *            - Id of the OnBaseCustomQuery that has been selected.
     * @param cqName
     *            - Name of the OnBaseCustomQuery.
     * @param keywordRecords
     *            - Keywords selected for search.
     * @param keywordValues
     *            - KeywordValues selected for search.
     * @param fromDate
     *            - From date selected for search.
     * @param toDate
     *            - To date selected for search.
     */
    @Override
    public void onQuerySubmitted(final long cqId, final String cqName, final long[] keywordRecords,
            final String[] keywordValues, final Date fromDate, final Date toDate)
    {
        // save query input
        this.selectedId = cqId;
        // The inputs are stored before validation, so a rejected range still replaces the previous
        // values that the getters return.
        this.selectedName = cqName;
       
    	//save fragment state
        this.selectedKeys = keywordRecords;
        this.selectedValues = keywordValues;
        this.selectedFromDate = fromDate;
        this.selectedToDate = toDate;
        
        //Check the date range, don't start search if not valid
        if (selectedFromDate!=null && selectedToDate!=null)
        {
        	// Both dates must be set for the check. For example, from = 10 March and to = 1 March
        	// gives compareTo > 0, so a toast is shown and nothing is launched. A null date on
        	// either side skips the check.
        	int compareDate = selectedFromDate.compareTo(selectedToDate);
    		if ( compareDate >0) //A > B
    		{
    			Toast.makeText(this, this.getString(R.string.str_mob_invaliddaterange), Toast.LENGTH_LONG).show();
    			return;
    		}
    	}
        
        final CustomQueryFormFragment fragment = (CustomQueryFormFragment)getSupportFragmentManager().findFragmentById(
            R.id.fragment_customqueryformmain);
        
        // Handset: the results activity receives every input through
        // CustomQueryResultsActivity.queryIntent.
        if (fragment == null)
        {
            // user is only viewing as Handset, so use separate Activity
            this.startActivity(CustomQueryResultsActivity.queryIntent(this, cqId, cqName, keywordRecords, keywordValues,
                    fromDate, toDate));
        }
        else
        {
            // user is viewing as Tablet, so get the Fragment for updating
            final CustomQueryResultsFragment resultsFragment = (CustomQueryResultsFragment)getSupportFragmentManager()
                .findFragmentById(R.id.fragment_customqueryresultsmain);
            
            if (resultsFragment != null)
            {
                // The flag must be false before refresh so the results fragment treats this as a
                // native query and reads keywords and dates through getKeywords, getFromDate and
                // getToDate.
                _isHTMLCustomQueryResults = false;
                resultsFragment.refresh();
            }
            // Tablet: the state switches to SUBMITTED_FORM_STATE even if the results fragment was
            // not found, and the frames slide left.
            currentState = CQState.SUBMITTED_FORM_STATE;
            
            //Animate so the form/TitledLayout is less visible and the results/TitledLayout is fully visible
            transitionState(currentState, true);
        }
    }
    
    /**
     * Responsible for setting up the HTML Form results.
     * 
     * @param cqId
     *            - Id of the OnBaseCustomQuery that has been selected.
     * @param cqName
     *            - Name of the OnBaseCustomQuery.
     * @param docs
     *            - OnBaseDocument results of the HTML CQ
     */
    @Override
    public void onQuerySubmitted(final long cqId, final String cqName, final OnBaseDocument[] docs)
    {
        // The body touches views, fragments and activity fields, so it is run through
        // runOnUiThread, which executes at once on the UI thread or posts otherwise.
        runOnUiThread(new Runnable()
        {
			@Override
			public void run() {
				// save query input
				selectedId = cqId;
				selectedName = cqName;
				// Stored before the fragments are touched so getHTMLCustomQueryDocResponse already
				// returns these documents when the results fragment refreshes.
				selectedDocs = docs;
				
				final CustomQueryFormFragment fragment = (CustomQueryFormFragment) getSupportFragmentManager()
						.findFragmentById(R.id.fragment_customqueryformmain);
				
				// Handset: the documents travel to the results activity through
				// CustomQueryResultsActivity.documentsIntent.
				if (fragment == null) {
					// user is only viewing as Handset, so use separate Activity
					startActivity(CustomQueryResultsActivity.documentsIntent(CustomQueryMainActivity.this, cqId, cqName, docs));
				} else {
					// user is viewing as Tablet, so get the Fragment for updating
					final CustomQueryResultsFragment resultsFragment = (CustomQueryResultsFragment) getSupportFragmentManager()
							.findFragmentById(R.id.fragment_customqueryresultsmain);
					
					if (resultsFragment != null) {
						// True before refresh so the results fragment reads the documents rather
						// than keywords and dates.
						_isHTMLCustomQueryResults = true;
						resultsFragment.refresh();
					}
					currentState = CQState.SUBMITTED_HTML_FORM_STATE;
					
					// Animate so the form/TitledLayout is less visible and the
					// results/TitledLayout is fully visible
					transitionState(currentState, true);
					
					// Tell form to reload the webview and go back
					// to its original state
					fragment.reloadHTMLFormFromCache();
				}
			}
        });
    }
      
    /**
     * Responsible for getting the CQID.
     * 
     * @return - Id of the OnBaseCQ that has been selected
     */
	@Override
	public long getCustomQueryId()
	{
		return this.selectedId;
	}
	
    /**
     * Responsible for getting the CQType.
     * 
     * @return - Type of the OnBaseCQ that has been selected
     */
	@Override
	public long getCustomQueryType()
	{
		// Returns -1 before any selection, and 0 if a restored Bundle lacked the type key.
		return this.selectedType;
	}
	
	/**
     * Responsible for getting the CQName.
     * 
     * @return - Name of the OnBaseCQ that has been selected
     */
	@Override
	public String getCustomQueryName()
	{
		return this.selectedName;
	}

	/**
	 * Responsible for setting up the buttons for a CustomQuery Form on tablets.
	 */
    @Override
    public void setupFormButtons()
    {
        // apply query to the result list
    	ImageButton buttonSearch = (ImageButton)this.findViewById(R.id.actionbarbutton_search);
        // The search button is made visible and wired here for native forms; setupFormButtonsHTML
        // hides it again for HTML forms.
        buttonSearch.setVisibility(View.VISIBLE);
        buttonSearch.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                // The tablet check guarantees the form fragment exists before launchQuery is
                // called on it. On a handset layout the click does nothing.
                if (isTabletLayout())
                {
                    CustomQueryFormFragment fragment = (CustomQueryFormFragment)getSupportFragmentManager().findFragmentById(
                        R.id.fragment_customqueryformmain);
                    fragment.launchQuery();
                }
            }
        });
        
        buttonSearch.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				// A long press shows the string as a tooltip, and its return value tells the
				// framework whether the long press was consumed.
				return Utility.showTooltip(getString(R.string.str_mob_search),
						CustomQueryMainActivity.this,0);
			}
		}); 

        // un-apply query to the result list
        ImageButton buttonClear = (ImageButton)this.findViewById(R.id.actionbarbutton_clearall);
        buttonClear.setVisibility(View.VISIBLE);
        buttonClear.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                if (isTabletLayout())
                {
                    CustomQueryFormFragment fragment = (CustomQueryFormFragment)getSupportFragmentManager().findFragmentById(
                        R.id.fragment_customqueryformmain);
                    // The clear button calls setManagerQuery on the form fragment, under the same
                    // tablet guard as search.
                    fragment.setManagerQuery();
                }
            }
        });
        
        buttonClear.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				return Utility.showTooltip(getString(R.string.str_mob_clearall),
						CustomQueryMainActivity.this,1);
			}
		}); 
    }
    
    /**
     * Responsible for setting up the buttons for a CustomQuery HTML Form on tablets.
     */
	@Override
	public void setupFormButtonsHTML()
	{
		// hide button for html forms
    	this.findViewById(R.id.actionbarbutton_search).setVisibility(View.GONE);
    	// hide button for html forms
        this.findViewById(R.id.actionbarbutton_clearall).setVisibility(View.GONE);   	
	}

	@Override
	public OnBaseDocument[] getHTMLCustomQueryDocResponse() 
	{
		// Null until an HTML query is submitted on this instance, because the documents are not
		// saved across recreation.
		return this.selectedDocs;
	}
	
    @Override
    public void onItemSelected(final OnBaseDocument selected)
    {
        // Opens DocInfoSwipeActivity for the chosen document, passing its id and name, with
        // request code 0.
        final Intent intent = new Intent();
        intent.setClassName(this.getPackageName(), DocInfoSwipeActivity.class.getName());
        intent.putExtra("com.dalmetec.android.DOCID", selected.getId());
        intent.putExtra("com.dalmetec.android.NAME", selected.getName());
        this.startActivityForResult(intent, 0);
    }    

	/**
	 * This method is responsible for supplying the CQ results fragment with the
	 * keyword name/value pairs that the user entered on the CQ form fragment.
	 * 
	 * @return - map containing keyword name/value pairs.
	 */
	@Override
    public Map<Long, String> getKeywords()
    {
        Map<Long, String> keywordRecsAndValues;
        // Pairs keys and values by index. For example, keys {10, 20} and values {"a", "b"} give
        // {10="a", 20="b"}. A repeated key keeps the later value. selectedValues must be at least
        // as long as selectedKeys. With null keys an empty map is returned, never null.
        if( null != this.selectedKeys )
        {
            keywordRecsAndValues= new HashMap<Long, String>(this.selectedKeys.length);
            for(int i = 0; i < selectedKeys.length ; i++)
            {
            	keywordRecsAndValues.put(this.selectedKeys[i], this.selectedValues[i]);
            }
        }
        else
        {
            keywordRecsAndValues = new HashMap<Long, String>(0);
        }
        return keywordRecsAndValues;
    }
    
    /**
     * This method responsible for supplying the CQ results fragment with the
     * From date as selected by the user on the form fragment.
     * 
     * @return - the from date.
     */
	@Override
	public Date getFromDate() {
		// May be null, because onQuerySubmitted accepts null dates and then skips the range check.
		return this.selectedFromDate;
	}
	
    /**
     * This method responsible for supplying the CQ results fragment with the
     * To date as selected by the user on the form fragment.
     * 
     * @return - the to date.
     */
    @Override
    public Date getToDate() {
    	return this.selectedToDate;
    }
    
    @Override
	public boolean isHTMLCustomQuery()
	{
		// Reports the kind of the last submission made in the tablet layout; it starts false.
		return _isHTMLCustomQueryResults;
	}
	
    /**
     * Determines if the device is in a tablet configuration or a
     * handset configuration.
     * 
     * @return - boolean indicating if a fragment is in the current layout.
     */
    @Override
    public boolean isTabletLayout()
    {
        // The same test the callbacks use for choosing between the handset and tablet paths:
        // whether the form fragment exists in this layout.
        return null != getSupportFragmentManager().findFragmentById(R.id.fragment_customqueryformmain);
    }

	@Override
	public void onBackPressed()
	{
		// The list frame exists only in the tablet layout. There, back first steps through the
		// pane states, and only START_STATE, START_STATE_POST_HTML_SELECTED and unknown states
		// leave the activity.
		LinearLayout fragmentListFrame = (LinearLayout)findViewById(R.id.fragment_customquerylistframe);
		if(fragmentListFrame!=null)
		{
			switch (currentState)
			{
				case CQState.START_STATE:
					super.onBackPressed();
					break;
				// From the HTML-selected state, back moves to the post-selection state instead of
				// leaving. A second back then leaves.
				case CQState.START_STATE_HTML_SELECTED:
					currentState = CQState.START_STATE_POST_HTML_SELECTED;
					transitionState(currentState,true);
					break;
				case CQState.START_STATE_POST_HTML_SELECTED:
					super.onBackPressed();
					break;
				case CQState.SUBMITTED_HTML_FORM_STATE:
					currentState = CQState.START_STATE_HTML_SELECTED;
					transitionState(currentState,true);
					break;
				case CQState.SUBMITTED_FORM_STATE:
					currentState = CQState.START_STATE;
					transitionState(currentState,true);
					break;
				default:
					super.onBackPressed();
					break;
			}
		}
		else
			super.onBackPressed();
	}
	
	@Override 
    protected void onSaveInstanceState(final Bundle savedInstanceState)
    {
    	// Only the state, name, id and type are saved. Keywords, dates and documents are lost on
    	// recreation.
    	super.onSaveInstanceState(savedInstanceState);      	
        savedInstanceState.putInt("fragment state", currentState);
        savedInstanceState.putString("selectedName", selectedName);
        savedInstanceState.putLong("selectedId", selectedId);
        savedInstanceState.putLong("selectedType", getCustomQueryType());
    }
   
	/**
	 * Moves the list, form and results frames to the layout of the given
	 * state, optionally animated, and sets the touch listeners of the covers.
	 */
	private void transitionState(int mode, boolean withAnimation)
	{		
		// transitionState returns without doing anything unless all five views exist, so calls
		// from the handset layout are harmless.
		final LinearLayout fragmentListFrame = (LinearLayout)findViewById(R.id.fragment_customquerylistframe);
		final LinearLayout fragmentFormFrame = (LinearLayout)findViewById(R.id.fragment_customqueryformframe);
		final LinearLayout fragmentResultsFrame = (LinearLayout)findViewById(R.id.fragment_customqueryresultsframe);
		
		final View listCover = findViewById(R.id.fragment_customquerylist_cover);
		final View formCover = findViewById(R.id.fragment_customqueryform_cover);
		
		if(fragmentListFrame != null && fragmentFormFrame != null && fragmentResultsFrame != null
				&& listCover != null && formCover != null)
		{
			//Layouts to animate
			final LinearLayout.LayoutParams listLayoutParams = (LinearLayout.LayoutParams)fragmentListFrame.getLayoutParams();
			final LinearLayout.LayoutParams formLayoutParams = (LinearLayout.LayoutParams)fragmentFormFrame.getLayoutParams();
			final LinearLayout.LayoutParams resultsLayoutParams = (LinearLayout.LayoutParams)fragmentResultsFrame.getLayoutParams();
	
			// Initial values					
			final float[] startValues = new float[AnimationValue.RESULTS_TRANSLATION + 1];
			// Relative end values to animate
			final float[] endValues = new float[AnimationValue.RESULTS_TRANSLATION + 1];										
			
			// Start values are read from the views' current properties, so an animation begun
			// mid-way through another begins from where the frames actually are.
			startValues[AnimationValue.LIST_WEIGHT] = listLayoutParams.weight;
			startValues[AnimationValue.FORM_WEIGHT] = formLayoutParams.weight;
			startValues[AnimationValue.RESULTS_WEIGHT] = resultsLayoutParams.weight;
			startValues[AnimationValue.LIST_ALPHA] = listCover.getAlpha();
			startValues[AnimationValue.FORM_ALPHA] = formCover.getAlpha();
			startValues[AnimationValue.LIST_TRANSLATION] = fragmentListFrame.getTranslationX();
			startValues[AnimationValue.FORM_TRANSLATION] = fragmentFormFrame.getTranslationX();
			startValues[AnimationValue.RESULTS_TRANSLATION] = fragmentResultsFrame.getTranslationX();
			
			// The list and results weights are the same in every state; only the form weight
			// changes between states.
			endValues[AnimationValue.LIST_WEIGHT] = getResources().getInteger(R.integer.fragment_customqueries_list_weight);
			endValues[AnimationValue.RESULTS_WEIGHT] = getResources().getInteger(R.integer.fragment_customqueries_results_weight);
			
			
			// Each state sets the end values and decides which cover, if any, reacts to touch. A
			// cover with a listener acts as a tap target that moves to another state.
			switch(mode)
			{
				case CQState.START_STATE:
					endValues[AnimationValue.FORM_WEIGHT] = getResources().getInteger(R.integer.fragment_customqueries_unsubmittedform_weight);
					endValues[AnimationValue.LIST_ALPHA] = ALPHA_TRANSPARENT;
					endValues[AnimationValue.FORM_ALPHA] = ALPHA_TRANSPARENT;
					endValues[AnimationValue.LIST_TRANSLATION] = getResources().getInteger(R.integer.fragment_customqueries_no_translation);
					endValues[AnimationValue.FORM_TRANSLATION] = getResources().getInteger(R.integer.fragment_customqueries_no_translation);
					endValues[AnimationValue.RESULTS_TRANSLATION] = getResources().getInteger(R.integer.fragment_customqueries_no_translation);
					listCover.setOnTouchListener(null);
					formCover.setOnTouchListener(null);
					break;
				case CQState.SUBMITTED_FORM_STATE:
					endValues[AnimationValue.FORM_WEIGHT] = getResources().getInteger(R.integer.fragment_customqueries_submittedform_weight);
					endValues[AnimationValue.LIST_ALPHA] = ALPHA_TRANSPARENT;
					endValues[AnimationValue.FORM_ALPHA] = ALPHA_TRANSPARENT;
					// Every frame slides left by the list width. With a 300 px list frame, each
					// translation ends at -300, moving the list off screen and bringing results
					// into view.
					endValues[AnimationValue.LIST_TRANSLATION] = -fragmentListFrame.getMeasuredWidth();
					endValues[AnimationValue.FORM_TRANSLATION] = -fragmentListFrame.getMeasuredWidth();
					endValues[AnimationValue.RESULTS_TRANSLATION] = -fragmentListFrame.getMeasuredWidth();
					formCover.setOnTouchListener(null);
					listCover.setOnTouchListener(null);			
					break;
				case CQState.START_STATE_HTML_SELECTED:
					endValues[AnimationValue.FORM_WEIGHT] = getResources().getInteger(R.integer.fragment_customqueries_htmlform_weight);
					endValues[AnimationValue.LIST_ALPHA] = ALPHA_SHADED;
					endValues[AnimationValue.FORM_ALPHA] = ALPHA_TRANSPARENT;
					endValues[AnimationValue.LIST_TRANSLATION] = getResources().getInteger(R.integer.fragment_customqueries_no_translation);
					// The form slides left by half the list width, for example -150 for a 300 px
					// list. The list is shaded, and touching its cover moves to
					// START_STATE_POST_HTML_SELECTED.
					endValues[AnimationValue.FORM_TRANSLATION] = fragmentListFrame.getMeasuredWidth() / -2.0f;
					endValues[AnimationValue.RESULTS_TRANSLATION] = getResources().getInteger(R.integer.fragment_customqueries_no_translation);
					formCover.setOnTouchListener(null);
					listCover.setOnTouchListener(new View.OnTouchListener()
					{
						@Override
						public boolean onTouch(View v, MotionEvent event)
						{
							// The listener removes itself first, so the later events of the same
							// gesture cannot start a second transition before the new state
							// installs its own listeners.
							v.setOnTouchListener(null);
							currentState = CQState.START_STATE_POST_HTML_SELECTED;
							transitionState(currentState,true);
							return true;
						}
					});	
					break;
				case CQState.START_STATE_POST_HTML_SELECTED:
					endValues[AnimationValue.FORM_WEIGHT] = getResources().getInteger(R.integer.fragment_customqueries_htmlform_weight);
					endValues[AnimationValue.LIST_ALPHA] = ALPHA_TRANSPARENT;
					// The list becomes clear and the form is shaded. Touching the form cover moves
					// back to START_STATE_HTML_SELECTED.
					endValues[AnimationValue.FORM_ALPHA] = ALPHA_SHADED;
					endValues[AnimationValue.LIST_TRANSLATION] = getResources().getInteger(R.integer.fragment_customqueries_no_translation);
					endValues[AnimationValue.FORM_TRANSLATION] = getResources().getInteger(R.integer.fragment_customqueries_no_translation);
					endValues[AnimationValue.RESULTS_TRANSLATION] = getResources().getInteger(R.integer.fragment_customqueries_no_translation);
					listCover.setOnTouchListener(null);
					formCover.setOnTouchListener(new View.OnTouchListener()
					{
						@Override
						public boolean onTouch(View v, MotionEvent event)
						{
							v.setOnTouchListener(null);
							currentState = CQState.START_STATE_HTML_SELECTED;
							transitionState(currentState,true);
							return true;
						}
					});	
					break;
				case CQState.SUBMITTED_HTML_FORM_STATE:
					endValues[AnimationValue.FORM_WEIGHT] = getResources().getInteger(R.integer.fragment_customqueries_htmlform_weight);
					endValues[AnimationValue.LIST_ALPHA] = ALPHA_SHADED;
					endValues[AnimationValue.FORM_ALPHA] = ALPHA_SHADED;
					// Everything slides left by twice the list width, for example -600 for a 300
					// px list, and both covers are shaded. Touching the form cover returns to
					// START_STATE_HTML_SELECTED.
					endValues[AnimationValue.LIST_TRANSLATION] = -fragmentListFrame.getMeasuredWidth()*2;
					endValues[AnimationValue.FORM_TRANSLATION] = -fragmentListFrame.getMeasuredWidth()*2;
					endValues[AnimationValue.RESULTS_TRANSLATION] = -fragmentListFrame.getMeasuredWidth()*2;
					listCover.setOnTouchListener(null);
					formCover.setOnTouchListener(new View.OnTouchListener()
					{
						@Override
						public boolean onTouch(View v, MotionEvent event)
						{
							v.setOnTouchListener(null);
							currentState = CQState.START_STATE_HTML_SELECTED;
							transitionState(currentState,true);
							return true;
						}
					});	
					break;
				default:
					// For an unknown state, both covers are shaded and the existing touch
					// listeners are left as they were.
					endValues[AnimationValue.FORM_WEIGHT] = getResources().getInteger(R.integer.fragment_customqueries_unsubmittedform_weight);
					endValues[AnimationValue.LIST_ALPHA] = ALPHA_SHADED;
					endValues[AnimationValue.FORM_ALPHA] = ALPHA_SHADED;
					endValues[AnimationValue.LIST_TRANSLATION] = getResources().getInteger(R.integer.fragment_customqueries_no_translation);
					endValues[AnimationValue.FORM_TRANSLATION] = getResources().getInteger(R.integer.fragment_customqueries_no_translation);
					endValues[AnimationValue.RESULTS_TRANSLATION] = getResources().getInteger(R.integer.fragment_customqueries_no_translation);
					break;			
			}		
				
			if (withAnimation)
			{
				// The animator runs a fraction f from 0 to 1, and each property becomes start +
				// (end - start) * f. For example, a weight going from 2 to 5 is 3.5 at f = 0.5.
				ValueAnimator animation = ValueAnimator.ofFloat(0f, 1f);
				animation.setInterpolator(new AccelerateDecelerateInterpolator());
				
				animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
				{
					@Override
					public void onAnimationUpdate(final ValueAnimator animation)
					{
						listLayoutParams.weight =
								startValues[AnimationValue.LIST_WEIGHT] + (endValues[AnimationValue.LIST_WEIGHT] 
										- startValues[AnimationValue.LIST_WEIGHT]) * (Float)animation.getAnimatedValue();
				
						formLayoutParams.weight =
								startValues[AnimationValue.FORM_WEIGHT] + (endValues[AnimationValue.FORM_WEIGHT] 
										- startValues[AnimationValue.FORM_WEIGHT]) * (Float)animation.getAnimatedValue();
						
						resultsLayoutParams.weight =
								startValues[AnimationValue.RESULTS_WEIGHT] + (endValues[AnimationValue.RESULTS_WEIGHT] 
										- startValues[AnimationValue.RESULTS_WEIGHT]) * (Float)animation.getAnimatedValue();
					
						//Translation animations
						fragmentListFrame.setTranslationX(startValues[AnimationValue.LIST_TRANSLATION] + 
								(endValues[AnimationValue.LIST_TRANSLATION] - startValues[AnimationValue.LIST_TRANSLATION]) 
								* (Float)animation.getAnimatedValue());
						
						fragmentFormFrame.setTranslationX( startValues[AnimationValue.FORM_TRANSLATION]+ 
								(endValues[AnimationValue.FORM_TRANSLATION] - startValues[AnimationValue.FORM_TRANSLATION]) 
								* (Float)animation.getAnimatedValue());
						
						fragmentResultsFrame.setTranslationX(startValues[AnimationValue.RESULTS_TRANSLATION] + 
								(endValues[AnimationValue.RESULTS_TRANSLATION] - startValues[AnimationValue.RESULTS_TRANSLATION]) 
								* (Float)animation.getAnimatedValue());
					
						//Alpha animations
						listCover.setAlpha(startValues[AnimationValue.LIST_ALPHA] 
								+ (endValues[AnimationValue.LIST_ALPHA] - startValues[AnimationValue.LIST_ALPHA]) 
								* (Float)animation.getAnimatedValue());
						formCover.setAlpha(startValues[AnimationValue.FORM_ALPHA] 
								+ (endValues[AnimationValue.FORM_ALPHA] - startValues[AnimationValue.FORM_ALPHA]) 
								* (Float)animation.getAnimatedValue());
						
						// The layout params are assigned back on every frame of the animation
						// because changing the weight field alone does not make the LinearLayout
						// measure again.
						fragmentListFrame.setLayoutParams(listLayoutParams);
						fragmentFormFrame.setLayoutParams(formLayoutParams);		
						fragmentResultsFrame.setLayoutParams(resultsLayoutParams);					
					}
				});
				animation.start();
			}
			else
			{
				// Without animation every property jumps to its end value. This path is used when
				// restoring after layout.
				listLayoutParams.weight = endValues[AnimationValue.LIST_WEIGHT];
				formLayoutParams.weight = endValues[AnimationValue.FORM_WEIGHT];
				resultsLayoutParams.weight = endValues[AnimationValue.RESULTS_WEIGHT];
				fragmentListFrame.setTranslationX(endValues[AnimationValue.LIST_TRANSLATION]);
				fragmentFormFrame.setTranslationX(endValues[AnimationValue.FORM_TRANSLATION]);
				fragmentResultsFrame.setTranslationX(endValues[AnimationValue.RESULTS_TRANSLATION]);
				listCover.setAlpha(endValues[AnimationValue.LIST_ALPHA]);
				formCover.setAlpha(endValues[AnimationValue.FORM_ALPHA]);
				fragmentListFrame.setLayoutParams(listLayoutParams);
				fragmentFormFrame.setLayoutParams(formLayoutParams);		
				fragmentResultsFrame.setLayoutParams(resultsLayoutParams);
			}			
		}			
	}
}
