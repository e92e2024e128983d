package com.dalmetec.android.client.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dalmetec.android.client.R;

/**
 * A ListFragment which uses an ExpandableListView instead
 * of a typical ListView. All implemented methods should be
 * taken to have the same semantics as ListFragment.
 */
public abstract class ExpandableListFragment extends Fragment
        implements ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupCollapseListener,
        ExpandableListView.OnGroupExpandListener, AdapterView.OnItemClickListener {

    private ExpandableListAdapter listAdapter = null;
    private ExpandableListView expandableList = null;
    private TextView empty = null;
    private TextView refreshTextView = null;
    private String emptyText = null;
    private String refreshText = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_expandablelist, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Setup our elements.
        expandableList = (ExpandableListView) view.findViewById(android.R.id.list);
        // The empty TextView is required. The refresh_text view is optional, and every use of it
        // is null-checked.
        empty = (TextView) view.findViewById(android.R.id.empty);
        refreshTextView = (TextView) view.findViewById(R.id.refresh_text);
        // A layout missing either required view fails here rather than later with a null pointer.
        if (expandableList == null || empty == null)
            throw new RuntimeException(
                    "Custom layout must include an ExpandableListView with id 'android.R.id.list' and a TextView with id 'android.R.id.empty'");

        // Hook our handlers.
        expandableList.setEmptyView(empty);
        // Clicks on group rows and child rows are routed to the overridable handlers below.
        expandableList.setOnChildClickListener(this);
        expandableList.setOnGroupCollapseListener(this);
        expandableList.setOnGroupExpandListener(this);
        expandableList.setOnItemClickListener(this);
    }

    @Override
    public void onDestroyView() {
        // After this, setListAdapter is ignored until a new view is created, and the stored texts
        // are discarded.
        listAdapter = null;
        expandableList = null;
        empty = null;
        refreshTextView = null;
        emptyText = null;
        refreshText = null;
        super.onDestroyView();
    }

    /**
     * Set the adapter which this Expandable List will show content from.
     */
    public void setListAdapter(ExpandableListAdapter listAdapter) {
        // Hasn't been initialized yet.
        if (expandableList == null)
            return;
        // Reached only when a view exists. Earlier calls return without remembering the adapter,
        // so it must be set again after onViewCreated.
        this.listAdapter = listAdapter;
        expandableList.setAdapter(listAdapter);
        // Forces the list visible, which undoes a previous setRefreshTextVisibility(true).
        expandableList.setVisibility(View.VISIBLE);
    }

    /**
     * Set the text that will be displayed over a null list.
     */
    public void setEmptyText(String emptyText) {
        // Null leaves the current text unchanged. Unlike setRefreshText, the empty view is not
        // null-checked here, so call this only while the view exists.
        if (emptyText == null)
            return;
        this.emptyText = emptyText;
        empty.setText(emptyText);
    }

    /**
     * Set the text that will be displayed over the refresh layout
     */
    public void setRefreshText(String refreshText) {
        if (refreshText == null)
            return;
        this.refreshText = refreshText;
        // Without the optional refresh view the text is only kept in the field, and nothing
        // applies it later.
        if (refreshTextView != null)
            refreshTextView.setText(refreshText);
    }

    /**
     * Should the refresh layout show over the List view.
     */
    public void setRefreshTextVisibility(boolean enable) {
        // Does nothing when the layout has no refresh_text view. Both branches hide the empty
        // text.
        if (refreshTextView != null) {
            if (enable) {
                refreshTextView.setVisibility(View.VISIBLE); //turn on header section
                expandableList.setVisibility(View.GONE); //turn off original list
                empty.setVisibility(View.GONE);  //turn off empty text
            } else {
                expandableList.setVisibility(View.VISIBLE); //turn on original list
                refreshTextView.setVisibility(View.GONE); //turn off header section
                empty.setVisibility(View.GONE);  //turn off empty text
            }
        }
    }

    /**
     * Get the ExpandableListView being displayed in this fragment.
     */
    public ExpandableListView getExpandableListView() {
        return expandableList;
    }

    /**
     * Get the ExpandListAdapter being used by the ExpandableListView.
     */
    public ExpandableListAdapter getExpandableListAdapter() {
        return listAdapter;
    }

    /**
     * Implementation of AdapterView.OnItemClickListener#onItemClick
     */
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // The cast holds because this fragment registers itself only on its own
        // ExpandableListView.
        onListItemClick((ExpandableListView) parent, view, position, id);
    }

    /**
     * Implementation of ExpandableListView.OnGroupExpandListener#onGroupExpand
     * Stub: Implement in the concrete class.
     */
    public void onGroupExpand(int groupPos) {
    }

    /**
     * Implementation of ExpandableListView.OnGroupCollapseListener#onGroupCollapse
     * Stub: Implement in the concrete class.
     */
    public void onGroupCollapse(int groupPos) {
    }

    /**
     * Implementation of ExpandableListView.OnChildClickListener#onChildClick
     * Stub: Implement in the concrete class.
     */
    public boolean onChildClick(ExpandableListView parent, View v,
                                int groupPos, int childPos, long id) {
        // Returning false leaves the click unconsumed.
        return false;
    }

    /**
     * Called from onItemClick with the parent AdapterView
     * downcast to an ExpandableListView.
     * Stub: Implement in the concrete class.
     */
    public void onListItemClick(ExpandableListView parent, View v,
                                int position, long id) {
    }
}
