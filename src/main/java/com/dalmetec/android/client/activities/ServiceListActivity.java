package com.dalmetec.android.client.activities;

import android.app.ListActivity;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalmetec.android.Request;
import com.dalmetec.android.RequestManager;
import com.dalmetec.android.Utility;
import com.dalmetec.android.client.R;
import com.dalmetec.android.receivers.ResetActivityReceiver;
import com.dalmetec.android.receivers.VisibilityReceiver;
import com.dalmetec.android.services.OnBaseService;

/**
 * Base activity for pages that require our Onbase service to be running in order to function. The service provides the
 * base functionality of this application.
 * 
 * During pause/resume, service is clocked out/in, and the screen is refreshed during resume if the service needs authentication.
 * 
 */
public abstract class ServiceListActivity extends ListActivity implements VisibilityReceiver.Disappearing, ResetActivityReceiver.Resettable {
	// Before requesting anything, this activity wants our service loaded
	private OnBaseService  service        = null;

	//Keeps track of an active async task and displays spinner/remembers current spinner
	private RequestManager requestManager = null;

	@Override
	public void onBackPressed() {
		// A TabActivity parent (always a subclass of it) matches; any other parent skips this
		// branch. super.onBackPressed() runs in every case.
		if (getParent() instanceof TabActivity) {
			// If hosted in a tab activity, let the parent handle going back as well
			getParent().onBackPressed();
		}
		super.onBackPressed();
	}

	/**
	 * When service is bound in the app, the following callback will fire. Upon firing, we store the reference to the service until it is
	 * disconnected.
	 */
	private ServiceConnection connection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// This is called when the connection with the service has been established, giving us the service object we can use to interact with the
			// service. Because we have bound to a explicit
			// service that we know is running in our own process, we can cast its IBinder to a concrete class and directly access it.
			service = ((OnBaseService.LocalBinder) binder).getService();
			// A new RequestManager is created on every connection, so the spinner and refresh
			// button are looked up again by setSpinner() after each one.
			requestManager = new RequestManager(ServiceListActivity.this);

			// Connection is the first point where the service exists. onResume cannot clock in
			// before this because binding is asynchronous. Each clockIn, here or in onResume, is
			// matched by clockOut in onPause.
			service.clockIn();

