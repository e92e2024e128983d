/*
 * Shows the user's workflow lifecycles and queues as one list and tells the hosting activity which
 * queue is chosen. Each time the service connects, refresh runs RefreshRequest, which calls
 * getAllQueues on the service and hands the array to onResponse. onResponse puts the array in the
 * adapter. It then either handles a pending mobile-pop action or picks a queue that has documents.
 * selectedQueue is shared by onResponse and selectQueue and holds the last checked row. The host
 * must implement WorkflowQueueListListener, which onAttach enforces.
 */
package com.dalmetec.android.client.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmetec.android.Request;
import com.dalmetec.android.client.DocLockManager;
import com.dalmetec.android.client.OnBaseMobilePopManager;
import com.dalmetec.android.client.R;
import com.dalmetec.android.services.OnBaseService;
import com.dalmetec.android.types.OnBaseDocumentLock;
import com.dalmetec.android.types.OnBaseItem;
import com.dalmetec.android.types.OnBaseLifecycle;
import com.dalmetec.android.types.OnBaseQueue;

public class WorkflowQueueListFragment extends ServiceListFragment
{
	/**
	 * Callbacks the hosting activity receives when a queue is chosen, when a mobile-pop document
	 * should open, or when no queue has work.
	 */
	public interface WorkflowQueueListListener
	{	
		public void setQueue(OnBaseQueue q);
        public void openDocumentForMobilePop(OnBaseQueue q, long docId, OnBaseDocumentLock lock);
        public void clearDocsList();
	}
	
