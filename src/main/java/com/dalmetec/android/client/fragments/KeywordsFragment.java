package com.dalmetec.android.client.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmetec.android.Request;
import com.dalmetec.android.client.R;
import com.dalmetec.android.services.OnBaseService;
import com.dalmetec.android.types.OnBaseKeyword;
import com.dalmetec.android.types.OnBaseKeywordRecord;

/**
 * Shows the current document's keywords grouped by record. The host must implement
 * KeywordsFragmentListener. Group 0 is rendered as a blank view, with the document name shown in a
 * list header instead.
 */
public class KeywordsFragment extends ServiceFragment {
	private View _tabHeader;
	private ExpandableListView _expandableListView;
	private KeywordsFragmentListener _fragmentListener;
	/**
	 * The last loaded records. They are kept across view destruction so onResume can show them
	 * without a new request.
	 */
	private OnBaseKeywordRecord[] _records;
	private KeywordsExpandableListAdapter _adp;

	@Override
	protected void onServiceConnected() {}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_keywords,
				container, false);
	}

	@Override
	public void onAttach(Activity act) {
		super.onAttach(act);
		try {
			// Obtain a reference to the callback listener.
			_fragmentListener = (KeywordsFragmentListener)act;
		} catch (ClassCastException e) {
			throw new ClassCastException(act.toString()
					+ " must implement KeywordsFragmentListener");
		}
	}

	/**
	 * <p>The value returned by this method should be set as
	 * the adapter view for the Tab associated with this
	 * fragment.</p>
	 * 
	 * @return This fragment's tab header view containing the
	 * name of the current document.
	 */
	public View getTabHeader() {
		return _tabHeader;
	}

	/**
	 * <p>Sets the tab header view for this fragment. Invoke this
	 * to cache the tab header in the fragment to avoid the need
	 * to re-inflate it every time the fragment becomes active.</p>
	 * <p>The view should contain the name of the current document.</p>
	 * 
	 * @param view The new tab header.
	 */
	public void setTabHeader(View view) {
		_tabHeader = view;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		_expandableListView = null;
		// The adapter belongs to the destroyed list. Clearing it makes displayResults build and
		// attach a new one for the next view, and clearing the cached list makes
		// getExpandableListView look it up again.
		_adp = null;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Display the keywords if they're already available.
		if(_records != null) displayResults();
	}

	/**
	 * Invoke to asynchronously reload keywords from the server
	 * for the current document.
	 */
	public void refresh() {
		runRequest(new RefreshRequest());
	}

	/**
	 * Updates the view with the current keywords.
	 */
	private void displayResults() {
		// The header is added only once per list view, and before the first adapter is attached.
		if (getExpandableListView().getHeaderViewsCount() == 0) {
			// Add a non-focusable header view showing the document name.
			View headerView = getActivity().getLayoutInflater().inflate(R.layout.listitem_smalltext, null);
			((TextView) headerView.findViewById(R.id.listitem_smalltext_textview)).setText(_fragmentListener.getDocName());
			headerView.setFocusable(false);
			headerView.setFocusableInTouchMode(false);
			headerView.setClickable(false);
			headerView.setEnabled(false);
			// Added as not selectable, so taps on the document name do nothing.
			getExpandableListView().addHeaderView(headerView, null, false);
		}

		// Set/refresh the listadapter.
		if (_adp == null) {
			// _adp must be assigned before setListAdapter, because expandAllGroups reads the group
			// count from it.
			_adp = new KeywordsExpandableListAdapter(_records);
			setListAdapter(_adp);
			// expandAllGroups starts at 1, so group 0 is expanded here.
			getExpandableListView().expandGroup(0);
		} else {
			// Only the data array is swapped, so the header and expansion set up above are not
			// redone.
			_adp.records = _records;
			_adp.notifyDataSetChanged();
		}

		TextView error = (TextView) getView().findViewById(R.id.fragment_keywords_error);
		// The list counts as empty when there are no records, or when there is only the first
		// record and it has no keywords.
		if ((_adp.getGroupCount() == 0) ||
				((_adp.getGroupCount() == 1) && (_adp.getChildrenCount(0) == 0))) {
			error.setVisibility(View.VISIBLE);
			error.setText(getString(R.string.str_mob_no_keywords));
			getExpandableListView().setVisibility(View.GONE);
		} else {
			error.setVisibility(View.GONE);
			getExpandableListView().setVisibility(View.VISIBLE);
		}
	}

	private final class RefreshRequest extends Request {
		protected void onResponse(Object response) {
			// Drops the result if the fragment is no longer attached.
			if (getActivity() == null) return;
			_records = (OnBaseKeywordRecord[]) response;
			// Without a view the records wait for onResume to show them.
			if (getView() != null) displayResults();
		}

		protected Object run(OnBaseService service) {
			return service.getKeywords(
 _fragmentListener.getQueueId(),
					_fragmentListener.getDocId());
		}

		@Override
		protected void onNullResponse() {
			// Only views that still exist are touched. The list ends up hidden in every case.
			View v = getView();
			if (v != null) {
				TextView error = (TextView) v.findViewById(R.id.fragment_keywords_error);
				if (error != null) {
					error.setVisibility(View.VISIBLE);
					error.setText(getString(R.string.str_mob_error_occurred));
					getExpandableListView().setVisibility(View.GONE);
				}
			}
			ExpandableListView exView = getExpandableListView();
			if (exView != null) exView.setVisibility(View.GONE);
		}
	}

	/**
	 * Provides callbacks for any information required by the
	 * keywords fragment.
	 */
	public interface KeywordsFragmentListener {
		public long getDocId();
		public long getQueueId();
		public String getDocName();
	}

	public ExpandableListView getExpandableListView() {
		// Looked up lazily and cached. Returns null while the fragment has no view.
		if (_expandableListView == null && getView() != null) {
			_expandableListView = (ExpandableListView) getView().findViewById(R.id.fragment_keywords_expandablelistview);
		}
		return _expandableListView;
	}

	public void setListAdapter(ExpandableListAdapter adapter) {
		this.getExpandableListView().setAdapter(adapter);
		expandAllGroups();
	}

	private void expandAllGroups() {
		// The implicit assumption here is that no groups will EVER be hidden.
		ExpandableListView exView = getExpandableListView();
		// Starts at 1 because group 0 is expanded separately in displayResults.
		for (int x = 1; x < _adp.getGroupCount(); x++) {
			exView.expandGroup(x);
		}
	}

	private class KeywordsExpandableListAdapter extends BaseExpandableListAdapter {
		private OnBaseKeywordRecord[] records;
		private KeywordsExpandableListAdapter(
			OnBaseKeywordRecord[] records) {
			this.records = records;
		}
		
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			OnBaseKeywordRecord record = records[groupPosition];
			// An exact class match is required. Subclasses of OnBaseKeywordRecord yield no child
			// here and 0 in getChildrenCount.
			if (record.getClass() == OnBaseKeywordRecord.class)
				return record.getKeywords()[childPosition];
			else return null;
		}
		
		@Override
		public int getChildrenCount(int groupPosition) {
			// The length check covers an empty records array.
			if (records.length > 0 && records[groupPosition].getClass() == OnBaseKeywordRecord.class) {
				if (groupPosition == 0) {
					return records[groupPosition].getKeywords().length;
				} else return records[groupPosition].getKeywords().length;
			} return 0;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			OnBaseKeyword keyword = (OnBaseKeyword) getChild(groupPosition, childPosition);

			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(R.layout.listitem_namevalue_child, null);
			}

			((TextView) convertView.findViewById(R.id.text_name)).setText(
					keyword.getName()); ((TextView) convertView.findViewById(R.id.text_value)).setText(
							keyword.getValue());
			convertView.setClickable(false);
			return convertView;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return records[groupPosition];
		}

		@Override
		public int getGroupCount() {
			return records.length;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			// Special case: ignore 0 position (it's the blank header).
			if (groupPosition == 0)
				return getActivity().getLayoutInflater().inflate(
						R.layout.blankview, null);

			if (convertView == null || !(convertView instanceof TextView)) {
				convertView = getActivity().getLayoutInflater().inflate(R.layout.listitem_expandable, null);
			}
			TextView textView = (TextView) convertView.findViewById(R.id.listitem_expandable_title);
			ImageView expanderView = (ImageView) convertView.findViewById(R.id.listitem_expandable_expander);

			textView.setText(records[groupPosition].getName());
			expanderView.setImageResource(isExpanded ? R.drawable.expander_downarrow : R.drawable.expander_rightarrow);

			convertView.setClickable(false);
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			// Ids are positions, which shift when the records are replaced, so they are reported
			// as not stable.
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Children are display-only, and their rows are also marked non-clickable.
			return false;
		}
	}

}
