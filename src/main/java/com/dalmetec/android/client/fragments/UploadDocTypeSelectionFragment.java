/*
 * Lists document type groups fetched from the service as an expandable list, and reports the
 * chosen type to the hosting activity through DocTypeSelectionListener. Once the service connects,
 * refresh runs GetDocTypesRequest, and its response builds a new adapter over the returned groups
 * and installs it. onViewCreated reinstalls that adapter when the view is recreated. When a
 * pending flag is read from the launching intent, the first response looks up a doc type id held
 * by OnBaseMobilePopManager and either selects that type automatically or shows an error dialog.
 * Long-pressing a group header expands or collapses every group, depending on that header's state.
 */
package com.dalmetec.android.client.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmetec.android.Request;
import com.dalmetec.android.Utility;
import com.dalmetec.android.client.OnBaseMobilePopManager;
import com.dalmetec.android.client.R;
import com.dalmetec.android.services.OnBaseService;
import com.dalmetec.android.types.OnBaseDocType;
import com.dalmetec.android.types.OnBaseDocTypeGroup;
import com.dalmetec.android.views.FontFixTextView;

import java.util.List;

public class UploadDocTypeSelectionFragment extends ServiceExpandableListFragment
{
	/**
	 * Read from the launching intent in each onAttach and cleared by the response that consumes
	 * it, so one automatic selection is tried per attach.
	 */
	private boolean isPendingMobilePopAction = false;

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		Intent intent = activity.getIntent();
		isPendingMobilePopAction = intent.getBooleanExtra("com.dalmetec.android.MP_PENDING_ACTION", false);
		// verify the activity implements the listener
		try
		{
			// The cast fails at attach time, so selection and request cancellation can later call
			// _listener without checking it.
			_listener = (DocTypeSelectionListener)activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement DocTypeSelectionListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_uploaddoctypeselect, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// The adapter lives on the fragment rather than the view, so a recreated view shows the
		// last loaded groups at once instead of waiting for the next response.
		if (_adapter != null)
		{
			setListAdapter(_adapter);
		}
	}

	@Override
	protected void onServiceConnected()
	{
		refresh();
	}

	@Override
	protected void onChildItemSelected(Object selected)
	{
		if (selected instanceof OnBaseDocType)
		{
			OnBaseDocType docType = (OnBaseDocType)selected;
			_listener.onDocTypeSelected(docType);
		}
	}

	@Override
	protected boolean onGroupHeaderLongPressed(View headerView)
	{
		// These tags are written by getGroupView each time a header is bound.
		boolean isExpanded = (Boolean)headerView.getTag(R.id.id_isExpanded);
		int groupIndex = (Integer)headerView.getTag(R.id.id_groupIndex);
		// Only the pressed header's state decides: if its group is expanded every group collapses,
		// otherwise every group expands, and the list then selects the pressed group.
		if (isExpanded)
		{
			collapseAllGroups(groupIndex);
		}
		else
		{
			expandAllGroups(groupIndex);
		}

		// Return true to prevent any other event handlers from trying to
		// do anything
		return true;
	}

	/**
	 * Reads the group count from _adapter, so it relies on a response having already built one.
	 */
	private void collapseAllGroups(int selectGroup)
	{
		ExpandableListView listView = getExpandableListView();

		for (int i = 0; i < _adapter.getGroupCount(); i++)
		{
			// errors from collapseGroup are logged and skipped
			try
			{
				listView.collapseGroup(i);
			}
			catch (Exception e)
			{
				Utility.writeError(e);
			}
		}
		listView.setSelectedGroup(selectGroup);
	}

	private void expandAllGroups(int selectGroup)
	{
		ExpandableListView listView = getExpandableListView();

		for (int i = 0; i < _adapter.getGroupCount(); i++)
		{
			try
			{
				// As in collapseAllGroups, a failure on one group is logged and the loop still
				// expands the rest.
				listView.expandGroup(i);
			}
			catch (Exception e)
			{
				Utility.writeError(e);
			}
		}
		listView.setSelectedGroup(selectGroup);
	}

	@Override
	protected void onItemSelected(Object selected) { }

	@Override
	protected void onExpandAllGesture()
	{
		// The gesture versions select group 0, which brings the list back to its first group.
		expandAllGroups(0);
	}

	@Override
	protected void onCollapseAllGesture()
	{
		collapseAllGroups(0);
	}

	@Override
	protected String getEmptyText()
	{
		return getString(R.string.str_mob_no_document_types);
	}

	@Override
	public void refresh()
	{
		// A new request is built on each refresh, and it decides at construction whether progress
		// goes to the title.
		runRequest(new GetDocTypesRequest());
	}

	/**
	 * Groups become parent rows and each group's doc types become child rows. Ids are plain
	 * positions, which is why hasStableIds returns false.
	 */
	private class DocTypeExpandableListAdapter extends BaseExpandableListAdapter
	{
		public DocTypeExpandableListAdapter(List<OnBaseDocTypeGroup> docTypeGroups)
		{
			_docTypeGroups = docTypeGroups;
		}

		@Override
		public int getGroupCount()
		{
			return _docTypeGroups.size();
		}

		@Override
		public int getChildrenCount(int groupPosition)
		{
			// A group position past the end reports 0 children instead of throwing; with 2 groups,
			// position 2 gives 0.
			return (groupPosition < getGroupCount()) ? _docTypeGroups.get(groupPosition).getDocTypes().size() : 0;
		}

