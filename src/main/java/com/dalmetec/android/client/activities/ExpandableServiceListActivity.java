/*
 * Base for expandable-list screens that work through OnBaseService. onCreate builds the layout and
 * click handlers, binds the service through the application context and registers the reset and
 * visibility receivers; onDestroy undoes all three. When the service connects, a RequestManager is
 * created, the service is clocked in and the subclass's refresh runs; resume and pause clock in
 * and out again. runRequest shows the title-bar spinner and hands the request to the
 * RequestManager. The visible flag is saved and restored across recreation.
 */
package com.dalmetec.android.client.activities;

import android.app.ExpandableListActivity;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalmetec.android.Request;
import com.dalmetec.android.RequestManager;
import com.dalmetec.android.Utility;
import com.dalmetec.android.client.R;
import com.dalmetec.android.receivers.ResetActivityReceiver;
import com.dalmetec.android.receivers.VisibilityReceiver;
import com.dalmetec.android.services.OnBaseService;

public abstract class ExpandableServiceListActivity extends ExpandableListActivity implements VisibilityReceiver.Disappearing, ResetActivityReceiver.Resettable
{

	private static final String VISIBILITY = "visibility";
	
	private OnBaseService service = null;
	private ServiceConnection connection;
	private RequestManager requestManager;
	/**
	 * This mirrors whether the content view is shown; onSaveInstanceState stores it and onCreate
	 * restores it.
	 */
	private boolean visible = true;
		
	@Override
	public void onBackPressed() 
	{
		// A TabActivity parent (always a subclass of it) handles the back press before this
		// activity does.
		if (getParent() instanceof TabActivity)
		{	
			getParent().onBackPressed();
		}
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_expandableservicelist);
		
		if (savedInstanceState != null && savedInstanceState.containsKey(VISIBILITY))
		{
			setViewVisibility(savedInstanceState.getBoolean(VISIBILITY));
		}
		
		((TextView)findViewById(R.id.activity_expandableservicelist_empty)).setText(getEmptyText());
		
		// Passing the activity's own title back through the override copies it into the custom
		// title bar text view.
		setTitle(getTitle());

