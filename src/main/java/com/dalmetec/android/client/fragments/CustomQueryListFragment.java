package com.dalmetec.android.client.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmetec.android.Request;
import com.dalmetec.android.Utility;
import com.dalmetec.android.client.R;
import com.dalmetec.android.services.OnBaseService;
import com.dalmetec.android.types.OnBaseCustomQuery;

/**
 *	Fragment used to display a list of available custom queries.
 */
public class CustomQueryListFragment extends ServiceListFragment {

	/**
	 * Activity that hosts CustomQueryListFragment must implement
	 */
	public interface CustomQueryListListener {
		/** CQListFragment will notify activity of CQ click, passes the custom query */
		void onCustomQuerySelected(OnBaseCustomQuery cq);
		/** Activity will be asked for screen layout style. */
		boolean isTabletLayout();
		/** Activity will be asked to handle request cancellation. */
		void onRequestCanceled();
	};
	
	/** Listener to holding Activity */
	private CustomQueryListListener _listener;
	/** ListView Adapter for delivering CQ list */
	private CustomQueryListAdapter _adp;

	/**
	 * The list is loaded as soon as the service connects.
	 */
	@Override
	protected void onServiceConnected() { refresh(); }
	
	@Override
	protected String getEmptyText() { return getString(R.string.str_mob_no_custom_queries); }
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		OnBaseCustomQuery cq = (OnBaseCustomQuery)_adp.getItem(position);
		// Marks the row as checked so the single-choice list shows which query was picked.
		l.setItemChecked(position, true);
		_listener.onCustomQuerySelected(cq);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			_listener = (CustomQueryListListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement CustomQueryListListener");
		}
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedState) {
		super.onViewCreated(view, savedState);
		// Single-choice mode is needed for setItemChecked in onListItemClick to highlight one row.
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	}
	
	/** Interface with service to pull data */
	public void refresh() { 
		runRequest(new RefreshRequest());
	}

	/** Interface with service to pull data */
	private final class RefreshRequest extends Request {

		/**
		 * True only when a list is already showing. The value is captured when the request is
		 * built, so the first load does not show progress in the title.
		 */
		private boolean showProgressInTitle = _adp != null;
		
		public RefreshRequest() {}
		
		@Override
		protected boolean getIsCancelable() { return true; }

		
		@Override
		protected boolean getShowProgressInTitle() { return showProgressInTitle; }
		
		@Override
		protected void onCancel() {
			_listener.onRequestCanceled();
		}
		
		@Override
		protected Object run(OnBaseService service) {
			return service.getCustomQueries();
		}
		
		@Override
		protected void onNullResponse() {
			setRefreshTextVisibility(true);
		}
		
		@Override
		protected void onResponse(Object result) {
			if (getActivity() == null) return;

			setRefreshTextVisibility(false);
			
			OnBaseCustomQuery[] cqs = (OnBaseCustomQuery[])result;
			// On later refreshes the existing adapter is kept and only its array is swapped.
			// setListAdapter is not called again, so the list keeps its scroll position.
			if (_adp == null) {
			    _adp = new CustomQueryListAdapter(cqs);
			    setListAdapter(_adp);
			}
			else {
				_adp.queries = cqs;
				_adp.notifyDataSetChanged();
			}
		}
	}
	
	/** List adapter for Custom Query list */
	private final class CustomQueryListAdapter extends BaseAdapter {

		OnBaseCustomQuery[] queries;

		public CustomQueryListAdapter(OnBaseCustomQuery[] cqs) {
			queries = cqs;
		}

		@Override
		public int getCount() { return queries.length; }

		@Override
		public Object getItem(int position) { return queries[position]; }

		@Override
		public long getItemId(int position) { return queries[position].getId(); }

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
            RelativeLayout layout = null;
			// Recycled rows are reused. Both branches assume the row root is a RelativeLayout.
			if (convertView != null) {
                layout = (RelativeLayout) convertView;
            } else {
                layout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.listitem_customquery, null);
            }

			TextView title = (TextView)layout.findViewById(R.id.listitem_customquery_text);
			title.setText(queries[position].getName());
			ImageView icon = (ImageView)layout.findViewById(R.id.listitem_customquery_icon);
			// The icon tells HTML queries apart from standard ones.
			if (Utility.isHTMLCustomQueryType(queries[position].getType()))
				icon.setImageResource(R.drawable.htmlqueryicon);
			else
				icon.setImageResource(R.drawable.queryicon);
			return layout;
        }
	}
}
