package com.dalmetec.android.client.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmetec.android.Request;
import com.dalmetec.android.client.R;
import com.dalmetec.android.services.OnBaseService;
import com.dalmetec.android.types.OnBaseDocument;
import com.dalmetec.android.types.OnBaseItem;

/**
 * Fragment to display the additional documents in the document viewer.
 */
public class AdditionalDocumentsFragment extends ServiceFragment
{
	/**
	 * For use with getFlag to get a related documents request
	 */
	public static final int RELATED_DOCS = 1;
	/**
	 * For use with getFlag to get a cross-referenced documents request
	 */
	public static final int CROSS_REFERENCED_DOCS = 2;

	/**
	 * Notifies a container Activity of additional document events of the Fragment.
	 */
	public interface AdditionalDocumentsFragmentListener
	{
		/**
		 * Return the document id of the document to query
		 */
		long getDocId();

		/**
		 * Get the flag for which type of "additional documents"
		 * @return can make the flag value by calling either RELATED_DOCS or CROSS_REFERENCED_DOCS
		 */
		long getFlag();

		/**
		 * Return the queue id of the queue to query
		 */
		long getQueueId();

		/**
		 * Called when an additional document on the list is clicked
		 */
		void onAdditionalDocumentClick(OnBaseDocument clickedDoc, boolean hasChanges, boolean readOnlyOverride);
	}

	/**
	 * An inner class to Grab the list of related documents in a background thread.
	 */
	private final class DocumentsRefreshRequest extends Request
	{
		/**
		 * A null activity means the fragment was detached. The response is dropped and listItems
		 * keeps its old value.
		 */
		@Override
		protected void onResponse(Object response)
		{
			//activity was finished
			if(getActivity() == null)
			{
				return;
			}

			//fill out the list items and display them; without a view they wait for onResume
			listItems = (OnBaseItem[]) response;
			if(getView() != null)
			{
				displayResults();
			}
		}

		@Override
		protected Object run(OnBaseService service)
		{
			//query the broker version
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			// With no stored broker version the default of 1 selects the legacy call. Only 11 and
			// above pass the flag.
			long brokerVersion = prefs.getLong("prefBrokerVersion", 1);

			Object items;

			//check the version and determine what type of secondary documents to query for
			if(brokerVersion >= 11)
			{
				items = service.getSecondaryDocuments(fragmentListener.getDocId(), fragmentListener.getQueueId(), fragmentListener.getFlag());
			}
			else
			{
				//legacy DOESN'T have flags
				items = service.getLegacySecondaryDocuments(fragmentListener.getQueueId(), fragmentListener.getDocId());
			}

			return items;
		}