		@Override
		public Object getGroup(int groupPosition)
		{
			return (groupPosition < getGroupCount()) ? _docTypeGroups.get(groupPosition) : null;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition)
		{
			// The bound check goes through getChildrenCount, so a group or child position past the
			// end yields null.
			return (childPosition < getChildrenCount(groupPosition)) ? _docTypeGroups.get(groupPosition).getDocTypes().get(childPosition) : null;
		}

		@Override
		public long getGroupId(int groupPosition)
		{
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition)
		{
			return childPosition;
		}

		@Override
		public boolean hasStableIds()
		{
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
		{
			TextView title;
			ImageView expander;
			if (convertView == null || !(convertView instanceof TextView))
			{
				convertView = getActivity().getLayoutInflater().inflate(R.layout.listitem_upload_doctype_header, null);
			}

			title = (TextView)convertView.findViewById(R.id.listitem_expandable_title);
			expander = (ImageView)convertView.findViewById(R.id.listitem_expandable_expander);

			title.setText(_docTypeGroups.get(groupPosition).getName());
			expander.setImageResource(isExpanded ? R.drawable.upload_expander_downarrow : R.drawable.upload_expander_rightarrow);

			convertView.setClickable(false);
			// onGroupHeaderLongPressed reads these two tags to pick the group to select and to
			// choose between expanding and collapsing.
			convertView.setTag(R.id.id_groupIndex, groupPosition);
			convertView.setTag(R.id.id_isExpanded, isExpanded);
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
		{
			FontFixTextView childTextView;
			if (convertView == null)
			{
				childTextView = (FontFixTextView)getActivity().getLayoutInflater().inflate(R.layout.listitem_doctype, null);
			}
			else
			{
				childTextView = (FontFixTextView)convertView;
			}

			OnBaseDocType dt = (OnBaseDocType)getChild(groupPosition, childPosition);
			if (dt != null)
			{
				childTextView.setText(dt.getName());
			}
			childTextView.setClickable(false);
			return childTextView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition)
		{
			return true;
		}

		List<OnBaseDocTypeGroup> _docTypeGroups;
	}

	/// A listener callback interface used for specifying what is to happen when a user selects
	/// or cancels selecting an upload document type
	public interface DocTypeSelectionListener
	{
		void onDocTypeSelected(OnBaseDocType docType);
		void onDocTypeCancelled();
	}

	private class GetDocTypesRequest extends Request
	{
		public GetDocTypesRequest()
		{
			// Progress is shown in the title only when an earlier response already built an
			// adapter, that is, on a reload. The first load leaves it false.
			_showProgressInTitle = (_adapter != null);
		}

		@Override
		protected boolean getShowProgressInTitle()
		{
			return _showProgressInTitle;
		}

		private boolean _showProgressInTitle;

		@Override
		protected Object run(OnBaseService service)
		{
			// Whatever this returns reaches onResponse as data, where it is cast to the list of
			// groups.
			return service.getDocTypeGroups();
		}

		@Override
		protected boolean getIsCancelable()
		{
			return true;
		}

		@Override
		protected void onCancel()
		{
			super.onCancel();
			// Cancelling the load is reported to the host as cancelling the doc type selection.
			_listener.onDocTypeCancelled();
		}

		@Override
		protected void onResponse(Object data)
		{
			Activity activity = getActivity();
			// A response that arrives after the fragment has detached is dropped, because the
			// adapter, resources and dialog below need an activity.
			if (activity == null)
			{
				return;
			}
			
			List<OnBaseDocTypeGroup> docTypeGroups = (List<OnBaseDocTypeGroup>)data;
			_adapter = new DocTypeExpandableListAdapter(docTypeGroups);
			setListAdapter(_adapter);
			
			// The flag is cleared before the lookup, so later refreshes only reload the list.
			if (isPendingMobilePopAction)
			{
				isPendingMobilePopAction = false;
				// With no id stored, the list simply stays up for a manual choice.
				if (!OnBaseMobilePopManager.hasDocTypeId())
				{
					return;
				}
				long docTypeId = OnBaseMobilePopManager.getAndClearDocTypeId();
				// Groups are searched in order, stopping at the first doc type with a matching id.
				// If id 7 sits in the second group, the first group is scanned in full, then the
				// match in the second is sent to the listener and the method returns.
				for (OnBaseDocTypeGroup docTypeGroup : docTypeGroups)
				{
					boolean noneFound = true;
					List<OnBaseDocType> docTypes = docTypeGroup.getDocTypes();
					for (OnBaseDocType docType : docTypes)
					{
						if (docType.getId() == docTypeId)
						{
							_listener.onDocTypeSelected(docType);
							noneFound = false;
							break;
						}
					}
					// noneFound is false only when this group held the match.
					if (!noneFound)
					{
						return;
					}
				}
				// Reached only when no group holds the id. The id was already cleared above, so
				// the next response will not try it again.
				String errormessage = String.format(getResources().getString(R.string.str_mob_mobilepop_nomodule),
						getResources().getString(R.string.str_mob_upload),
						getResources().getString(R.string.appname),
						getResources().getString(R.string.appname));
				new AlertDialog.Builder(getActivity())
					.setTitle(R.string.str_mob_error)
					.setMessage(errormessage)
					.setPositiveButton(R.string.str_mob_ok, null)
					.create().show();
				// Don't need the keywords.
				OnBaseMobilePopManager.getAndClearKeywords();
			}
		}
	}

	DocTypeSelectionListener _listener;
	DocTypeExpandableListAdapter _adapter;
}