			// Make requests to refresh the screen since this is a new
			// connection
			refresh();
		}

		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			service = null;
		}
	};

	/**
	 * Template method that gets called upon loading into the screen. In here, we bind our service, set title and set item click listener. NOTE that the
	 * layout does NOT contain a title bar, so we set a custom title bar
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_servicelist);

		((TextView) findViewById(R.id.activity_servicelist_empty)).setText(getEmptyText());
		// Passes the activity title through the setTitle override so it also lands in the custom
		// title bar view. This needs setContentView above, or findViewById returns null.
		setTitle(getTitle());

		ListView lv = getListView();
		lv.setTextFilterEnabled(true);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				onItemSelected(adapter.getItemAtPosition(position));
			}
		});

		// Bind to the service that is part of this app. Note that this
		// operation is not blocking. This call here creates the service as
		// well.
		bindService();

		// Registered here and unregistered in onDestroy; keep both pairs in step.
		ResetActivityReceiver.register(this);
		VisibilityReceiver.register(this);
	}

	public void setViewVisibility(boolean isVisible) {
		View content = this.findViewById(android.R.id.content);
		if (content != null) {
			content.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
		}
	}

	/**
	 * adapter must not be null. The list/empty visibility is chosen once, from the adapter's state
	 * when it is assigned; later data changes in the same adapter don't update it.
	 */
	public void setListAdapter(final ListAdapter adapter) {
		setEmptyVisibility(adapter.isEmpty());
		super.setListAdapter(adapter);
	}

	public void setTitle(CharSequence title) {
		((TextView) findViewById(R.id.titlebar_txtvTitle)).setText(title);
		super.setTitle(title);
	}

	public void setTitle(final int titleStringId) {
		((TextView) findViewById(R.id.titlebar_txtvTitle)).setText(titleStringId);
		super.setTitle(titleStringId);
	}

	/**
	 * Safe accessor to the service, should only be used by this thread, from a synchronous method.
	 */
	protected OnBaseService getService() {
		return this.service;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Rebinds on every returned result, whatever the request or result code.
		bindService();
	}

	@Override
	protected void onDestroy() {
		// Unbinding must use the same application context that bindService() bound with.
		getApplicationContext().unbindService(connection);

		ResetActivityReceiver.unregister(this);
		VisibilityReceiver.unregister(this);

		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pause means: user presses back or another activity is popping up
		if (service != null) {
			if (Utility.isAppGoingToBackground(this)) {
				service.handleAppGoingToBackground();
			}
			service.clockOut();
		}
		// The title-bar controls are put back to idle on every pause, whether or not a request is
		// still running.
		if (requestManager != null && requestManager.getSpinner() != null) {
			requestManager.getSpinner().setVisibility(View.GONE);
		}
		if (requestManager != null && requestManager.getRefreshButton() != null) {
			requestManager.getRefreshButton().setEnabled(true);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// service is null on the first resume because binding has not completed yet.
		// onServiceConnected then does the clock-in and refresh itself.
		if (service != null) {
			service.clockIn();
			if (service.needsAuth()) {
				refresh();
			}
		}
	}

	/**
	 * Abstract method that allows subclasses to define their own refresh logic. Identical to a refresh button being clicked.
	 */
	protected abstract void refresh();

	/**
	 * Called when an item is selected from the list of items.
	 *
	 * @param selectedItem Selected item
	 */
	protected abstract void onItemSelected(Object selectedItem);

	/**
	 * When inheriting from this class, the template introduces an empty view reference that displays if the adapter is empty
	 *
	 * @return The text to be displayed if the list is empty
	 */
	protected abstract String getEmptyText();

	protected final void openLauncher() {
		Utility.goHome(getPackageName(), LaunchActivity.class.getName(), this);
	}

	/**
	 * Wires up the request with a 'spinner' when executing
	 * 
	 * @param request
	 */
	protected void runRequest(final Request request) {
		setSpinner();
		// Precondition: the service has connected. Before that, requestManager is null and this
		// throws.
		requestManager.executeRequest(request, getService());
	}

	private void setSpinner() {
		// The views are looked up once per RequestManager and then cached on it.
		if (requestManager.getSpinner() == null) {
			ProgressBar spinner;
			ImageButton refreshButton;
			// When hosted in another activity, the title bar belongs to the parent, so the views
			// are searched there.
			if (getParent() != null) {
				spinner = (ProgressBar) getParent().findViewById(R.id.titlebar_progress);
				refreshButton = (ImageButton) getParent().findViewById(R.id.actionbarbutton_refresh);
			}
			else {
				spinner = (ProgressBar) findViewById(R.id.titlebar_progress);
				refreshButton = (ImageButton) findViewById(R.id.actionbarbutton_refresh);
			}
			requestManager.setSpinner(spinner);
			requestManager.setRefreshButton(refreshButton);
		}
	}

	/**
	 * Starts (if not running) and binds the activity to the OnBase service
	 */
	private void bindService() {
		// Establish a connection with the service. We have a service inside our
		// application process, so we can use an explicit intent
		Intent intent = new Intent();
		intent.setClassName(getPackageName(), OnBaseService.class.getName());
		// BIND_AUTO_CREATE starts the service if it is not running. The binding is tied to the
		// application context, not to this activity's context.
		getApplicationContext().bindService(intent, connection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Called to make the empty text view appear/disappear.
	 *
	 * @param isEmpty - If true, the empty text view will be shown; otherwise it will be hidden.
	 */
	private void setEmptyVisibility(boolean isEmpty) {
		TextView emptyText = (TextView) findViewById(R.id.activity_servicelist_empty);
		TextView refreshText = (TextView) findViewById(R.id.refresh_text);
		// The empty text and the refresh text are never shown together; this method always hides
		// the refresh text.
		if (isEmpty) {
			getListView().setVisibility(View.GONE);
			emptyText.setVisibility(View.VISIBLE);
			refreshText.setVisibility(View.GONE);
		}
		else {
			getListView().setVisibility(View.VISIBLE);
			emptyText.setVisibility(View.GONE);
			refreshText.setVisibility(View.GONE);
		}
	}

	/**
	 * Called to make the refresh text view appear/disappear.
	 * 
	 * @param refreshing - If true, the refresh text view will be shown; otherwise it will be hidden.
	 */
	protected void setRefreshTextVisibility(boolean refreshing) {
		TextView emptyText = (TextView) findViewById(R.id.activity_servicelist_empty);
		TextView refreshText = (TextView) findViewById(R.id.refresh_text);
		// Mirror of setEmptyVisibility: true shows only the refresh text, false shows only the
		// list.
		if (refreshing) {
			getListView().setVisibility(View.GONE);
			emptyText.setVisibility(View.GONE);
			refreshText.setVisibility(View.VISIBLE);
		}
		else {
			getListView().setVisibility(View.VISIBLE);
			emptyText.setVisibility(View.GONE);
			refreshText.setVisibility(View.GONE);
		}
	}

	@Override
	public void onReset() {
		Utility.goHome(getPackageName(), LaunchActivity.class.getName(), this);
	}
}
