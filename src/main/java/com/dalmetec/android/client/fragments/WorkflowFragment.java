/*
 * Lists workflow queues as an expandable list, with one group per queue and its documents as
 * children. Queues can add a trailing "show all" row. Once the service connects, refresh fetches
 * the queues. The first response creates the adapter and auto-expands groups unless the
 * wf_autoexpand preference is false, and later responses only replace the queue array. Tapping a
 * document locks it first when its queue uses exclusive view, then passes it on to the host. After
 * each refresh, a pending MobilePop action, flagged in the activity intent and held by
 * OnBaseMobilePopManager, selects its queue and may open a document, or shows an error and clears
 * the action.
 */
package com.dalmetec.android.client.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmetec.android.Request;
import com.dalmetec.android.client.DocLockManager;
import com.dalmetec.android.client.OnBaseMobilePopManager;
import com.dalmetec.android.client.R;
import com.dalmetec.android.services.OnBaseService;
import com.dalmetec.android.types.OnBaseDocument;
import com.dalmetec.android.types.OnBaseDocumentLock;
import com.dalmetec.android.types.OnBaseQueue;

public class WorkflowFragment extends ServiceExpandableListFragment {
	private WorkflowFragmentListener fragmentListener;

	public interface WorkflowFragmentListener {
		void onChildItemSelected(OnBaseDocument doc, OnBaseQueue queue, OnBaseDocumentLock lock);

		void showFullQueue(OnBaseQueue queue);

		void openDocumentForMobilePop(OnBaseQueue queue, long docid, OnBaseDocumentLock lock);

		void onRefreshCancel();
	}

