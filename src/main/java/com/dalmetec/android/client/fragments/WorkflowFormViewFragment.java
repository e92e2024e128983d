/*
 * Shows a workflow form's HTML in a WebView and passes the form's actions back to native code, but
 * only when the stored broker version is at least 4. onAttach must run first: it binds the host
 * activity as listener, which later supplies the form HTML and receives every outcome. The HTML
 * loads with the broker server URL as base once the service connects and needs no reauth. Form
 * actions arrive either as intercepted URLs or through the OBAndroid JavaScript bridge. resumeTask
 * sends a ContinueFormTaskRequest, and TaskManager then reports a finished or suspended task, or
 * an error, to the host.
 */
package com.dalmetec.android.client.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.dalmetec.android.OnBaseURI;
import com.dalmetec.android.OnBaseWebChromeClient;
import com.dalmetec.android.OnBaseWebViewClient;
import com.dalmetec.android.Request;
import com.dalmetec.android.TaskManager;
import com.dalmetec.android.Utility;
import com.dalmetec.android.client.R;
import com.dalmetec.android.client.activities.DocInfoSwipeActivity;
import com.dalmetec.android.services.OnBaseService;
import com.dalmetec.android.types.OnBaseResumeTaskInfo;
import com.dalmetec.android.types.OnBaseTask;
import com.dalmetec.android.types.OnBaseTaskInfo;

public class WorkflowFormViewFragment extends ServiceFragment {

	/**
	 * Replaced each time onCreateView runs; configureWebView sets it up afterwards.
	 */
	WebView _viewer = null;
	OnBaseWebChromeClient _webChromeClient = null;
	/**
	 * Form HTML copied from the listener in configureWebView and loaded by showForm.
	 */
	String _form = null;
	/**
	 * Created in configureWebView and set to null in onDetach, so callers must check it for null.
	 */
	ProgressDialog _pleaseWaitDialog = null;
	WorkflowFormViewListener fragmentListener = null;
	/**
	 * Stays null when the broker version check fails, because onActivityCreated returns before
	 * creating it.
	 */
	TaskManager _taskManager;

	/**
	 * The host activity must implement this; onAttach casts the activity to it.
	 */
	public interface WorkflowFormViewListener {
		void onCancel();

		void onPageStarted(boolean pleaseWaitShowing);

		void onPageFinished();

		String getForm();

		void onFormNeedReauth();

		void onTaskFinished(OnBaseTaskInfo completedTaskInfo);

		void onSuspendedTask(OnBaseTaskInfo suspendedTaskInfo);

		void onErrorReceived(OnBaseTaskInfo errorTaskInfo);
	}

	public WorkflowFormViewFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		FragmentActivity parent = getActivity();

