package com.dalmetec.android.client.fragments;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ProgressBar;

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
public abstract class ServiceExpandableListFragment extends ExpandableListFragment
		implements VisibilityReceiver.Disappearing
{
	/**
	 * Only set once the service connection arrives; stays null before that and after
	 * onServiceDisconnected, so every use here checks it first.
	 */
	private OnBaseService _service = null;
	protected RequestManager _requestManager = null;
	protected RequestManager _requestManagerAfterRotate;
	protected Future<?> _futureRequest;
	protected Request _request;
	protected boolean _activityRecreated = false;
	protected boolean _visible = true;
	protected boolean _showProgressDialog;
	private ScaleGestureDetector _pinchZoomDetector;
	/**
	 * True from the moment a second finger touches until the next ACTION_UP. While true, list
	 * touches are consumed and long presses are refused.
	 */
	private boolean _pinchInProgress;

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
	 * Make sure to call this from a subclass.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		setEmptyText(getEmptyText());

		ExpandableListView expandableListView = getExpandableListView();

		expandableListView.setTextFilterEnabled(true);
		expandableListView
			.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
			{
				@SuppressWarnings("SuspiciousMethodCalls")
				@Override
				public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
				{
					ExpandableListAdapter adapter = parent.getExpandableListAdapter();
					Object clickedItem = adapter.getChild(groupPosition, childPosition);
					onChildItemSelected(clickedItem);
					// Returning true marks the click as handled, so the list does nothing else
					// with it.
					return true;
				}
			});

		expandableListView
			.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
			{
				public boolean onItemLongClick(AdapterView<?> av, View v, int position, long id)
				{
					// A negative id or an active pinch refuses the long press without calling the
					// subclass.
					return id >= 0 && !_pinchInProgress && onGroupHeaderLongPressed(v);
				}
			});

		expandableListView.setGroupIndicator(null);
		expandableListView.setChildDivider(getResources().getDrawable(R.drawable.transparent));

		_pinchZoomDetector = new ScaleGestureDetector(getActivity(),
			new ScaleGestureDetector.OnScaleGestureListener()
			{
				float startSpan;

				@Override
				public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector)
				{
					startSpan = scaleGestureDetector.getCurrentSpan();
					return true;
				}

				@Override
				public boolean onScale(ScaleGestureDetector scaleGestureDetector)
				{
					return true;
				}

				@Override
				public void onScaleEnd(ScaleGestureDetector scaleGestureDetector)
				{
					// The sign of the span change picks the action; a zero change does nothing.
					// Example: fingers start 300px apart and end 120px apart, giving -180, which
					// collapses all groups.
					float deltaSpan = scaleGestureDetector.getCurrentSpan() - startSpan;
					if (deltaSpan < 0)
						onCollapseAllGesture();
					else if (deltaSpan > 0)
						onExpandAllGesture();
				}
			});

		getExpandableListView().setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent)
			{
				// Every event goes to the detector first, even ones the list will handle, so it
				// sees the full gesture from the first finger down.
				_pinchZoomDetector.onTouchEvent(motionEvent);

				int pointerCount = motionEvent.getPointerCount();
				boolean consumeTouch = false;

				if (pointerCount > 1)
				{
					consumeTouch = true;
					_pinchInProgress = true;
				}
				else
				{
					// single pointer-pinch in progress
					if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP &&
						_pinchInProgress)
						_pinchInProgress = false;
				}

				// After one finger of a pinch lifts, the remaining single finger keeps being
				// consumed until it too lifts. This stops it from scrolling or clicking the list.
				return consumeTouch || _pinchInProgress;
			}
		});

		getExpandableListView().setVerticalFadingEdgeEnabled(false);
	}

	/**
	 * Subclasses must implement this property to return what text should be
	 * shown when there are no items in the list.
	 *
	 * @return The text to be shown when there are no items in the list.
	 */
	protected abstract String getEmptyText();

	/**
	 * Subclasses must implement this method to do processing as soon as the
	 * service has received a connection and after its onResume method has
	 * fired.
	 */
	protected abstract void onServiceConnected();

	protected abstract void onChildItemSelected(Object selectedItem);

	protected abstract void onItemSelected(Object selectedItem);

	/**
	 * Subclasses must implement this method for whatever processing should be
	 * done when the user long presses in the list. Ie. for multi-select, or
	 * context actions
	 *
	 * @param view The view that was long-pressed.
	 * @return Whether or not the long-press should consume the click event and
	 * let ListView perform some action or ignore it.
	 */
	protected abstract boolean onGroupHeaderLongPressed(View view);

	protected abstract void onExpandAllGesture();

	protected abstract void onCollapseAllGesture();

	protected abstract void refresh();

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		VisibilityReceiver.unregister(this);
	}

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

	@Override
	public void setViewVisibility(boolean visible)
	{
		// The flag is kept even when there is no view yet; onViewCreated applies it later.
		// INVISIBLE keeps the view's layout space.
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
		// The service is clocked out on every pause and clocked in on every resume and connect.
		if (this._service != null)
		{
			this._service.clockOut();
		}
		// This clears any spinner or disabled refresh button left by a request that was still
		// running at pause.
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
			// The dialog's window belongs to the departing activity, so it is dismissed now. The
			// flag brings it back after reconnecting.
			if (this._requestManager.isDialogShowing())
			{
				this._requestManager.dismissDialog();
				this._showProgressDialog = true;
			}

			this._requestManager.fragmentDetached();
			// The manager outlives this activity. The next onServiceConnected finds it here and
			// rebinds it to the new activity, rather than losing the running request.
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
		// Binding through the application context lets the binding outlive a single activity
		// across rotation.
		getActivity().getApplicationContext().bindService(intent, _connection,
			Context.BIND_AUTO_CREATE);
	}

	protected final void runRequest(Request request)
	{
		// Without a manager the request is dropped, not queued.
		if (this._requestManager != null)
		{
			// It's possible for this receiver to get called with the
			// RequestManager not populated (if you fast screen rotate the
			// device)
			setSpinner();
			this._requestManager.executeRequest(request, getService());
		}
	}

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
			// The fragment may already be detached when the connection arrives. In that case
			// nothing is set up and _service stays null.
			if (getActivity() == null)
			{
				return;
			}
			_service = ((OnBaseService.LocalBinder) service).getService();
			_service.clockIn();
			RequestManager.Callback callback = new RequestManager.Callback()
			{
				@Override
				public void setRequest(Future<?> request,
					Request requestExecuting)
				{
					// Records the running future and request so that after rotation the reattached
					// dialog can still cancel them.
					_futureRequest = request;
					_request = requestExecuting;
				}
			};

			if (_requestManagerAfterRotate != null)
			{
				_requestManager = _requestManagerAfterRotate;
				_requestManager.updateContext(getActivity(), callback);
				_requestManager.setProgressDialogCancelListener(_futureRequest, _request);
				_requestManager.fragmentAttached();
			}
			else
			{
				_requestManager = new RequestManager(getActivity(), callback);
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
			// together with ServiceExpandableListFragment's architecture (via
			// OnBaseService), the child fragment doesn't (and shouldn't) know
			// about the service. We also need the child fragment to run
			// onServiceConnected in some cases. These are the cases where we
			// want the child to run onServiceConnected:
			// -When starting the app or starting the app from the launcher
			// (ActivityRecreated is false in that case) -When rotating a
			// keyguard protected device -When the service has gotten a bad auth
			// or password change.
			if (!_activityRecreated || !_visible || getService().needsAuthOrPasswordChange())
			{
				ServiceExpandableListFragment.this.onServiceConnected();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			_service = null;
		}
	};
}