		@Override
		protected void onNullResponse()
		{
			//set the message in the error view and hide the list
			if(getView() != null)
			{
				// Without a view there is nothing to update, so the error is silently dropped.
				TextView errorView = (TextView) getView().findViewById(R.id.fragment_additionaldocs_error);
				errorView.setVisibility(View.VISIBLE);
				errorView.setText(getString(R.string.str_mob_error_occurred));
				getListView().setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Adapter for use with the additional documents "list"
	 */
	private class AdditionalDocumentsListAdapter extends BaseAdapter
	{
		OnBaseItem[] items;

		public AdditionalDocumentsListAdapter(OnBaseItem[] items)
		{
			this.items = items;
		}

		@Override
		public int getCount()
		{
			return items.length;
		}

		@Override
		public Object getItem(int position)
		{
			return items[position];
		}

		@Override
		public long getItemId(int position)
		{
			// The row ID is the position, not a document ID.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			OnBaseItem item = items[position];

			View view;

			// This is an exact class match, so a subclass of OnBaseDocument would render as a
			// header.
			if(item.getClass() == OnBaseDocument.class)
			{
				//inflate the view for a document item
				view = getActivity().getLayoutInflater().inflate(R.layout.listitem_document, null);
			}
			else
			{
				//inflate the view for a header row
				view = getActivity().getLayoutInflater().inflate(R.layout.listitem_header, null);

				//set the listener so touches don't propagate up
				view.setOnTouchListener(new View.OnTouchListener()
				{
					@Override
					public boolean onTouch(View v, MotionEvent event)
					{
						// Consuming every touch keeps header rows from reaching the item-click
						// listener.
						return true;
					}
				});
			}

			TextView txtv;

			//set the text accordingly
			if(item.getClass() == OnBaseDocument.class)
			{
				txtv = (TextView) view.findViewById(R.id.listitem_document_text);
			}
			else
			{
				txtv = (TextView) view.findViewById(R.id.listitem_header_text);
			}

			if(txtv != null)
			{
				txtv.setText(item.getName());
			}

			return view;
		}
	};

	private OnBaseItem[] listItems;
	private AdditionalDocumentsListAdapter adp;
	/**
	 * Passed to the listener as readOnlyOverride; hasChanges is always false from this fragment.
	 */
	private boolean overrideModified = false;

	private AdditionalDocumentsFragmentListener fragmentListener = null;

	private ListView listView;
	private View tabHeader;

	public void setOverrideModified(boolean value) 
	{
		this.overrideModified = value;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			//allow multiple FragmentListener types as long as they 
			//implement AdditionalDocsFragmentListener interface
			fragmentListener = (AdditionalDocumentsFragmentListener) activity;
		}
		catch(ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement AdditionalDocsFragmentListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_additionaldocs, container, false);
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		listView = null; //force a regen when the view is reloaded
		adp = null;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Reshows cached results on a recreated view without issuing a new request.
		if(listItems != null)
		{
			displayResults();
		}
	}

	/**
	 * Displays the query results by setting the list adapter
	 */
	private void displayResults()
	{
		// A new adapter and click listener are set on every display.
		setListAdapter(adp = new AdditionalDocumentsListAdapter(listItems));
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Object item = parent.getItemAtPosition(position);

				if(item.getClass() == OnBaseDocument.class)
				{
					OnBaseDocument doc = (OnBaseDocument) item;
					fragmentListener.onAdditionalDocumentClick(doc, false, overrideModified);
				}
			}
		});

		// Needs a live view. Both callers reach this only after the view check or from
		// onResume.
		TextView txtvError = (TextView) getView().findViewById(R.id.fragment_additionaldocs_error);
		// An empty result shows the no-related-documents message in the error view and hides the
		// list.
		if(listItems == null || listItems.length == 0)
		{
			txtvError.setVisibility(View.VISIBLE);
			txtvError.setText(getString(R.string.str_mob_norelateddocs));
			getListView().setVisibility(View.GONE);
		}
		else
		{
			txtvError.setVisibility(View.GONE);
			getListView().setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Sets the list adapter
	 * @param adapter adapter to provide the ListView data to display
	 */
	public void setListAdapter(ListAdapter adapter)
	{
		getListView().setAdapter(adapter);
	}

	@Override
	protected void onServiceConnected()
	{
		//nop
	}

	public void refresh()
	{
		// Results are only fetched here; onServiceConnected starts no request.
		runRequest(new DocumentsRefreshRequest());
	}

	/**
	 * @return the ListView used by this fragment
	 */
	private ListView getListView()
	{
		// The cached ListView is cleared in onDestroyView so a recreated view is looked up again.
		if(listView == null)
		{
			listView = (ListView) getView().findViewById(R.id.fragment_additionaldocs_listview);
		}

		return listView;
	}

	/**
	 * @return the tabHeader
	 */
	public View getTabHeader()
	{
		// Only stored for callers; the fragment itself never reads it.
		return tabHeader;
	}

	/**
	 * @param tabHeader the tabHeader to set
	 */
	public void setTabHeader(View tabHeader)
	{
		this.tabHeader = tabHeader;
	}
}
