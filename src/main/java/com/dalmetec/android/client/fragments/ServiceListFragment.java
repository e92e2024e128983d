package com.dalmetec.android.client.fragments;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.dalmetec.android.Request;
import com.dalmetec.android.RequestManager;
import com.dalmetec.android.Utility;
import com.dalmetec.android.client.R;
import com.dalmetec.android.receivers.VisibilityReceiver;
import com.dalmetec.android.services.OnBaseService;

import java.util.concurrent.Future;

/**
 * Subclassed by fragments that need a service and a list.
 */
public abstract class ServiceListFragment extends ListFragment implements VisibilityReceiver.Disappearing
{
	private OnBaseService _service = null;
	protected RequestManager _requestManager = null;
	protected RequestManager _requestManagerAfterRotate;
	protected boolean _activityRecreated = false;
	protected boolean _visible = true;
	protected boolean _showProgressDialog = false;
	protected Future<?> _futureRequest = null;
	protected Request _request = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		VisibilityReceiver.register(this);
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		bindService();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// ListFragment finds its list by the standard list id, so this layout must contain that
		// list along with servicelist_empty and refresh_text.
		return inflater.inflate(R.layout.fragment_servicelist, container, false);
	}

	@Override
	public void setListAdapter(ListAdapter adapter)
	{
		// The adapter must be non-null, and the view must already exist, because
		// setEmptyVisibility reads views from getView().
		setEmptyVisibility(adapter.isEmpty());
		super.setListAdapter(adapter);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// "The current view hierarchy was created in *ViewCreated", this
		// assures us it has been created
		TextView textView = (TextView) getView().findViewById(R.id.servicelist_empty);
		textView.setText(getEmptyText());
		// If we are not visible to the user, make our view invisible.
		setViewVisibility(_visible);
	}

	private void setSpinner()
	{
		// It is possible that the Spinner is not set yet (request manager is set in service connected)
		// set it prior to executing any request
		if (_requestManager != null && this._requestManager.getSpinner() == null)
		{
			_requestManager.setSpinner((ProgressBar)
				getActivity().findViewById(R.id.titlebar_progress));
			_requestManager.setRefreshButton((ImageButton)getActivity().findViewById(R.id.actionbarbutton_refresh));
		}
	}

	/**
	 * Subclasses must implement this method to do processing as soon as the
	 * service has received a connection and after its onResume method has
	 * fired.
	 */
	protected abstract void onServiceConnected();

	/**
	 * Subclasses must implement this property to return what text should be
	 * shown when there are no items in the list.
	 *
	 * @return The text to be shown when there are no items in the list.
	 */
	protected abstract String getEmptyText();

	/**
	 * Sets whether or not activity destruction and re-creation has occurred.
	 *
	 * @param activityRecreated Whether or not activity destruction and
	 *                          re-creation has occurred.
	 */
	public void setActivityRecreated(boolean activityRecreated)
	{
		this._activityRecreated = activityRecreated;
	}

	/**
	 * Shows the empty text in place of the list, or the list itself.
	 * @param visible True if the empty text should be shown, false to show the list.
	 */
	public void setEmptyVisibility(boolean visible)
	{
		TextView emptyTextView = (TextView)getView().findViewById(R.id.servicelist_empty);
		TextView refreshText = (TextView)getView().findViewById(R.id.refresh_text);
		// Either the list or the empty text is shown; the refresh text is hidden in both cases.
		if (visible)
		{
			getListView().setVisibility(View.GONE);
			emptyTextView.setVisibility(View.VISIBLE);
			refreshText.setVisibility(View.GONE);
		} else
		{
			getListView().setVisibility(View.VISIBLE);
			emptyTextView.setVisibility(View.GONE);
			refreshText.setVisibility(View.GONE);
		}
	}

	public void setRefreshTextVisibility(boolean visible)
	{
		TextView emptyTextView = (TextView)getView().findViewById(R.id.servicelist_empty);
		TextView refreshText = (TextView)getView().findViewById(R.id.refresh_text);
		// When shown, the refresh text replaces both the list and the empty text. When hidden, the
		// list is shown.
		if (visible)
		{
			getListView().setVisibility(View.GONE);
			emptyTextView.setVisibility(View.GONE);
			refreshText.setVisibility(View.VISIBLE);
		} else
		{
			getListView().setVisibility(View.VISIBLE);
			emptyTextView.setVisibility(View.GONE);
			refreshText.setVisibility(View.GONE);
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		VisibilityReceiver.unregister(this);
	}

	@Override
	public void setViewVisibility(boolean visible)
	{
		// The flag is kept without a view and applied in onViewCreated.
		_visible = visible;
		if (getView() != null)
		{
			getView().setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		if (this._service != null)
		{
			this._service.clockOut();
		}
		// This resets a spinner or refresh button left by a request still running at pause.
		if (this._requestManager != null && this._requestManager.getSpinner() != null)
		{
			_requestManager.getSpinner().setVisibility(View.GONE);
		}
		if (this._requestManager != null && this._requestManager.getRefreshButton() != null)
		{
			_requestManager.getRefreshButton().setEnabled(true);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Utility.writeVerbose("onresume");
		if (this._service != null)
		{
			this._service.clockIn();

			/*
			 * Most of the time, after a change to auth, the onServiceConnected
			 * function will get called. However after a passwords force change,
			 * it won't. So we want to call it again, to catch both cases.
			 */
			if (this._service.needsAuth())
			{
				onServiceConnected();
			}
		}
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		if (this._requestManager != null)
		{
			// The dialog is tied to the departing activity. The flag restores it after
			// reconnecting, if a request is still recorded.
			if (this._requestManager.isDialogShowing())
			{
				this._showProgressDialog = true;
				this._requestManager.dismissDialog();
			}

			this._requestManager.fragmentDetached();
			// The manager is kept for the next onServiceConnected, which rebinds it to the new
			// activity so a running request survives rotation.
			this._requestManagerAfterRotate = this._requestManager;
			this._requestManager = null;

			this._activityRecreated = true;
		}

		// Release the service when the activity is detached, also when the connection has not
		// arrived yet: onAttach bound it either way.
		getActivity().getApplicationContext().unbindService(_connection);
	}

	private void bindService()
	{
		Intent intent = new Intent();
		intent.setClassName(getActivity().getPackageName(),
			OnBaseService.class.getName());
		// The application context keeps the binding independent of any one activity instance.
		getActivity().getApplicationContext().bindService(intent, _connection,
			Context.BIND_AUTO_CREATE);
	}

	protected final void runRequest(Request request)
	{
		// Without a manager the request is dropped.
		if (this._requestManager != null)
		{
			setSpinner();

			// It's possible for this receiver to get called with the
			// RequestManager not populated (if you fast screen rotate the
			// device)
			this._requestManager.executeRequest(request, getService());
		}
	}

	protected final OnBaseService getService()
	{
		return this._service;
	}

	private ServiceConnection _connection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// A detached fragment ignores a late connection, leaving _service null.
			if (getActivity() == null)
			{
				return;
			}
			_service = ((OnBaseService.LocalBinder) service).getService();
			_service.clockIn();
			RequestManager.Callback requestManagerCallback = new RequestManager.Callback()
			{
				@Override
				public void setRequest(Future<?> request,
					Request requestExecuting)
				{
					// Recorded so the cancel listener can be attached again after rotation.
					_futureRequest = request;
					_request = requestExecuting;
				}
			};

			if (_requestManagerAfterRotate != null)
			{
				_requestManager = _requestManagerAfterRotate;
				_requestManager.updateContext(getActivity(), requestManagerCallback);
				_requestManager.setProgressDialogCancelListener(_futureRequest, _request);
				_requestManager.fragmentAttached();
			}
			else
			{
				_requestManager = new RequestManager(getActivity(), requestManagerCallback);
			}

			// If there was a progress dialog that was showing upon app pause
			// (ie. rotation though request was running) then we want to show it
			// again with the new RequestManager created from the new activity
			if (_showProgressDialog && _request != null)
			{
				_requestManager.showDialog();
				_showProgressDialog = false;
			}

			// It's not easy to control when services on Android disconnect.
			// Sometimes you will unbind, but onServiceConnected will be called
			// again. So there are times when that method gets called but we
			// don't want to call the child fragment's version of
			// onServiceConnected. Since the child fragment and service are tied
			// together with ServiceListFragment's architecture (via
			// OnBaseService), the child fragment doesn't (and shouldn't) know
			// about the service. We also need the child fragment to run
			// onServiceConnected in some cases. These are the cases where we
			// want the child to run onServiceConnected:
			// -When starting the app or starting the app from the launcher
			// (ActivityRecreated is false in that case) -When rotating a
			// keyguard protected device -When the service has gotten a bad auth
			// or password change.
			if (!_activityRecreated || !_visible
				|| getService().needsAuthOrPasswordChange())
			{
				ServiceListFragment.this.onServiceConnected();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			_service = null;
		}
	};
}