		final ExpandableListView expandableListView = getExpandableListView();
		expandableListView.setTextFilterEnabled(true);
		expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() 
		{
			@Override
			public boolean onChildClick(final ExpandableListView parent, final View v,
					final int groupPosition, final int childPosition, final long id) 
			{
				onChildItemSelected(parent.getExpandableListAdapter().getChild(groupPosition, childPosition));
				// Returning true marks the child click as handled.
				return true;
			}
		});
		expandableListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() 
		{
			@Override
			public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) 
			{
				// Only items with a non-negative id go to onGroupHeaderLongPressed; other long
				// presses return false and are not consumed.
				if (id >= 0)
				{
					return onGroupHeaderLongPressed(view);
				}
				
				return false;
			}
		});
		
		// Binding and both receiver registrations are undone in onDestroy, so the two methods must
		// stay paired.
		bindService();
		ResetActivityReceiver.register(this);
		VisibilityReceiver.register(this);
	}
	
	protected abstract String getEmptyText();
	
	protected abstract void refresh();
	
	@Override
	protected void onSaveInstanceState(final Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putBoolean(VISIBILITY, visible);
	}
	
	@Override
	public void setViewVisibility(final boolean visible)
	{
		final View view = findViewById(android.R.id.content);
		if (null != view)
			view.setVisibility((visible) ?  View.VISIBLE :  View.INVISIBLE);
		this.visible = visible;
	}

	@Override
	public void setListAdapter(final ExpandableListAdapter adapter)
	{
		// The empty text or the list is chosen before the adapter is installed. The adapter must
		// not be null.
		setEmptyVisibility(adapter.isEmpty());
		super.setListAdapter(adapter);
	}

	@Override
	public void setTitle(final CharSequence title)
	{
		((TextView)findViewById(R.id.titlebar_txtvTitle)).setText(title);
		super.setTitle(title);
	}
	
	@Override
	public void setTitle(final int titleID)
	{
		((TextView)findViewById(R.id.titlebar_txtvTitle)).setText(titleID);
		super.setTitle(titleID);
	}
	
	protected OnBaseService getService() 
	{
		return service;
	}

	@Override
	protected void onDestroy()
	{
		// Unbinding goes through the application context, the same one bindService used.
		getApplicationContext().unbindService(connection);
		ResetActivityReceiver.unregister(this);
		VisibilityReceiver.unregister(this);
		super.onDestroy();
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		if (null != service)
		{
			// The background check runs before clockOut, while the service is still clocked in.
			if (Utility.isAppGoingToBackground(this))
				service.handleAppGoingToBackground();
			service.clockOut();
		}
		if (null != requestManager)
		{
			// The spinner is hidden and the refresh button re-enabled so the title bar is not left
			// in its busy state after the pause.
			if (null != requestManager.getSpinner())
				requestManager.getSpinner().setVisibility(View.GONE);
			if (null != requestManager.getRefreshButton())
				requestManager.getRefreshButton().setEnabled(true);
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		if (service != null)
		{
			service.clockIn();

			// When the service reports that it needs authentication, the screen is loaded again on
			// resume.
			if (service.needsAuth())
			{
				refresh();
			}
		}
	}
	
	protected void openLauncher()
	{
		Utility.goHome(getPackageName(), LaunchActivity.class.getName(), this);
	}
	
	protected abstract void onChildItemSelected(Object child);
	
	protected abstract boolean onGroupHeaderLongPressed(View toolTipAnchor);
	
	protected void runRequest(final Request request)
	{
		// requestManager is null until the service connects, so this must not be called before
		// onServiceConnected.
		setSpinner();
		requestManager.executeRequest(request, getService());
	}

	private void bindService()
	{
		final Intent intent = new Intent();
		intent.setClassName(getPackageName(), OnBaseService.class.getName());

		connection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(final ComponentName name, final IBinder service)
			{
				// The cast holds because the service is bound in the same process and returns its
				// LocalBinder.
				ExpandableServiceListActivity.this.service = ((OnBaseService.LocalBinder)service).getService();
				requestManager = new RequestManager(ExpandableServiceListActivity.this);
				ExpandableServiceListActivity.this.service.clockIn();
				// The first load happens here rather than in onCreate, because the service and
				// request manager only exist from this point.
				refresh();
			}

			@Override
			public void onServiceDisconnected(final ComponentName name)
			{
				// After a disconnect, getService returns null and the clock calls in onPause and
				// onResume are skipped. requestManager is kept.
				ExpandableServiceListActivity.this.service = null;
			}
		};

		getApplicationContext().bindService(intent, connection, Context.BIND_AUTO_CREATE);
	}
	
	private void setSpinner()
	{
		// The views are looked up only once. When the activity is hosted in a parent, such as a
		// tab host, the title bar belongs to the parent; otherwise it is in this activity's own
		// layout.
		if (requestManager.getSpinner() == null)
		{
            final ProgressBar spinner;
            final ImageButton refreshButton;

            if (getParent() != null)
            {
	            spinner = (ProgressBar)getParent().findViewById(R.id.titlebar_progress);
	            refreshButton = (ImageButton)getParent().findViewById(R.id.actionbarbutton_refresh);
            }
            else
            {
            	spinner = (ProgressBar)findViewById(R.id.titlebar_progress);
            	refreshButton = (ImageButton)findViewById(R.id.actionbarbutton_refresh);
            }
            
			requestManager.setSpinner(spinner);
			requestManager.setRefreshButton(refreshButton);
		}
	}
	
	private void setEmptyVisibility(final boolean empty)
	{
		final TextView emptyView = (TextView)findViewById(R.id.activity_expandableservicelist_empty);
		final TextView tempEmptyView = (TextView)findViewById(R.id.refresh_text);
		// The temporary refresh text is hidden in both branches; only the list or the empty text
		// is shown.
		if (empty)
		{
			getExpandableListView().setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
			tempEmptyView.setVisibility(View.GONE);
		}
		else
		{
			getExpandableListView().setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
			tempEmptyView.setVisibility(View.GONE);
		}
	}
	
	protected void setRefreshTextVisibility(final boolean refreshing)
	{
		final TextView emptyView = (TextView)findViewById(R.id.activity_expandableservicelist_empty);
		final TextView tempEmptyView = (TextView)findViewById(R.id.refresh_text);
		// While refreshing, only the refresh text shows. Otherwise the list is shown even if its
		// adapter is empty.
		if (refreshing)
		{
			getExpandableListView().setVisibility(View.GONE);
			emptyView.setVisibility(View.GONE);
			tempEmptyView.setVisibility(View.VISIBLE);
		}
		else
		{
			getExpandableListView().setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
			tempEmptyView.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onReset() 
	{
		// A reset broadcast sends the user back to the launcher.
		Utility.goHome(getPackageName(), LaunchActivity.class.getName(), this);
	}
}
