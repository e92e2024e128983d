package com.dalmetec.android.client.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.dalmetec.android.PermissionRequestListener;
import com.dalmetec.android.Request;
import com.dalmetec.android.RequestManager;
import com.dalmetec.android.Utility;
import com.dalmetec.android.client.R;
import com.dalmetec.android.receivers.VisibilityReceiver;
import com.dalmetec.android.services.OnBaseService;

import java.util.concurrent.Future;

/**
 * Subclassed by fragments that need a service
 */
public abstract class ServiceFragment extends Fragment
	implements VisibilityReceiver.Disappearing, PermissionRequestListener
{
	private static final int LOCATION_PERMISSION_REQUEST = 1;

	private OnBaseService _service = null;
	protected RequestManager _requestManager = null;
	protected RequestManager _requestManagerAfterRotate;
	protected boolean _activityRecreated = false;
	protected boolean _visible = true;
	protected boolean _forceServiceConnected = false;
	protected boolean _showProgressDialog = false;
	protected Future<?> _futureRequest = null;
	protected Request _request = null;
	/**
	 * Holds only the latest request; a second call before the manager exists replaces the first.
	 */
	protected Request _pendingRequest = null; // Used when runRequest is called before the _requestManager is created

	private GeolocationPermissions.Callback _geolocationPermissionCallback = null;
	private String _geolocationOrigin = null;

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
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// If we are not visible to the user, make our view invisible.
		setViewVisibility(_visible);
	}

	/**
	 * Subclasses must implement this method to do processing as soon as the
	 * service has received a connection and after its onResume method has
	 * fired.
	 */
	protected abstract void onServiceConnected();

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		VisibilityReceiver.unregister(this);
	}

	@Override
	public void setViewVisibility(boolean visible)
	{
		_visible = visible;
		// The flag is stored even without a view; onViewCreated applies it.
		if (getView() != null)
		{
			getView().setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Clocks out on every pause; onResume and each new connection clock back in.
		if (this._service != null)
		{
			this._service.clockOut();
		}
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
			// The dialog's window belongs to the departing activity. The flag makes it reappear
			// after reconnecting, if a request is still recorded.
			if (this._requestManager.isDialogShowing())
			{
				this._showProgressDialog = true;
				this._requestManager.dismissDialog();
			}

			this._requestManager.fragmentDetached();
			// The manager outlives this activity and is rebound to the new one in the next
			// onServiceConnected, keeping a running request alive.
			this._requestManagerAfterRotate = this._requestManager;
			this._requestManager = null;

			this._activityRecreated = true;
		}

		// Release the service when the activity is detached, also when the connection has not
		// arrived yet: onAttach bound it either way.
		getActivity().getApplicationContext().unbindService(_connection);
	}

	@Override
	public void onGeolocationPermissionRequest(String origin, GeolocationPermissions.Callback callback)
	{
		// If the permission is already granted, the answer goes straight back. The last argument,
		// false, tells the WebView not to remember the choice.
		if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
			== PackageManager.PERMISSION_GRANTED)
			callback.invoke(origin, true, false);
		else
		{
			// Only one pending geolocation request is held; a second request before the result
			// overwrites the first callback.
			_geolocationPermissionCallback = callback;
			_geolocationOrigin = origin;
			requestPermissions(
				new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
				LOCATION_PERMISSION_REQUEST);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// A result with no grant entries, for example from a cancelled dialog, leaves the callback
		// stored and unanswered.
		if (requestCode == LOCATION_PERMISSION_REQUEST && grantResults.length > 0 &&
			_geolocationPermissionCallback != null && _geolocationOrigin != null)
		{
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
				_geolocationPermissionCallback.invoke(_geolocationOrigin, true, false);
			else
				_geolocationPermissionCallback.invoke(_geolocationOrigin, false, false);

			// These are cleared so the same callback is never answered twice.
			_geolocationPermissionCallback = null;
			_geolocationOrigin = null;
		}
	}

	private void bindService()
	{
		Intent intent = new Intent();
		intent.setClassName(getActivity().getPackageName(),
			OnBaseService.class.getName());
		getActivity().getApplicationContext().bindService(intent, _connection,
			Context.BIND_AUTO_CREATE);
	}

	public boolean isRequestManagerNull()
	{
		return _requestManager == null;
	}

	public void setForceServiceConnected(boolean forceServiceConnected)
	{
		this._forceServiceConnected = forceServiceConnected;
	}

	protected final void runRequest(Request request)
	{
		if (_requestManager != null)
		{
			// It's possible for this receiver to get called with the
			// RequestManager not populated (if you fast screen rotate the
			// device)
			setSpinner();
			this._requestManager.executeRequest(request, getService());
		}
		else
			_pendingRequest = request;
	}

	/**
	 * Callers must ensure _requestManager is non-null. The title bar views are looked up again
	 * while the spinner is still null.
	 */
	private void setSpinner()
	{
		// It is possible that the Spinner is not set yet (request manager is set in service connected)
		// set it prior to executing any request
		if (this._requestManager.getSpinner() == null)
		{
			_requestManager.setSpinner((ProgressBar)
				getActivity().findViewById(R.id.titlebar_progress));
			_requestManager.setRefreshButton((ImageButton)
				getActivity().findViewById(R.id.actionbarbutton_refresh));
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
			// If the fragment was detached before the connection arrived, nothing is set up and
			// _service stays null.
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
					// Kept so the reattached dialog can still cancel this request after rotation.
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
			// together with ServiceFragment's architecture (via
			// OnBaseService), the child fragment doesn't (and shouldn't) know
			// about the service. We also need the child fragment to run
			// onServiceConnected in some cases. These are the cases where we
			// want the child to run onServiceConnected:
			// -When starting the app or starting the app from the launcher
			// (ActivityRecreated is false in that case) -When rotating a
			// keyguard protected device -When the service has gotten a bad auth
			// or password change -When it has been forced via
			// setForceServiceConnected.
			if (!_activityRecreated || !_visible
				|| _forceServiceConnected
				|| getService().needsAuthOrPasswordChange())
			{
				ServiceFragment.this.onServiceConnected();
			}
			// This is a one-shot flag: it is cleared on every connection whether or not it forced
			// the subclass call.
			_forceServiceConnected = false;
			// The queued request is replayed after the subclass's onServiceConnected, so its setup
			// is done first. By then the manager exists, so it runs rather than being queued
			// again.
			if (_pendingRequest != null)
			{
				runRequest(_pendingRequest);
				_pendingRequest = null;
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			_service = null;
		}
	};
}