	/**
	 * Null until the first successful refresh, which also decides whether RefreshRequest shows
	 * progress in the title.
	 */
	LifecycleExpandableListAdapter adp;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Re-attaches an adapter kept from a previous view to the newly created list.
		if (adp != null)
			setListAdapter(adp);
	}

	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Check that the activity is using our interface
		try {
			fragmentListener = (WorkflowFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement WorkflowFragmentListener");
		}
	}

	@Override
	protected String getEmptyText() {
		return getString(R.string.str_mob_no_documents);
	}

	@Override
	protected void onItemSelected(Object item) {
	}

	@Override
	protected void onChildItemSelected(Object item) {
		// Only an exact OnBaseDocument passes. The show-all row's item is an OnBaseQueue, and that
		// row handles its own click.
		if (item.getClass() == OnBaseDocument.class) {
			final OnBaseDocument doc = (OnBaseDocument) item;
			// Looked up by the document's queue id among the current queues.
			final OnBaseQueue queue = adp.getQueue(doc);
			DocLockManager.LockCallback lockCallbackHandler = new DocLockManager.LockCallback() {
				@Override
				public void onDocumentLocked(OnBaseDocumentLock lock) {
					fragmentListener.onChildItemSelected(doc, queue, lock);
				}
			};
			// Exclusive-view queues get a lock request first and the listener runs with the lock.
			// Otherwise the listener runs at once with a null lock.
			if (queue.exclusiveView()) {
				runRequest(new DocLockManager(getActivity()).getLockDocRequest(doc.getId(),
				        8L, lockCallbackHandler));
			} else {
				lockCallbackHandler.onDocumentLocked(null);
			}
		}
	}

	@Override
	protected boolean onGroupHeaderLongPressed(View view) {
		// Both tags come from getGroupView. A long press on an expanded header collapses every
		// group, and otherwise expands every group, with the pressed group selected after.
		// Returning true consumes the press.
		boolean isExpanded = (Boolean) view.getTag(R.id.id_isExpanded);
		int groupIndex = (Integer) view.getTag(R.id.id_groupIndex);

		if (isExpanded) {
			CollapseAllQueues(groupIndex);
		} else {
			ExpandAllQueues(groupIndex);
		}

		return true;
	}

	@Override
	public void refresh() {
		runRequest(new RefreshRequest());
	}

	private final class RefreshRequest extends Request {
		private boolean showProgressInTitle;

		public RefreshRequest() {
			// Title progress is used only once a list exists, that is, for every refresh after the
			// first.
			this.showProgressInTitle = adp != null;
		}

		@Override
		protected boolean getShowProgressInTitle() {
			return showProgressInTitle;
		}

		@Override
		protected void onCancel() {
			fragmentListener.onRefreshCancel();
		}

		@Override
		protected void onNullResponse() {
			setRefreshTextVisibility(true);
		}

		@Override
		protected boolean getIsCancelable() {
			return true;
		}

		@Override
		protected void onResponse(Object response) {
			// The response is dropped when the fragment has lost its activity.
			if (WorkflowFragment.this.getActivity() == null)
				return;

			setRefreshTextVisibility(false);
			OnBaseQueue[] lifecycleQueues = (OnBaseQueue[]) response;

			setQueues(lifecycleQueues);

			// Handle MobilePop waiting action
			Intent intent = WorkflowFragment.this.getActivity().getIntent();
			boolean mobilePopPendingAction = intent.getBooleanExtra("com.dalmetec.android.MP_PENDING_ACTION", false);
			// Both the intent flag and a stored queue id are needed. getAndClearQueueId clears the
			// id, so a later refresh will not select the queue again.
			if (mobilePopPendingAction && OnBaseMobilePopManager.hasQueueId()) {
				final long queueId = OnBaseMobilePopManager.getAndClearQueueId();
				OnBaseQueue currentQueue = null;
				// Check the retrieved list for queueId
				int i = 0;
				// The array index is also the group position, because the adapter shows this same
				// array in order.
				while (i < lifecycleQueues.length) {
					if (lifecycleQueues[i].getId() == queueId) {
						// Queue is in the retrieved list, Set selected group
						getExpandableListView().setSelectedGroup(i);
						currentQueue = lifecycleQueues[i];
						break;
					}
					i++;
				}

				// The format string takes the app name twice. Clearing the manager and the intent
				// flag stops the error from showing again on the next refresh.
				if (currentQueue == null) {
					String alertMsg = String.format(getResources().getString(R.string.str_mob_mobilepop_workflow_noqueue),
					        getResources().getString(R.string.appname), getResources().getString(R.string.appname));
					new AlertDialog.Builder(WorkflowFragment.this.getActivity()).setTitle(R.string.str_mob_error)
					        .setMessage(alertMsg).setPositiveButton(R.string.str_mob_ok, null).create().show();
					OnBaseMobilePopManager.clearMobilePopAction();
					WorkflowFragment.this.getActivity().getIntent()
					        .putExtra("com.dalmetec.android.MP_PENDING_ACTION", false);
				} else if (OnBaseMobilePopManager.hasDocId()) {
					// A docId is passed into MobilePop, Display doc info
					final long docid = OnBaseMobilePopManager.getAndClearDocId();
					// A final copy so the lock callback can capture the found queue.
					final OnBaseQueue queue = currentQueue;
					DocLockManager.LockCallback lockCallbackHandler = new DocLockManager.LockCallback() {
						@Override
						public void onDocumentLocked(OnBaseDocumentLock lock) {
							fragmentListener.openDocumentForMobilePop(queue, docid, lock);
						}
					};
					// Same lock rule as a manual document tap.
					if (currentQueue.exclusiveView()) {
						runRequest(new DocLockManager(WorkflowFragment.this.getActivity()).getLockDocRequest(docid,
						        8L, lockCallbackHandler));
					} else {
						lockCallbackHandler.onDocumentLocked(null);
					}
				} else {
					// The queue was found but no document was given, so selecting the group was
					// the whole action.
					OnBaseMobilePopManager.clearMobilePopAction();
					WorkflowFragment.this.getActivity().getIntent()
					        .putExtra("com.dalmetec.android.MP_PENDING_ACTION", false);
				}
			}
		}

		@Override
		protected Object run(OnBaseService service) {
			// onResponse expects an OnBaseQueue array from this call.
			return service.getQueues(null);
		}
	}

	private void setQueues(OnBaseQueue[] queues) {
		if (adp == null) {
			// The preference defaults to true, so the first load expands every group unless it is
			// turned off.
			setListAdapter(adp = new LifecycleExpandableListAdapter(queues));

			SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			if (appPrefs.getBoolean("wf_autoexpand", true)) {
				onExpandAllGesture();
			}
		} else {
			// Later refreshes keep the same adapter and just swap its data.
			adp.queues = queues;
			adp.notifyDataSetChanged();
		}
	}

	@Override
	protected void onExpandAllGesture() {
		ExpandAllQueues(0);
	}

	private void ExpandAllQueues(int groupIndex) {
		ExpandableListView listView = getExpandableListView();
		// getQueueCount returns 0 for a null array, so these loops do nothing then.
		for (int groupPosition = 0; groupPosition < adp.getQueueCount(); groupPosition++) {
			listView.expandGroup(groupPosition);
		}
		// Selecting the group scrolls the list to it; the gestures pass group 0.
		listView.setSelectedGroup(groupIndex);
	}

	@Override
	protected void onCollapseAllGesture() {
		CollapseAllQueues(0);
	}

	private void CollapseAllQueues(int groupIndex) {
		ExpandableListView listView = getExpandableListView();
		for (int groupPosition = 0; groupPosition < adp.getQueueCount(); groupPosition++) {
			listView.collapseGroup(groupPosition);
		}
		listView.setSelectedGroup(groupIndex);
	}

	@Override
	protected void onServiceConnected() {
		refresh();
	}

	private class LifecycleExpandableListAdapter extends BaseExpandableListAdapter {
		private OnBaseQueue[] queues;

		private LifecycleExpandableListAdapter(OnBaseQueue[] queues) {
			this.queues = queues;
		}

		/**
		 * Returns the first queue whose id matches, or null when none does.
		 */
		public OnBaseQueue getQueue(OnBaseDocument doc) {
			final long docQueueId = doc.getQueueId();
			for (OnBaseQueue q : this.queues) {
				if (q.getId() == docQueueId) {
					return q;
				}
			}
			return null;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// Positions past the end of the document array map to the queue itself, which is the
			// show-all row.
			if (queues[groupPosition].getDocuments().length > childPosition) {
				return queues[groupPosition].getDocuments()[childPosition];
			} else {
				return queues[groupPosition];
			}
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
		        ViewGroup parent) {
			RelativeLayout docView;
			// A recycled row is reused when available, and a new one is inflated only otherwise.
			if (convertView == null) {
				LayoutInflater inflater = getActivity().getLayoutInflater();
				docView = (RelativeLayout) inflater.inflate(R.layout.listitem_document, null);
			} else {
				docView = (RelativeLayout) convertView;
			}

			TextView text = (TextView) docView.findViewById(R.id.listitem_document_text);
			TextView showAll = (TextView) docView.findViewById(R.id.listitem_document_showall);
			ImageView icon = (ImageView) docView.findViewById(R.id.listitem_document_icon);

			final OnBaseQueue queue = queues[groupPosition];

			OnBaseDocument[] docs = queue.getDocuments();
			if (docs.length > childPosition) {
				text.setVisibility(View.VISIBLE);
				showAll.setVisibility(View.GONE);

				OnBaseDocument doc = docs[childPosition];

				text.setText(doc.getName());

				icon.setVisibility(View.VISIBLE);

				// Document rows stay non-clickable so taps reach the list's own child handling.
				docView.setClickable(false);
			} else {
				showAll.setVisibility(View.VISIBLE);
				text.setVisibility(View.GONE);

				showAll.setText(getString(R.string.str_mob_wf_showalldocuments));
				// The show-all row takes the tap itself and asks the host to show the whole queue.
				docView.setClickable(true);

				icon.setVisibility(View.GONE);

				docView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						fragmentListener.showFullQueue(queue);
					}
				});
			}

			return docView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			OnBaseQueue q = queues[groupPosition];
			int numChildrenDisplayed = q.getDocuments().length;
			// One extra row appears when the server holds more documents than were returned, or
			// when others' inbox is available. For example, 5 returned of 12 gives 6 children, 5
			// of 5 without others' inbox gives 5, and 0 with others' inbox gives 1.
			return numChildrenDisplayed
			        + ((q.getDocumentCount() > numChildrenDisplayed || q.canGetOthersInbox()) ? 1 : 0);
		}

		@Override
		public Object getGroup(int groupPosition) {
			return queues[groupPosition];
		}

		@Override
		public int getGroupCount() {
			return queues.length;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			OnBaseQueue q = (OnBaseQueue) getGroup(groupPosition);

			if (convertView == null) {
				LayoutInflater inflater = getActivity().getLayoutInflater();
				convertView = inflater.inflate(R.layout.listitem_namevalue_expandable, null);
			}

			// Text fields
			TextView text = (TextView) convertView.findViewById(R.id.text_name);
			text.setText(q.getLifecycleName());
			text = (TextView) convertView.findViewById(R.id.text_value);
			text.setText(q.getName());

			// Expander arrows
			ImageView expander = (ImageView) convertView.findViewById(R.id.listitem_expander);
			expander.setImageResource(isExpanded ? R.drawable.expander_downarrow : R.drawable.expander_rightarrow);

			// Number of documents
			TextView docCount = (TextView) convertView.findViewById(R.id.listitem_namevalue_expandable_count);
			// The count is shown only while the group is collapsed.
			docCount.setText(q.getDocumentCount() + "");
			if (isExpanded) {
				docCount.setVisibility(View.GONE);
			} else {
				docCount.setVisibility(View.VISIBLE);
			}

			// Clickable?
			convertView.setClickable(false);

			// Set tags for state detection
			convertView.setTag(R.id.id_groupIndex, groupPosition);
			// onGroupHeaderLongPressed reads these tags to pick between expanding and collapsing.
			convertView.setTag(R.id.id_isExpanded, isExpanded);

			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			// Ids are plain positions, so they are not stable across data changes.
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		public int getQueueCount() {
			if (queues == null) {
				return 0;
			} else {
				return queues.length;
			}
		}
	}
}