		FrameLayout frame = new FrameLayout(parent);
		frame.addView(_viewer = new WebView(parent), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
		        FrameLayout.LayoutParams.FILL_PARENT));

		return frame;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// An unset preference reads as 1, which is below 4, so the not-supported dialog appears.
		long brokerVer = PreferenceManager.getDefaultSharedPreferences(getActivity()).getLong(
		        "prefBrokerVersion", 1L);

		// Display message if server doesn't support action.
		if (brokerVer < 4L) {
			AlertDialog.Builder bldNotSupported = new AlertDialog.Builder(getActivity());
			bldNotSupported.setTitle(R.string.str_mob_action_not_supported);
			bldNotSupported.setMessage(R.string.str_mob_action_not_supported_for_server);

			bldNotSupported.setPositiveButton(R.string.str_mob_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					fragmentListener.onCancel();
				}
			});

			AlertDialog alrtNotSupported = bldNotSupported.create();
			// This covers back-press and outside-touch dismissal. Pressing OK dismisses without
			// cancelling, so only its own listener runs.
			alrtNotSupported.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					fragmentListener.onCancel();
				}
			});
			alrtNotSupported.show();

			// Returning here skips configureWebView and the TaskManager, so no form is ever
			// loaded.
			return;
		}

		configureWebView();

		// TaskManager sends its requests through this fragment's runRequest, and an invalid
		// keyword reloads the form through refresh.
		_taskManager = new TaskManager(getActivity(), new TaskManager.Callback() {
			@Override
			public void runRequest(Request request) {
				WorkflowFormViewFragment.this.runRequest(request);
			}

			@Override
			public void onInvalidKeyword() {
				refresh();
			}

			@Override
			public void onDocNotLocked(OnBaseTaskInfo info) {
				fragmentListener.onErrorReceived(info);
			}

			@Override
			public void onDocNotInQueue(OnBaseTaskInfo info) {
				fragmentListener.onErrorReceived(info);
			}

			@Override
			public void onInvalidOwnership(OnBaseTaskInfo info) {
				fragmentListener.onErrorReceived(info);
			}

			@Override
			public void onTaskFinished(OnBaseTaskInfo info) {
				fragmentListener.onTaskFinished(info);
			}
		}) {
			@Override
			public void processSuspendedTask(OnBaseTaskInfo taskInfo) {
				fragmentListener.onSuspendedTask(taskInfo);
			}

			// Left empty, so no choice of task types is offered from this screen.
			@Override
			public void showTaskTypesDialog(long queueId, long ownershipType, OnBaseTask[] tasks) {
			}
		};
	}

	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Check that the activity is using our interface
		try {
			fragmentListener = (WorkflowFormViewListener) activity;
		} catch (ClassCastException e) {
			// Fails fast when the activity lacks the listener interface.
			throw new ClassCastException(activity.toString() + " must implement WorkflowFormViewListener");
		}
	}

	@Override
	public void onDetach() {
		if (_pleaseWaitDialog != null && _pleaseWaitDialog.isShowing()) {
			_pleaseWaitDialog.dismiss();
		}
		// Clearing the field makes the later onPageFinished skip its dismiss.
		_pleaseWaitDialog = null;

		super.onDetach();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (_webChromeClient != null) {
			// Results from the DocInfoSwipeActivity launch, which uses request code 0, also arrive
			// here.
			_webChromeClient.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void configureWebView() {

		// Read once here, so later changes to the listener's form are not seen until this runs
		// again.
		_form = fragmentListener.getForm();

		WebSettings settings = _viewer.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setLoadWithOverviewMode(true);
		settings.setBuiltInZoomControls(true);
		settings.setUseWideViewPort(true);
		settings.setSavePassword(false);
		settings.setSaveFormData(false);

		disableZoomControls(settings);

		OnBaseWebViewClient webClient = new OnBaseWebViewClient(getActivity()) {

			// An OnBase URL with method displayDocument and docid=42 opens document 42 in native
			// code. Any OnBase URL is consumed (true) even if its method matches neither name, and
			// true also stops the WebView from navigating.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				OnBaseURI mobileURI = new OnBaseURI(url);
				if (isOnBaseUriSupported() && mobileURI.isOnBaseURL()) {
					String methodName = mobileURI.getMethodName();
					if (methodName.compareToIgnoreCase("displayDocument") == 0) {
						long docid = Long.parseLong(mobileURI.getParam("docid"));
						String docname = mobileURI.getParam("docname");
						new WorkflowFormTaskJavaScriptInterface().displayDocument(docid, docname);
					} else if (methodName.compareToIgnoreCase("resumeTask") == 0) {
						long userResponse = Long.parseLong(mobileURI.getParam("userresponse"));

						new WorkflowFormTaskJavaScriptInterface().resumeTask(userResponse);
					}
					return true;
				} else if (mobileURI.isMobilePopURL()) {
					// The external ACTION_VIEW intent starts only if the modify-check helper runs
					// this Runnable.
					performFormModifyCheck(new Runnable() {
						@Override
						public void run() {
							Intent navigateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(navigateIntent);
						}
					});
					return true;
				}
				return false;
			}

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Tells the host whether the wait dialog is currently showing.
				fragmentListener.onPageStarted(_pleaseWaitDialog.isShowing());
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				fragmentListener.onPageFinished();

				if (_pleaseWaitDialog != null) {
					_pleaseWaitDialog.dismiss();
				}
			}
		};

		// Create the webViewClient object to display
		// the Client Task correctly on the mobile device
		_viewer.setWebViewClient(webClient);

		// Kept across calls so its state carries over; onDestroy cleans it up.
		if (_webChromeClient == null) {
			_webChromeClient = new OnBaseWebChromeClient(this, this);
		}
		_viewer.setWebChromeClient(_webChromeClient);

		// The bridge is added only when OnBase URLs are not handled, so each action has a single
		// route into native code.
		if (!webClient.isOnBaseUriSupported()) {
			_viewer.addJavascriptInterface(new WorkflowFormTaskJavaScriptInterface(), "OBAndroid");
		}

		_pleaseWaitDialog = new ProgressDialog(getActivity());
		_pleaseWaitDialog.setMessage(getString(R.string.str_mob_pleasewait));
		_pleaseWaitDialog.setIndeterminate(true);
		// A cancel (for example, the back key) stops loading and closes the form through the host.
		_pleaseWaitDialog.setCancelable(true);
		_pleaseWaitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				_viewer.stopLoading();
				fragmentListener.onCancel();
			}
		});
	}

	public class WorkflowFormTaskJavaScriptInterface {

		@JavascriptInterface
		public void resumeTask(long userResponse) {
			WorkflowFormViewFragment.this.resumeTask(userResponse);
		}

		@JavascriptInterface
		public void displayDocument(long docId, String docName) {
			Intent intent = new Intent();
			// An explicit intent to DocInfoSwipeActivity in this app's own package, carrying the
			// document id and name as extras.
			intent.setClassName(WorkflowFormViewFragment.this.getActivity().getPackageName(),
			        DocInfoSwipeActivity.class.getName());
			intent.putExtra("com.dalmetec.android.DOCID", docId);
			intent.putExtra("com.dalmetec.android.NAME", docName);

			WorkflowFormViewFragment.this.startActivityForResult(intent, 0);
		}
	}

	public void resumeTask(long userResponse) {
		// The response reaches ContinueFormTaskRequest.onResponse, which hands it to the
		// TaskManager.
		runRequest(new ContinueFormTaskRequest(userResponse));
	}

	private void disableZoomControls(WebSettings settings) {
		settings.setDisplayZoomControls(false);
	}

	public void onBackPressed() {
		_viewer.stopLoading();
		// Does the same as cancelling the wait dialog.
		fragmentListener.onCancel();
	}

	@Override
	public void onPause() {
		super.onPause();
		// This runs only when the whole app is leaving the foreground. The service records this
		// activity class and schedules a timeout notification, which onResume cancels. Before the
		// service binds there is nothing to schedule, as in onResume.
		if (getService() != null && Utility.isAppGoingToBackground(getActivity())) {
			OnBaseService service = getService();
			service.setFormViewerActivity(getActivity().getClass());
			service.scheduleTimeoutNotification();
		}
	}

	@Override
	public void onResume() {
		// A return to the foreground cancels the pending timeout, and a service that needs auth
		// sends the host to reauth.
		OnBaseService service = getService();
		if (service != null) {
			service.cancelTimeoutNotification();
			if (service.needsAuth()) {
				fragmentListener.onFormNeedReauth();
			}
		}
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (_webChromeClient != null) {
			_webChromeClient.cleanup();
		}
	}

	/**
	 * Loads only when the service is bound and authenticated; it runs on service connect and on an
	 * invalid keyword.
	 */
	protected void refresh() {
		OnBaseService service = getService();
		if (service != null && !service.needsAuth()) {
			showForm();
		}
	}

	private void showForm() {
		try {
			String serverUrl;

			// Shown before loading starts; onPageFinished or a cancel closes it.
			_pleaseWaitDialog.show();

			serverUrl = Utility.getBrokerServerUrl(getActivity());
			// The broker URL as base makes relative links in the form resolve against the server.
			// Any failure is logged and not rethrown.
			_viewer.loadDataWithBaseURL(serverUrl, _form, null, "UTF-8", null);

		} catch (Exception e) {
			Utility.writeError(e);
		}
	}

	@Override
	protected void onServiceConnected() {
		refresh();
	}

	final protected class ContinueFormTaskRequest extends Request {
		long userResponse;

		public ContinueFormTaskRequest(long userResponse) {
			this.userResponse = userResponse;
		}

		@Override
		protected void onResponse(Object response) {
			// The service must return an OnBaseTaskInfo here, since the response is cast without a
			// check.
			_taskManager.decodeTaskInfo((OnBaseTaskInfo) response);
		}

		@Override
		protected Object run(OnBaseService service) {
			OnBaseResumeTaskInfo resumeTaskInfo = new OnBaseResumeTaskInfo();
			resumeTaskInfo.setUserResponse(userResponse);
			return service.resumeTask(resumeTaskInfo);
		}

		@Override
		protected boolean getShowProgressInTitle() {
			return false;
		}
	}

	public void performFormModifyCheck(Runnable function) {
		Utility.performFormModifyCheck(_viewer, getActivity(), function);
	}

}
