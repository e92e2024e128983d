package com.dalmetec.android.client.fragments;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmetec.android.Request;
import com.dalmetec.android.client.R;
import com.dalmetec.android.services.OnBaseService;
import com.dalmetec.android.types.OnBaseDocument;

import java.util.Date;
import java.util.Map;

/**
 * Fragment that shows results from custom query search
 *
 */
public class CustomQueryResultsFragment extends ServiceListFragment {

	/**
	 * Activity that hosts CustomQueryResultsFragment must implement
	 */
	public interface CustomQueryResultsListener {
		/** Returns id of custom query */
		long getCustomQueryId();
		/** Returns whether the custom query is an HTML custom query */
		boolean isHTMLCustomQuery();
		/** Returns an array of OnBaseDocument - results from an HTML custom query */
		OnBaseDocument[] getHTMLCustomQueryDocResponse();
		/** Returns id/value array of custom query */
		Map<Long,String> getKeywords();
		/** Returns begin date of search criteria */
		Date getFromDate();
		/** Returns end date of search criteria */
		Date getToDate();
		/** Activity will be asked to handle request cancellation. */
		void onRequestCanceled();
		/** Notify activity of document selection */
		void onItemSelected(OnBaseDocument obd);
	};
	
	/** Listener for holding Activity */
	private CustomQueryResultsListener _listener;
	/** Adapter for delivering document list */
	private DocumentListAdapter _adp;


	/**
	 * Results load as soon as the service connects.
	 */
	@Override
	protected void onServiceConnected() { refresh(); }
	
	@Override
	protected String getEmptyText() { return getString(R.string.str_mob_no_results); }
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			_listener = (CustomQueryResultsListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement CustomQueryResultsListener");
		}
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Object item = _adp.getItem(position);
		// The class must match exactly; instances of a subclass of OnBaseDocument are not passed
		// to the listener.
		if (item.getClass() == OnBaseDocument.class)
			_listener.onItemSelected((OnBaseDocument)item);
	}
	
	/** Interface with service to pull data */
	public void refresh() {
		// A standard query with an id other than -1 runs a service request. An HTML query shows
		// the documents its execution already returned, without any request. A standard query with
		// id -1 does nothing.
		if (_listener.getCustomQueryId() != -1L && !_listener.isHTMLCustomQuery())
			runRequest(new RefreshRequest());
		else if (_listener.isHTMLCustomQuery()) {
			// The returned array must be non-null, because getCount reads its length.
			_adp = new DocumentListAdapter(_listener.getHTMLCustomQueryDocResponse());
			setListAdapter(_adp);
		}
	}
	
	/** Interface with service to pull data */
	private final class RefreshRequest extends Request {
		/**
		 * Captured when the request is built, so progress shows in the title only when results are
		 * already displayed.
		 */
		private boolean showProgressInTitle = _adp != null;
	
		public RefreshRequest() {}
	
		@Override
		protected boolean getIsCancelable() { return true; }

		@Override
		protected void onCancel() {
			// The base cancel handling runs before the activity is told.
			super.onCancel();
			_listener.onRequestCanceled();
		}
		
		@Override
		protected boolean getShowProgressInTitle() { return showProgressInTitle; }
		
		@Override
		protected void onResponse(Object result) {
			if (getActivity() == null) return;

			setRefreshTextVisibility(false);
			
			OnBaseDocument[] obds = (OnBaseDocument[])result;
			// Each response gets a new adapter, which replaces the list contents completely.
			_adp = new DocumentListAdapter(obds);
			setListAdapter(_adp);
		}
		
		@Override
		protected Object run(OnBaseService service) {
			return service.executeCustomQuery(_listener.getCustomQueryId(), _listener.getKeywords(), _listener.getFromDate(), _listener.getToDate());
		}
		
		@Override
		protected void onNullResponse() {
			setRefreshTextVisibility(true);
		}
	}
	
	/** List adapter for displaying list of documents */
	private final class DocumentListAdapter extends BaseAdapter {
		OnBaseDocument[] documents;
		
		public DocumentListAdapter(OnBaseDocument[] docs) {
			documents = docs;
		}
		
		@Override
		public int getCount() { return documents.length; }

		@Override
		public Object getItem(int position) { return documents[position]; }

		@Override
		public long getItemId(int position) { return documents[position].getId(); }

		@Override 
		public View getView(int position, View convertview, ViewGroup parent) {
			RelativeLayout layout = null;
			// Recycled rows are reused. Both branches assume the row root is a RelativeLayout.
			if (convertview != null)
				layout = (RelativeLayout)convertview;
			else
				layout = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.listitem_document, null);
			
			TextView text = (TextView)layout.findViewById(R.id.listitem_document_text);
			text.setText(documents[position].getName());
			
			return layout;
		}
	}
}