	private WorkflowQueueListListener listener;
	private WorkflowQueueListAdapter adp = null;
	/**
	 * Adapter index of the last selected queue row; starts at 0 and is reset to 0 before a new
	 * search.
	 */
	private int selectedQueue;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_workflowqueuelist,container,false);
	}
	
	@Override
	protected void onServiceConnected()
	{
		// The queue list is fetched only once a service exists, because RefreshRequest needs it to
		// call getAllQueues.
		refresh();
	}
	
	public void refresh()
	{
		runRequest(new RefreshRequest());
	}
	
	private final class RefreshRequest extends Request
	{
		@Override
		protected Object run(OnBaseService service)
		{
			return service.getAllQueues();
		}

		@Override
		protected void onResponse(Object data)
		{
	        if(WorkflowQueueListFragment.this.getActivity() == null)
	        {
	        	// Do not continue processing if the activity is null.
	        	return;
	        }
	        
			// getView is used without a null check, so the fragment's view must already exist when
			// the response arrives.
			View v = WorkflowQueueListFragment.this.getView();
            v.setVisibility(View.VISIBLE);
			OnBaseItem[] items = (OnBaseItem[]) data;
			// The adapter is created once; later refreshes swap its array and notify, so the
			// ListView keeps the same adapter and checked state.
			if(adp == null){
				adp = new WorkflowQueueListAdapter(items);
				setListAdapter(adp);
			}else{
				adp.lifecyclesAndQueues = items;
				adp.notifyDataSetChanged();	
			}
			
			// The launching intent's pending flag gates mobile pop; the no-document and
			// queue-not-found branches set it back to false so a later refresh does not repeat the
			// pop.
			boolean handleMobilePop = getActivity().getIntent().getBooleanExtra("com.dalmetec.android.MP_PENDING_ACTION", false);
            if(handleMobilePop && OnBaseMobilePopManager.hasQueueId()){
            	long findQueueId = OnBaseMobilePopManager.getAndClearQueueId();
            	int queueWorkIndex=0;
            	OnBaseQueue queueWork = null;
            	// Linear scan that skips lifecycle rows; the first queue whose id matches wins and
            	// leaves queueWorkIndex pointing at it.
            	for(; queueWorkIndex < items.length; queueWorkIndex++){
            		OnBaseItem item = items[queueWorkIndex];
            		if(!(item instanceof OnBaseQueue)){
            			continue;
            		}
            		if(item.getId() == findQueueId){
            			queueWork = (OnBaseQueue)items[queueWorkIndex];
            			break;
            		}
            	}
            	// queueWorkIndex is meaningful only when queueWork is non-null. Otherwise the loop
            	// ended at items.length.
            	if(queueWork!=null){
            		selectQueue(queueWorkIndex);
            		if(OnBaseMobilePopManager.hasDocId()){
            			final long docId = OnBaseMobilePopManager.getAndClearDocId();
            			final OnBaseQueue queue = queueWork;
            			DocLockManager.LockCallback callback = new DocLockManager.LockCallback() {							
							@Override
							public void onDocumentLocked(final OnBaseDocumentLock lock) {
								listener.openDocumentForMobilePop(queue, docId, lock);
							}
						};
            			// Exclusive-view queues need the document locked first, so a
            			// DocLockManager request runs and the callback opens the document once it
            			// is locked. Other queues open at once with a null lock.
            			if(queueWork.exclusiveView())
            			{
            				runRequest(new DocLockManager(getActivity()).getLockDocRequest(docId, 8L, callback));
            			}
            			else
            			{
            				callback.onDocumentLocked(null);
            			}
            		}else{
            			//no doc id
                        OnBaseMobilePopManager.clearMobilePopAction();
                        getActivity().getIntent().putExtra("com.dalmetec.android.MP_PENDING_ACTION", false);
            		}
            	}else{
            		// The format string is filled with the app name twice.
            		String errorMessage = String.format(WorkflowQueueListFragment.this.getResources().getString(R.string.str_mob_mobilepop_workflow_noqueue), WorkflowQueueListFragment.this.getResources().getString(R.string.appname), WorkflowQueueListFragment.this.getResources().getString(R.string.appname)); 
            		new AlertDialog.Builder(WorkflowQueueListFragment.this.getActivity())
							.setTitle(R.string.str_mob_error)
							.setMessage(errorMessage)
						    .setPositiveButton(R.string.str_mob_ok, null)
						    .create()
						    .show();
            		OnBaseMobilePopManager.clearMobilePopAction();
                    getActivity().getIntent().putExtra("com.dalmetec.android.MP_PENDING_ACTION", false);
            	}
            }else{
				//handle the case where the selected queue is empty and there are
				//other queues with available work
				int selectQueue = 0;
				// The current selection is kept only if it is in range, is a queue, and has
				// documents. Otherwise the old row is unchecked and the first queue with documents
				// is found. Example: items [lifecycle, queue(0 docs), queue(3 docs)] with
				// selectedQueue 1 fails the test, and the loop sets selectQueue to 2.
				if(items.length <=0 || !(items.length > selectedQueue && items[selectedQueue] instanceof OnBaseQueue && ((OnBaseQueue)items[selectedQueue]).getDocumentCount()>0))
				{
					getListView().setItemChecked(selectedQueue, false);
					int queueIndex = 0;
					selectedQueue = 0;
					for(; queueIndex < items.length; queueIndex++)
					{
						OnBaseItem item = items[queueIndex];
						if((item instanceof OnBaseQueue) && ((OnBaseQueue)item).getDocumentCount() > 0)
						{
							selectQueue = queueIndex;
							break;
						}
					}
				}
				else
				{
					selectQueue = selectedQueue;
				}
				
				// selectQueue stays 0 when no queue has documents, and any result of 0 clears the
				// documents list instead of selecting a row.
				if(selectQueue > 0)
				{
					selectQueue(selectQueue);
				}
				else
				{
					//Clear out the work docs list
					listener.clearDocsList();
				}
            }
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try
		{
			// The cast fails early with a readable message if the host activity does not implement
			// the listener.
			listener = (WorkflowQueueListListener) activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() 
			        + " must implement WorkflowQueueListListener");
		}
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		selectQueue(position);
	}
	
	private void selectQueue(int queueIndex)
	{
		// Out-of-range indices and lifecycle rows are ignored. adp must already be set, which
		// happens in the first onResponse.
		if(adp.lifecyclesAndQueues.length>0&&adp.lifecyclesAndQueues.length>queueIndex&&adp.lifecyclesAndQueues[queueIndex] instanceof OnBaseQueue){
			getListView().setItemChecked(queueIndex,true);
			OnBaseQueue queue = (OnBaseQueue) adp.getItem(queueIndex);
			selectedQueue = queueIndex;
			listener.setQueue(queue);
		}
	}

	@Override
	protected String getEmptyText() {
		return getString(R.string.str_mob_no_lifecycles);
	}
	
	private final class WorkflowQueueListAdapter extends BaseAdapter{
		OnBaseItem[] lifecyclesAndQueues;
		
		public WorkflowQueueListAdapter(OnBaseItem[] items)
		{
			this.lifecyclesAndQueues = items;
		}

		@Override
		public int getCount() {
			return lifecyclesAndQueues.length;
		}

		@Override
		public Object getItem(int position) {
			return lifecyclesAndQueues[position];
		}

		@Override
		public long getItemId(int position) {
			return lifecyclesAndQueues[position].getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View v = null;
			OnBaseItem item = lifecyclesAndQueues[position];
			if(item instanceof OnBaseQueue)
			{
				// A new row is inflated on every call; convertView is not reused.
				v = getActivity().getLayoutInflater().inflate(R.layout.listitem_workflowqueue,null);
				OnBaseQueue q = (OnBaseQueue) lifecyclesAndQueues[position];
				TextView name = (TextView) v.findViewById(R.id.listitem_workflowqueue_queuename);
				TextView count = (TextView) v.findViewById(R.id.listitem_workflowqueue_count);
				name.setText(q.getName());
				count.setText(q.getDocumentCount()+"");
				// A queue with no documents and no right to others' inboxes is greyed out,
				// matching isEnabled, which returns false for the same rows.
				if(q.getDocumentCount() == 0 && !q.canGetOthersInbox())
				{
					//List should be disabled and grayed out. 
					name.setTextColor(Color.parseColor("#FF848484"));
					count.setTextColor(Color.parseColor("#FF848484"));
					count.setBackgroundResource(android.R.color.transparent);
				}
			}
			else if(item instanceof OnBaseLifecycle)
			{
				v = getActivity().getLayoutInflater().inflate(R.layout.listitem_lifecycle,null);
				OnBaseLifecycle l = (OnBaseLifecycle) lifecyclesAndQueues[position];
				TextView name = (TextView) v.findViewById(R.id.listitem_lifecycle_name);
				name.setText(l.getName());
			}
			return v;
		}
		
		@Override
		public boolean areAllItemsEnabled()
		{
			// Returning false makes the ListView call isEnabled for each position, so some rows
			// can be made unclickable.
			return false;
		}

		@Override
		public boolean isEnabled(int position)
		{
			OnBaseItem item = lifecyclesAndQueues[position];
			if(item instanceof OnBaseQueue)
			{
				OnBaseQueue queue = (OnBaseQueue)item;
				//enabled if there is anything in the queue or the user has the 
				//privilege to see others inboxes. 
				if(queue.getDocumentCount() > 0 || queue.canGetOthersInbox())
				{
					return true;
				}
			}
			// Lifecycle rows, and empty queues the user cannot open, are never clickable.
			return false;
		}
	}
}
