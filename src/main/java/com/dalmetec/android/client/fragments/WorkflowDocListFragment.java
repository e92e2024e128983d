/*
 * Shows the documents of one workflow queue in a list and lets the user narrow it by filter, sort
 * column, sort order and owner. setQueue clones the chosen queue and resets the filter state.
 * refresh then runs GetFilteredDocumentsRequest or GetDocumentsRequest, chosen by the
 * workflowFiltersSupported preference. The filtered response also rebuilds the sort columns and,
 * on the first load for a queue, chains GetFiltersRequest and GetLoadBalanceMembers. The filter,
 * sort and ownership dialogs only change the shared fields (_filterData, _filterIndex,
 * _sortColumnIndex, _ownershipListType, _ownershipSelectedUser) and then reload; tapping a
 * document goes through a document lock when the queue demands exclusive view and ends in the
 * host's openDocument callback.
 */
package com.dalmetec.android.client.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.dalmetec.android.CustomQueryManager;
import com.dalmetec.android.DisappearingAlertDialog;
import com.dalmetec.android.Request;
import com.dalmetec.android.Utility;
import com.dalmetec.android.client.DocLockManager;
import com.dalmetec.android.client.R;
import com.dalmetec.android.enumerations.QueueQueryListType;
import com.dalmetec.android.services.OnBaseService;
import com.dalmetec.android.types.OnBaseCustomQueryFull;
import com.dalmetec.android.types.OnBaseDocument;
import com.dalmetec.android.types.OnBaseDocumentLock;
import com.dalmetec.android.types.OnBaseFilteredQueueResults;
import com.dalmetec.android.types.OnBaseKeyword;
import com.dalmetec.android.types.OnBaseQueue;
import com.dalmetec.android.types.OnBaseQueueFilterData;
import com.dalmetec.android.types.OnBaseUser;
import com.dalmetec.android.types.OnBaseWFDisplayColumn;
import com.dalmetec.android.types.Tuple;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class WorkflowDocListFragment extends ServiceListFragment
{
    /**
     * Id given to the pseudo-users (All users, Current user, Unassigned items) and to the loading
     * placeholder; GetFilteredDocumentsRequest sends it to the service together with
     * _ownershipListType.
     */
    final private static int UNDEFINED_USER_ID = -1;

    /**
     * Created by the first document response and reused afterwards; while it is null the requests
     * treat the load as the first one, skip the title progress indicator and call setListAdapter.
     */
    private DocumentListAdapter _adp = null;

    /**
     * Hosting activity, set in onAttach; every callback in this fragment goes through it.
     */
    private WorkflowDocListListener _listener;

    /**
     * Clone of the last queue given to setQueue; document responses store their results on it
     * through setDocuments.
     */
    private OnBaseQueue _queue; 

    /**
     * Filter choices as built by GetFiltersRequest: index 0 is the queue's default filter, index 1
     * the no-filter entry with id 0, then the server's filters; null until that request answers.
     */
    private OnBaseCustomQueryFull[] _filters;
    private QueueQueryListType _ownershipListType = QueueQueryListType.CurrentUser;
    /**
     * True until filters have been fetched for the current queue; setQueue sets it again when the
     * queue id changes, so the next filtered response reloads filters and load-balance members.
     */
    private boolean _shouldGetFilters = true;
    /**
     * Taken from hasAdditionalDocs in the filtered response; when true the document list gets an
     * extra show-all row at its end.
     */
    private boolean _displayDocLimitMessage;
    /**
     * Filter id, sort column, sort order, keywords and dates sent with every filtered document
     * request; recreated by setQueue.
     */
    private OnBaseQueueFilterData _filterData;
    /**
     * Index 0 is a synthetic Default column whose ids and type are all -1; the rest are the
     * display columns of the last filtered response.
     */
    private OnBaseWFDisplayColumn[] _sortColumns;  

    private int _sortColumnIndex = 0;
    /**
     * Index into _filters of the filter currently applied.
     */
    private int _filterIndex = 0;
    /**
     * Index of a filter chosen in setFilter whose values still have to be entered;
     * onFilterSubmitted applies it. Reset to 0 when a filter is applied directly.
     */
    private int _displayedFilterIndex = 0;
    /**
     * Items for the ownership dialog; starts as a single loading entry and is filled by
     * GetLoadBalanceMembers.
     */
    private OnBaseUserAdapter _ownershipAdapter;
    /**
     * Owner whose documents are listed; its username is shown in the filter dialog and its id is
     * sent with each filtered request.
     */
    private OnBaseUser _ownershipSelectedUser;

    /**
     * Adapter index of the chosen owner (list position minus the header row); handed to
     * setItemChecked when the ownership dialog opens.
     */
    private int _ownershipSelectedUserIndex = 1;
    /**
     * 16 dp converted to pixels, used as the title margins in the filter and ownership dialogs.
     */
    private int _ownershipMargin;
    
    /**
     * Callbacks the hosting activity must implement; onAttach enforces this.
     */
    public interface WorkflowDocListListener
    {
        void openDocument(long id, long queueId, String name, boolean overridePrimaryDoc, boolean overrideRelatedDoc, OnBaseDocumentLock lock);
        void refreshQueues();
        void onQueueChanged();
        void onFilterListReceived();  
        void onFilteredDocListReceived();
        void onFilterSelected(OnBaseCustomQueryFull queryFull);
    }
    
    /**
     * Fails early with a descriptive ClassCastException when the host does not implement
     * WorkflowDocListListener, since every later callback assumes _listener is set.
     */
    @Override
    public void onAttach(Activity activity) 
    {
        super.onAttach(activity);
        try { _listener = (WorkflowDocListListener) activity; }
        catch(ClassCastException e) { throw new ClassCastException(activity.toString() + " must implement WorkflowDocListListener"); }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_workflowdoclist, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        
        // When a queue was set before the view existed, its name is shown as soon as the view is
        // ready.
        if (_queue != null)
            ((TextView)view.findViewById(R.id.fragment_workflowdoclist_name)).setText(_queue.getName());
        
        // Runs once per fragment instance: the ownership adapter, the default owner and the margin
        // outlive view re-creation, so a later onViewCreated keeps the user's choice.
        if (_ownershipAdapter == null)
        {
            _ownershipAdapter = new OnBaseUserAdapter(new OnBaseUser[] { new OnBaseUser(UNDEFINED_USER_ID, "", getString(R.string.str_mob_loading), false) });

            _ownershipSelectedUser = new OnBaseUser(UNDEFINED_USER_ID,
                                                    "",
                                                    getString(R.string.str_mob_wf_current_user_angle_brackets),
                                                    false);

            // applyDimension multiplies by the display density, e.g. 16 dp at density 2.0 gives 32
            // px; the int cast truncates any fraction.
            _ownershipMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                                               16.0f,
                                                               getResources().getDisplayMetrics());
        }
    }
    
    public void setQueue(OnBaseQueue q)
    {
        // A null queue skips straight to refresh, which reloads the current queue or shows the
        // empty list when there is none.
        if(q != null)
        {
            // Only a switch between two different queue ids resets the owner to Current user and
            // forces filters to be fetched again; the very first queue keeps the field defaults.
            if ((_queue != null) && (_queue.getId() != q.getId()))
            {
                _shouldGetFilters = true;
                _ownershipSelectedUser = 
                    new OnBaseUser(UNDEFINED_USER_ID, 
                                   "", 
                                   getString(R.string.str_mob_wf_current_user_angle_brackets), 
                                   false);
                _ownershipListType = QueueQueryListType.CurrentUser;
                _ownershipSelectedUserIndex = 1;
                
                _listener.onQueueChanged();
            }
            
            // Every non-null queue, same id or not, resets filter index and sort column to 0 and
            // gets fresh filter data carrying the queue's default filter id. If clone throws, the
            // previous _queue and filter state remain and refresh reloads that queue.
            try
            {
                _queue = q.clone();
                _filterIndex = 0;
                _filterData = new OnBaseQueueFilterData();
                _filterData.setFilterId(_queue.getDefaultFilterId());
                _sortColumnIndex = 0;
            }
            catch (CloneNotSupportedException e)
            {
                e.printStackTrace();
            }
        }
        
        refresh();
    }
    
    /**
     * Hides header and list and shows the empty view; getView() must be non-null, so this may run
     * only while the view exists.
     */
    public void showEmptyList()
    {
        getView().setVisibility(View.VISIBLE);
        getView().findViewById(R.id.fragment_workflowdoclist_header).setVisibility(View.GONE);
        getView().findViewById(android.R.id.list).setVisibility(View.GONE);
        getView().findViewById(R.id.fragment_workflowdoclist_empty).setVisibility(View.VISIBLE); 
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        super.onListItemClick(l, v, position, id);
        
        // Positions at or past the document count belong to the show-all row, which opens nothing.
        if (position < _adp.queue.getDocuments().length)
        {
            // queue and doc are captured now, so a refresh that repoints _adp.queue before the
            // lock arrives does not change which document opens.
            final OnBaseQueue queue = _adp.queue;
            final OnBaseDocument doc = (OnBaseDocument)_adp.getItem(position);
            
            DocLockManager.LockCallback callback = new DocLockManager.LockCallback()
            {
                @Override
                public void onDocumentLocked(OnBaseDocumentLock lock)
                {
                    _listener.openDocument(doc.getId(),
                                           queue.getId(),
                                           doc.getName(),
                                           queue.getOverridePrimaryDoc(),
                                           queue.getOverrideRelatedDoc(),
                                           lock);
                }
            };
            
            // Exclusive-view queues need a lock first and the callback runs when DocLockManager
            // reports it; other queues open at once with a null lock.
            if (queue.exclusiveView())
            {
                DocLockManager lockManager = new DocLockManager(getActivity());            
                runRequest(lockManager.getLockDocRequest(doc.getId(), 8L, callback));
            }
            else
            {
                callback.onDocumentLocked(null);
            }
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Any result other than canceled asks the host to reload its queues.
        if(resultCode != Activity.RESULT_CANCELED)
        {   
            Utility.writeVerbose("refreshing...");
            _listener.refreshQueues();
        }
    }
    
    public void setupFilterAndSortButtons()
    {
        ImageButton filterButton = (ImageButton)getActivity().findViewById(R.id.actionbarbutton_filter);
        
        ImageButton sortButton = (ImageButton)getActivity().findViewById(R.id.actionbarbutton_sort);
        
        // Before GetFiltersRequest answers, filters is null and both buttons are hidden; after it
        // the array holds at least the Default and No filter entries, so the filter button
        // appears.
        final OnBaseCustomQueryFull[] filters = getFilters();
        
        
        if(filters != null && filters.length > 0)
        {
            filterButton.setVisibility(View.VISIBLE);
            
            filterButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    FragmentActivity activity = getActivity();
                    
                    final LinearLayout root = new LinearLayout(activity);
                    root.setOrientation(LinearLayout.VERTICAL);
                    
                    final DisappearingAlertDialog filterListDialog = new DisappearingAlertDialog(activity);
                    filterListDialog.setView(root, 0, 0, 0, 0);
                    filterListDialog.setIcon(0);
                    filterListDialog.setCancelable(true);
                    
                    // The ownership section is added only for queues that allow other users'
                    // inboxes; it shows just the current owner and opens the full owner list when
                    // tapped.
                    if (_queue.canGetOthersInbox())
                    {
                        final ListView ownershipLV = new ListView(activity);

                        TextView ownershipTitle = new TextView(activity);
                        ownershipTitle.setText(getString(R.string.str_mob_wf_ownership_section_title));
                        ownershipTitle.setTextSize(24);

                        LinearLayout ownershipHeaderLayout = new LinearLayout(activity);
                        // Adding the title first gives it LinearLayout layout params, which the
                        // margin cast below relies on; a view that has not been added has none.
                        ownershipHeaderLayout.addView(ownershipTitle);
                        ownershipHeaderLayout.setBackgroundColor(getResources().getColor(R.color.groupheader_color));

                        ((ViewGroup.MarginLayoutParams)ownershipTitle.getLayoutParams()).setMargins(_ownershipMargin,
                                                                                                    _ownershipMargin,
                                                                                                    0,
                                                                                                    _ownershipMargin);

                        ownershipLV.addHeaderView(ownershipHeaderLayout);
                        String selectedUserText = _ownershipSelectedUser.getUsername();
                        ownershipLV.setAdapter(new ArrayAdapter<CharSequence>(activity,
                                                                              android.R.layout.simple_list_item_1,
                                                                              new CharSequence[] { selectedUserText }));

                        root.addView(ownershipLV);

                        View ownershipDivider = new View(activity);
                        ownershipDivider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                                       1));

                        ownershipDivider.setBackgroundColor(getResources().getColor(R.color.groupheader_color));
                        root.addView(ownershipDivider);

                        ownershipLV.setOnItemClickListener(new AdapterView.OnItemClickListener()
                        {
                            @Override
                            public void onItemClick(AdapterView<?> parent,
                                                    View view,
                                                    int position,
                                                    long id)
                            {
                                // ArrayAdapter uses positions as ids, so id 0 is its one row
                                // holding the current owner; clicks on the header are ignored.
                                if (id == 0)
                                {
                                    filterListDialog.dismiss();
                                    // The filter dialog closes before the ownership dialog opens
                                    // with a 24 sp title.
                                    showOwnershipDialog(24);
                                }
                            }
                        });
                    }
                    
                    final ListView filtersLV = new ListView(activity);
                    
                    TextView filtersText = new TextView(activity);
                    filtersText.setText(getString(R.string.str_mob_filters));
                    filtersText.setTextSize(24);
                    
                    LinearLayout filtersTextLayout = new LinearLayout(activity);
                    filtersTextLayout.addView(filtersText);
                    filtersTextLayout.setBackgroundColor(getResources().getColor(R.color.groupheader_color));
                    
                    ((ViewGroup.MarginLayoutParams)filtersText.getLayoutParams()).setMargins(_ownershipMargin, _ownershipMargin, 0, _ownershipMargin);
                    
                    filtersLV.addHeaderView(filtersTextLayout);
                    
                    final WorkflowFilterListAdapter adapter = new WorkflowFilterListAdapter(filters);
                    filtersLV.setAdapter(adapter);
                    filtersLV.setCacheColorHint(Color.TRANSPARENT);
                    filtersLV.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                    // Position 0 of this list is the header, so a tap at position 2 maps through
                    // getIndexWithHeader to _filters[1], the No filter entry.
                    if(getFilterIndex() >= 0)
                        filtersLV.setItemChecked(getFilterIndex(), true);

                    root.addView(filtersLV);

                    filtersLV.setOnItemClickListener(new AdapterView.OnItemClickListener()
                    {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View v, int position, long id)
                        {
                            if (position != 0)
                            {
                               setFilter(getIndexWithHeader(position));
                               adapter.notifyDataSetChanged();
                               filterListDialog.cancel();
                            }
                        }
                    });

                    // The soft input mode is set on the shown dialog's window so it resizes when
                    // the keyboard opens.
                    filterListDialog.show();
                    filterListDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); 
                }
            });
            
            // Long press shows the Filter tooltip; the returned flag tells Android whether the
            // long click was consumed.
            filterButton.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(final View v)
                {
                    return Utility.showTooltip(getString(R.string.str_mob_filter),
                                               getActivity(),
                                               1);
                }                
            });
       
            // The sort button is configured only when filters exist; otherwise the else branch
            // hides it along with the filter button.
            setupSortButton();
        }
        else
        {
            filterButton.setVisibility(View.GONE);
            sortButton.setVisibility(View.GONE);
        }
        
    }
    
    private void showOwnershipDialog(float textSize)
    {
        FragmentActivity activity = getActivity();
        
        final ListView ownershipListView = new ListView(activity);

        TextView titleText = new TextView(activity);
        titleText.setText(getString(R.string.str_mob_wf_ownership_section_title));
        titleText.setTextSize(textSize);

        LinearLayout titleTextLayout = new LinearLayout(activity);
        titleTextLayout.addView(titleText);
        titleTextLayout.setBackgroundColor(getResources().getColor(R.color.groupheader_color));

        ((ViewGroup.MarginLayoutParams)titleText.getLayoutParams()).setMargins(_ownershipMargin,
                                                                               _ownershipMargin,
                                                                               0,
                                                                               _ownershipMargin);

        ownershipListView.addHeaderView(titleTextLayout);

        // Shares _ownershipAdapter, so members loaded later by GetLoadBalanceMembers show up here.
        ownershipListView.setAdapter(_ownershipAdapter);

        ownershipListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        ownershipListView.setItemChecked(_ownershipSelectedUserIndex, true);

        final DisappearingAlertDialog ownershipDialog = new DisappearingAlertDialog(activity);
        ownershipDialog.setView(ownershipListView);
        ownershipDialog.setIcon(0);
        ownershipDialog.setCancelable(true);

        ownershipListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                if (position != 0)
                {
                    // Positions count the header as 0, so 1 is All users and 2 is Current user.
                    // Position 3 is Unassigned items only when the queue allows it, matching the
                    // list GetLoadBalanceMembers builds; otherwise it falls through to default as
                    // a real user. Example: without the unassigned entry, position 3 maps to
                    // adapter index 2, the first server member, with list type UserDocuments.
                    switch(position)
                    {
                        case 1:
                            _ownershipListType = QueueQueryListType.AllDocuments;
                            _ownershipSelectedUser =
                                new OnBaseUser(UNDEFINED_USER_ID,
                                               "",
                                               getString(R.string.str_mob_wf_all_users_angle_brackets),
                                               false);
                            break;
                        case 2:
                            _ownershipListType = QueueQueryListType.CurrentUser;
                            _ownershipSelectedUser =
                                    new OnBaseUser(UNDEFINED_USER_ID,
                                                   "",
                                                   getString(R.string.str_mob_wf_current_user_angle_brackets),
                                                   false);
                            break;
                        case 3:
                            if (_queue.canViewUnassignedItems())
                            {
                                _ownershipListType = QueueQueryListType.UnassignedDocuments;
                                _ownershipSelectedUser =
                                        new OnBaseUser(UNDEFINED_USER_ID, 
                                                       "", 
                                                       getString(R.string.str_mob_wf_unassigned_items_angle_brackets), 
                                                       false);
                                
                                break;
                            }
                        default:
                            _ownershipListType = QueueQueryListType.UserDocuments;
                            _ownershipSelectedUser =
                                    (OnBaseUser)_ownershipAdapter.getItem(getIndexWithHeader(position));
                            break;
                    }
                    // Stored as an adapter index; the filtered request then runs directly,
                    // bypassing refresh and its preference check, and the dialog closes.
                    _ownershipSelectedUserIndex = getIndexWithHeader(position);
                    runRequest(new GetFilteredDocumentsRequest());
                    ownershipDialog.dismiss();
                }
            }
        });

        ownershipDialog.show();
        ownershipDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }
    
    public void setupSortButton()
    {
        ImageButton sortButton = (ImageButton)getActivity().findViewById(R.id.actionbarbutton_sort);
        final OnBaseWFDisplayColumn[] sortList = getSortColumns();
       
        // More than one column is needed because index 0 is always the synthetic Default; a
        // response with no display columns leaves only that one and the button hides.
        if(sortList != null && sortList.length > 1)
        {
            sortButton.setVisibility(View.VISIBLE);
            
            sortButton.setOnClickListener(new View.OnClickListener() 
            {     
                @Override
                public void onClick(View v)
                {
                    // Re-read at click time, since a later filtered response replaces
                    // _sortColumns.
                    OnBaseWFDisplayColumn[] sortList = getSortColumns();
                    if(sortList == null)
                        return;
                    
                    // This list has no header, so positions equal indexes into _sortColumns.
                    ListView sortLV = new ListView(getActivity());
                    
                    final WorkflowSortColumnListAdapter adapter = new WorkflowSortColumnListAdapter(sortList);
                    sortLV.setAdapter(adapter);
                    sortLV.setCacheColorHint(Color.TRANSPARENT);
                    sortLV.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                    if(getSortColumnIndex() >= 0)
                        sortLV.setItemChecked(getSortColumnIndex(), true);
                    
                    DisappearingAlertDialog dialog = new DisappearingAlertDialog(getActivity());
                    dialog.setView(sortLV, 0, 0, 0, 0);
                    dialog.setIcon(0);
                    dialog.setTitle(R.string.str_mob_sort);
                    dialog.setCancelable(true);
                    // Done only closes the dialog; each row tap has already applied its change.
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.str_mob_done),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        });

                    sortLV.setOnItemClickListener(new AdapterView.OnItemClickListener()
                        {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
                            {
                                // Tapping the already selected real column flips the order before
                                // setSortColumn re-applies it and reloads; tapping Default or
                                // another column changes only the column and keeps the current
                                // order.
                                if(position != 0 && position == getSortColumnIndex())
                                {
                                    //this is a click on sort order
                                    toggleSortOrder();
                                }
                                
                                setSortColumn(position);
                                adapter.notifyDataSetChanged();
                            }
                        });
                    
                    dialog.show();
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                }
            });
            
            sortButton.setOnLongClickListener(new View.OnLongClickListener()
            {     
                @Override
                public boolean onLongClick(View v)
                {
                    return Utility.showTooltip(getString(R.string.str_mob_sort),
                                               getActivity(),
                                               2);
                }
            });
        }
        else
        {
            sortButton.setVisibility(View.GONE);
        }
    }
    
    public OnBaseCustomQueryFull[] getFilters()
    {
        return _filters;
    }
    
    public int getFilterIndex()
    {
        return _filterIndex;
    }
    
    public void setFilter(int index)
    {
        // Negative indexes clamp to 0, the Default entry. When CustomQueryManager.checkDisplayable
        // accepts the query it is not applied yet: its index waits in _displayedFilterIndex and
        // the host gets onFilterSelected, and onFilterSubmitted later applies it with the entered
        // values.
        final OnBaseCustomQueryFull query = _filters[Math.max(index, 0)];
        
        if(CustomQueryManager.checkDisplayable(query))
        {
            _displayedFilterIndex = Math.max(index, 0);
            _listener.onFilterSelected(query);
        }
        else
        {
            // Otherwise the filter takes effect at once: earlier filter values are cleared and the
            // sort column goes back to Default before the reload.
            _displayedFilterIndex = 0;
            
            _filterIndex = Math.max(index, 0);

            _filterData.setFilterId(query.getId());                
            _filterData.clearFilterData();    
            
            _sortColumnIndex = 0;
            refresh();
        }
    }
    
    public boolean isAscending()
    {
        // Missing filter data counts as ascending.
        return _filterData == null || _filterData.getSortOrder() == OnBaseQueueFilterData.ASCENDING;
    }
    
    /**
     * Flips only the stored order; nothing reloads until setSortColumn or refresh runs.
     */
    public void toggleSortOrder()
    {
        setSortOrder(!isAscending());
    }
    
    public void setSortOrder(boolean isAscending)
    {
        // Needs _filterData, which exists once setQueue has run.
        _filterData.setSortOrder(isAscending ? OnBaseQueueFilterData.ASCENDING : OnBaseQueueFilterData.DESCENDING);
    }
    
    public int getSortColumnIndex()
    {
        return _sortColumnIndex;
    }
    
    public void setSortColumn(int index)
    {
        // Negative indexes clamp to 0, the Default column.
        _sortColumnIndex = Math.max(index, 0);
        
        final OnBaseWFDisplayColumn col = _sortColumns[_sortColumnIndex];
        
        // The keyword type id selects the encoding: 0 gives type -1 with column "0"; a positive id
        // passes the column type on and encodes the column by heading, keyword type id or
        // attribute; a negative id, as on the Default column, or a null entry gives type -1 and no
        // column.
        if(col != null && col.getKeywordTypeId() == 0L)
        {  
            _filterData.setSortColumnType(-1L);
            _filterData.setSortColumn("0");
        }
        else if(col != null && col.getKeywordTypeId() > 0L)
        {   
            // Example: a column of type 1 with keyword type id 42 sends sort column "42"; a column
            // of type 2 sends its heading text.
            _filterData.setSortColumnType(col.getType());
            
            // column type: 0 = attribute, 1 = keyword, 2 = heading
            switch((int)col.getType())
            {
                case 2:
                    _filterData.setSortColumn(col.getHeading());
                break;
                    
                case 1:
                    _filterData.setSortColumn(Long.toString(col.getKeywordTypeId()));
                break;
                   
                case 0:
                    _filterData.setSortColumn(Long.toString(col.getAttribute()));
                break;

                default:
                    _filterData.setSortColumn(null);
                break;
            }
        }
        else
        {
            _filterData.setSortColumnType(-1L);
            _filterData.setSortColumn(null);
        }
        
        refresh();
    }
    
    public void onFilterSubmitted(
            Tuple.Triple<Map<Long, String>, Date, Date> filterData)                                                       
    {
        // Applies the filter parked by setFilter, or Default when none is parked; earlier filter
        // values and the sort column reset as in a direct selection.
        _filterIndex = Math.max(_displayedFilterIndex, 0);
        
        final OnBaseCustomQueryFull query = _filters[_filterIndex];
        _filterData.setFilterId(query.getId());
        _filterData.clearFilterData();
        _sortColumnIndex = 0;
        
        // Each map entry becomes one keyword of id and value, e.g. {12 -> "A"} gives one
        // OnBaseKeyword(12, null, "A"); array order follows the map's iteration order.
        Map<Long, String> dbFields = filterData.first;
        OnBaseKeyword[] keywords = new OnBaseKeyword[dbFields.size()];
        int i = 0;
        for (Map.Entry<Long, String> dbField : dbFields.entrySet())
        {
            keywords[i] = new OnBaseKeyword(dbField.getKey().longValue(), null, dbField.getValue());
            i++;
        }

        _filterData.setKeywords(keywords);
        // The triple's second and third items are the from and to dates.
        _filterData.setFromDate(filterData.second);
        _filterData.setToDate(filterData.third);
        refresh();
    }
    
    public OnBaseWFDisplayColumn[] getSortColumns()
    {
        return _sortColumns;
    }
    
    /**
     * Converts a list position to an adapter index for lists with one header row: position 1
     * becomes 0.
     */
    private int getIndexWithHeader(int index)
    {
        return index - 1;
    }
    
    public void refresh()
    {
        // Needs the view to exist; with no queue the empty list shows instead.
        if (_queue != null)
        {
            ((TextView)getView().findViewById(R.id.fragment_workflowdoclist_name)).setText(_queue.getName());
               
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    
            // The stored workflowFiltersSupported flag, false when absent, picks the filtered
            // request; the plain request loads only documents, so sort columns and filters stay
            // unset.
            if(prefs.getBoolean("workflowFiltersSupported", false))
                runRequest(new GetFilteredDocumentsRequest());
            else
                runRequest(new GetDocumentsRequest());
        }
        else
        {
            showEmptyList();
        }
    }

    @Override
    protected void onServiceConnected()
    {
        // Loads the list once the service is connected.
        refresh();
    }

    @Override
    protected String getEmptyText()
    {
        return getString(R.string.str_mob_no_results);
    }
    
    private final class GetFilteredDocumentsRequest extends Request
    {   
        /**
         * Evaluated when the request is created: false for the very first load, while no adapter
         * exists, and true for later reloads.
         */
        boolean showProgressInTitle = (_adp != null);
        
        @Override
        protected Object run(OnBaseService service)
        {
            // Sends the owner's id, -1 for the pseudo-users, together with the list type.
            return service.getFilteredDocuments(_queue.getId(),
                                                    _filterData,
                                                    _ownershipSelectedUser.getId(),
                                                    _ownershipListType);     
        }
        
        @Override
        protected boolean getShowProgressInTitle()
        {
            return showProgressInTitle;
        }
        
        @Override
        protected boolean getIsCancelable()
        {
            return false;
        }
        
        @Override
        protected void onResponse(Object response)
        {            
            // when getactivity return null  this fragment is not attached to activity 
            if(getActivity() == null)  
                return; 

            // After the detach check the view leaves the empty state and shows header and list.
            setRefreshTextVisibility(false);

            getView().setVisibility(View.VISIBLE);
            getView().findViewById(R.id.fragment_workflowdoclist_header).setVisibility(View.VISIBLE);
            getView().findViewById(android.R.id.list).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.fragment_workflowdoclist_empty).setVisibility(View.GONE); 
            ((TextView)getView().findViewById(R.id.fragment_workflowdoclist_name)).setText(_queue.getName());
            
            // A null result skips this block, and the adapter step below then shows the queue's
            // previous documents.
            final OnBaseFilteredQueueResults queueResults = (OnBaseFilteredQueueResults)response;
            
            if ( queueResults != null )
            {
                _queue.setDocuments(queueResults.getDocuments());
                
                _displayDocLimitMessage = queueResults.hasAdditionalDocs();
                
                final OnBaseWFDisplayColumn[] sortItems = 
                    queueResults.getDisplayColumns();
                
                final int size = 
                    sortItems != null ? sortItems.length : 0;
               
                // The sort array is one longer than the server's columns so Default sits at 0;
                // with 3 server columns it has 4 entries and they land at 1 to 3.
                _sortColumns = new OnBaseWFDisplayColumn[size + 1];
                    
                final OnBaseWFDisplayColumn defaultCol = new OnBaseWFDisplayColumn();
                defaultCol.setHeading(getString(R.string.str_mob_default));
                defaultCol.setAttribute(-1L);
                defaultCol.setKeywordTypeId(-1L);
                defaultCol.setType(-1L);
                
                _sortColumns[0] = defaultCol;
                
                if (sortItems != null)
                {
                    System.arraycopy(sortItems, 0, _sortColumns, 1, size);
                }
                
                // Called after the documents and _sortColumns are stored.
                _listener.onFilteredDocListReceived(); 
            }

           // The first response installs the adapter; later ones repoint it at _queue, redraw,
           // update the empty view and scroll back to the top.
           if (_adp == null)
            {
                _adp = new DocumentListAdapter(_queue);
                setListAdapter(_adp);
            }
            else
            {
                _adp.queue = _queue;
                _adp.notifyDataSetChanged();
                setEmptyVisibility(_adp.isEmpty());
                getListView().setSelectionAfterHeaderView();
            }
           
           // Only the first response after a queue change fetches filters and, when the queue
           // allows other inboxes, the load-balance members; GetFiltersRequest clears the flag.
           if (_shouldGetFilters)
           {
               runRequest(new GetFiltersRequest());
               
               if (_queue.canGetOthersInbox())
               {   
                   runRequest(new GetLoadBalanceMembers(_queue.getId()));
               }
           }
        }
        
        @Override
        protected void onNullResponse()
        {
            // A null response shows the refresh prompt and leaves the list as it was.
            setRefreshTextVisibility(true);
        }

        @Override
        protected void onCancel()
        {
        }
    }
    
    private final class GetDocumentsRequest extends Request
    {   
        boolean showProgressInTitle = (_adp != null);
        
        @Override
        protected Object run(OnBaseService service)
        {
            // Plain load of the queue's documents, with no filter, owner or sort.
            return service.getDocuments(_queue.getId());     
        }
        
        @Override
        protected boolean getShowProgressInTitle()
        {
            return showProgressInTitle;
        }
        
        @Override
        protected boolean getIsCancelable()
        {
            return false;
        }
        
        @Override
        protected void onResponse(Object response)
        {      
            // when getactivity return null  this fragment is not attached to activity 
            if(getActivity() == null)  
                return;
            
            setRefreshTextVisibility(false);

            getView().setVisibility(View.VISIBLE);
            getView().findViewById(R.id.fragment_workflowdoclist_header).setVisibility(View.VISIBLE);
            getView().findViewById(android.R.id.list).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.fragment_workflowdoclist_empty).setVisibility(View.GONE); 
            ((TextView)getView().findViewById(R.id.fragment_workflowdoclist_name)).setText(_queue.getName());
            
            // The response is cast straight to a document array; no sort columns or filter fetch
            // follow.
            _queue.setDocuments((OnBaseDocument[])response);

            if ( _adp == null )
            {
                _adp = new DocumentListAdapter(_queue);
                setListAdapter(_adp);
            }
            else
            {
                _adp.queue = _queue;
                _adp.notifyDataSetChanged();
                setEmptyVisibility(_adp.isEmpty());
                getListView().setSelectionAfterHeaderView();
            }
        }
        
        @Override
        protected void onNullResponse()
        {
            setRefreshTextVisibility(true);
        }
        
        @Override
        protected void onCancel()
        {
        }
    }
    
    private final class GetFiltersRequest extends Request
    {   
        @Override
        protected Object run(OnBaseService service)
        {
            return service.getFilters(_queue.getId());     
        }
        
        @Override
        protected boolean getShowProgressInTitle()
        {
            return true;
        }
        
        @Override
        protected boolean getIsCancelable()
        {
            return false;
        }
        
        @Override
        protected void onResponse(Object response)
        { 
            // when getactivity return null  this fragment is not attached to activity 
            if(getActivity() == null)  
                return; 
            
            final OnBaseCustomQueryFull[] queries = (OnBaseCustomQueryFull[])response;
            
            // len is 0 when no queries come back.
            int len = queries != null ? queries.length : 0;
            
            // Two slots come first for the fixed entries: with 3 server filters the array has 5
            // entries, Default at 0, No filter at 1 and the server filters at 2 to 4.
            OnBaseCustomQueryFull[] allFilterArray = new OnBaseCustomQueryFull[len + 2];

            // Cleared here so the chained fetch runs once per queue.
            _shouldGetFilters = false;
            
            final OnBaseCustomQueryFull defaultQuery = new OnBaseCustomQueryFull();
            // Default reuses the queue's default filter id, the same id setQueue puts into
            // _filterData.
            defaultQuery.setId(_queue.getDefaultFilterId());
            defaultQuery.setName(getString(R.string.str_mob_default));
            allFilterArray[0] = defaultQuery;
   
            final OnBaseCustomQueryFull emptyQuery = new OnBaseCustomQueryFull();
            emptyQuery.setId(0L);
            emptyQuery.setName(getString(R.string.str_mob_no_filter));
            
            allFilterArray[1] = emptyQuery;

            System.arraycopy(queries, 0, allFilterArray, 2, len);
            
            _filters = allFilterArray;
            // The host is told once _filters is in place, so getFilters returns it from now on.
            _listener.onFilterListReceived();            
        }
        
        @Override
        protected void onNullResponse()
        {
        }
        
        @Override
        protected void onCancel()
        {
        }
    }
    
    private final class DocumentListAdapter extends BaseAdapter
    {
        /**
         * Repointed to _queue by each document response before notifyDataSetChanged.
         */
        OnBaseQueue queue;

        public DocumentListAdapter(OnBaseQueue q)
        {
            queue = q;
        }
        
        @Override
        public int getCount()
        {
            // Adds one row when more documents exist than were returned; e.g. 50 documents with
            // the flag set give 51 rows.
            return queue.getDocuments().length + (_displayDocLimitMessage ? 1 : 0);
        }

        @Override
        public Object getItem(int position)
        {
            // The extra row's item is the queue itself and its id the queue id.
            return position == queue.getDocuments().length ?
                    queue : queue.getDocuments()[position];
        }

        @Override
        public long getItemId(int position)
        {
            return position == queue.getDocuments().length ?
                    queue.getId() : queue.getDocuments()[position].getId();
        }
        
        @Override
        public boolean isEnabled(int position)
        {
            // The show-all row cannot be selected.
            return !(position == _adp.queue.getDocuments().length);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Rows are recycled, so both branches below set every text and visibility they use.
            if (convertView == null)
                convertView = getActivity().getLayoutInflater().inflate(R.layout.listitem_sorted_document, null);           
            
            if(position == queue.getDocuments().length)
            {
                ((TextView)convertView.findViewById(R.id.listitem_main_text)).setText("");
                ((TextView)convertView.findViewById(R.id.listitem_subscript_text)).setText("");
                
                TextView showAll_TextView = ((TextView)convertView.findViewById(R.id.listitem_document_showall));
                showAll_TextView.setText(getString(R.string.str_mob_wf_showalldocuments));
                showAll_TextView.setVisibility(View.VISIBLE);
                
                convertView.findViewById(R.id.listitem_document_icon).setVisibility(View.GONE);
            }
            else
            {
                convertView.findViewById(R.id.listitem_document_showall).setVisibility(View.GONE);
                
                // A document with a sort value shows it as the main text with its name underneath;
                // otherwise only the name shows and the subscript is hidden.
                if(!Utility.isNullOrEmpty(queue.getDocuments()[position].getSortValue()))
                {
                    ((TextView)convertView.findViewById(R.id.listitem_main_text)).setText(queue.getDocuments()[position].getSortValue());
                    
                    convertView.findViewById(R.id.listitem_subscript_text).setVisibility(View.VISIBLE);
                    ((TextView)convertView.findViewById(R.id.listitem_subscript_text)).setText(queue.getDocuments()[position].getName());
                }
                else
                {
                    ((TextView)convertView.findViewById(R.id.listitem_main_text)).setText(queue.getDocuments()[position].getName());
                    convertView.findViewById(R.id.listitem_subscript_text).setVisibility(View.GONE);
                    ((TextView)convertView.findViewById(R.id.listitem_subscript_text)).setText("");
                }
                
                convertView.findViewById(R.id.listitem_document_icon).setVisibility(View.VISIBLE);
            }
            
            return convertView;
        }
    }
    
    /**
     * Rows for the filter dialog; each row's check icon follows the list's checked state.
     */
    private final class WorkflowFilterListAdapter extends BaseAdapter
    {
        OnBaseCustomQueryFull[] _filters;
        
        public WorkflowFilterListAdapter(OnBaseCustomQueryFull[] filters)
        {
            _filters = filters;
        }

        @Override
        public int getCount()
        {
            return _filters.length;
        }

        @Override
        public Object getItem(int pos)
        {
            return _filters[pos];
        }

        @Override
        public long getItemId(int pos)
        {
            return _filters[pos].getId();
        }

        @Override
        public View getView(int pos, View view, ViewGroup container)
        {
            if (view == null)
                view = getActivity().getLayoutInflater().inflate(R.layout.listitem_selectable, null);

            // container is the ListView this adapter is attached to, so the cast holds.
            ListView lv = (ListView)container;
            
            view.findViewById(R.id.listitem_selected_icon).setVisibility(
                    lv.isItemChecked(pos) ? View.VISIBLE : View.INVISIBLE);
            
            ((TextView)view.findViewById(R.id.listitem_text)).setText(_filters[pos].getName());
            view.setBackgroundColor(Color.WHITE);

            return view;
        }
    }
    
    /**
     * Rows for the sort dialog; the item id is the column type.
     */
    private final class WorkflowSortColumnListAdapter extends BaseAdapter
    {
        OnBaseWFDisplayColumn[] _sortColumns;
        
        public WorkflowSortColumnListAdapter(OnBaseWFDisplayColumn[] sortColumns)
        {
            _sortColumns = sortColumns;
        }
        
        @Override
        public int getCount()
        {
            return _sortColumns.length;
        }

        @Override
        public Object getItem(int pos)
        {
            return _sortColumns[pos];
        }

        @Override
        public long getItemId(int pos)
        {
            return _sortColumns[pos].getType();
        }

        @Override
        public View getView(int pos, View view, ViewGroup container)
        {
            if (view == null)
            {
                view = getActivity().getLayoutInflater().inflate(R.layout.listitem_selectable, null);                
            }

            ListView lv = (ListView)container;
            
            ImageView selectedImage = ((ImageView)view.findViewById(R.id.listitem_selected_icon));
            
            selectedImage.setVisibility(
                    lv.isItemChecked(pos) ? View.VISIBLE : View.INVISIBLE);
            
            // The Default row shows a plain check; other rows show the current order as an
            // ascending or descending icon.
            if (pos == 0)
            {
                //place holder for Default sort column . 
                selectedImage.setImageResource(R.drawable.check);
            }
            else
            {
                // The order is read from the fragment that the activity's fragment manager holds
                // under R.id.fragment_workflowdocs.
                WorkflowDocListFragment thisFragment = 
                        (WorkflowDocListFragment)getActivity().getSupportFragmentManager().findFragmentById(R.id.fragment_workflowdocs);
                
                selectedImage.setImageResource(
                        thisFragment.isAscending() ? R.drawable.ascending : R.drawable.descending);
            }
            
            ((TextView)view.findViewById(R.id.listitem_text)).setText(_sortColumns[pos].getHeading());
            view.setBackgroundColor(Color.WHITE);

            return view;
        }
    }
    
    /**
     * Rows for the ownership dialog; starts with the loading entry and is refilled through
     * setUsers.
     */
    private final class OnBaseUserAdapter extends BaseAdapter
    {
        OnBaseUser[] _users;
        
        public OnBaseUserAdapter(OnBaseUser[] users)
        {
            _users = users;
        }
        
        @Override
        public int getCount()
        {
            return _users.length;
        }

        @Override
        public Object getItem(int pos)
        {
            return _users[pos];
        }

        @Override
        public long getItemId(int pos)
        {
            return _users[pos].getId();
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup container)
        {
            if (convertView == null)
                convertView = getActivity().getLayoutInflater().inflate(R.layout.listitem_selectable, null);

            ListView lv = (ListView)container;
                  
            convertView.findViewById(R.id.listitem_selected_icon).setVisibility(lv.isItemChecked(pos) ? View.VISIBLE : View.INVISIBLE);
            ((TextView)convertView.findViewById(R.id.listitem_text)).setText(((OnBaseUser)getItem(pos)).getUsername());

            return convertView;
        }
        
        /**
         * Replaces the items without notifying; callers must notify the list afterwards.
         */
        protected void setUsers(OnBaseUser[] users)
        {
            _users = users;
        }
    }
    
    /**
     * Loads the queue's load-balance members and puts them behind the fixed ownership entries.
     */
    private final class GetLoadBalanceMembers extends Request
    {
        private long _qId;
        
        public GetLoadBalanceMembers(long qId)
        {
            _qId = qId;
        }

        @Override
        protected Object run(OnBaseService service)
        {
            return service.getLoadBalanceMembers(_qId);
        }

        @Override
        protected void onResponse(Object response)
        {
            // Skipped when the fragment has no context or the service returned null.
            if (_ownershipAdapter != null && response != null && getContext() != null)
            {
                ArrayList<OnBaseUser> users = new ArrayList<>();
                // The fixed entries come first, in the order the ownership dialog's switch
                // expects: All users, Current user, then Unassigned items only if the queue allows
                // it.
                users.add(new OnBaseUser(UNDEFINED_USER_ID, 
                                         "", 
                                         getString(R.string.str_mob_wf_all_users_angle_brackets),
                                         false));
                users.add(new OnBaseUser(UNDEFINED_USER_ID, 
                                         "", 
                                         getString(R.string.str_mob_wf_current_user_angle_brackets), 
                                         false));
                
                if(_queue.canViewUnassignedItems())
                {
                    users.add(new OnBaseUser(UNDEFINED_USER_ID, 
                                             "", 
                                             getString(R.string.str_mob_wf_unassigned_items_angle_brackets),
                                             false));
                }
                
                OnBaseUser[] origUsers = (OnBaseUser[])response;
                // Example: 3 fixed entries plus 4 members give 7 items, with the members at
                // indexes 3 to 6.
                OnBaseUser[] allUsers = new OnBaseUser[users.size() + origUsers.length];
                
                for(int i = 0; i < users.size(); i++)
                    allUsers[i] = users.get(i);
             
                for(int i = users.size(); i < allUsers.length; i++)
                    allUsers[i] = origUsers[i - users.size()]; 
                
                _ownershipAdapter.setUsers(allUsers);
                // Invalidated rather than just changed, since the whole array was replaced.
                _ownershipAdapter.notifyDataSetInvalidated();
            }
        }
    }
}
