/*
 * Shows a new-form template in a WebView and relays the page's form actions back to the hosting
 * activity. The host must implement NewFormViewerListener, which supplies the form and receives
 * the save, cancel, negative-button and resume callbacks. refresh configures the WebView if needed
 * and, once the service is bound, showForm either fetches a template through CreateNewFormRequest
 * or loads the cached form file as HTML. The page reaches the fragment through OBAndroid bridge
 * calls or through OnBase URLs caught in shouldOverrideUrlLoading, and both paths end in
 * NewFormJavaScriptInterface. A form saved without closing is opened through a DocumentManager,
 * whose presence then changes what onResume and onDestroy do.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.dalmetec.android.DocumentManager;
import com.dalmetec.android.OnBaseURI;
import com.dalmetec.android.OnBaseWebChromeClient;
import com.dalmetec.android.OnBaseWebViewClient;
import com.dalmetec.android.Request;
import com.dalmetec.android.Utility;
import com.dalmetec.android.client.R;
import com.dalmetec.android.client.activities.ImageViewerActivity;
import com.dalmetec.android.services.OnBaseService;
import com.dalmetec.android.types.OnBaseForm;

import java.io.BufferedReader;
import java.io.FileReader;

public class NewFormViewerFragment extends ServiceFragment
{
	public interface NewFormViewerListener {
		public OnBaseForm getForm();
		public void onNewFormSaved();
		public void onNewFormNegativeButtonClick();
		public void onNewFormCancel();
        public void setActivityIndicatorVisibility(boolean isVisible);
        public void onWebConfigWaitDialogCancel();
        public void onResumeNullDocManager();
        public void onResumeNeedsAuth();
    }
	
	private WebView _viewer = null;
	private OnBaseWebChromeClient _webChromeClient = null;
	private OnBaseForm _form = null;
	private NewFormViewerListener _listener;
	private ProgressDialog _pleaseWaitDialog = null;
	private DocumentManager _docManager = null;
	/**
	 * Set at the end of configureWebView so that refresh configures the WebView only when onStart
	 * has not already done so.
	 */
	private boolean _isWebviewConfigured = false;
	/**
	 * Records a refresh asked for before the service bound; onServiceConnected replays it.
	 */
	private boolean _queuedRefresh = false;
	private boolean _isServiceConnected = false;
	/**
	 * Forces showForm to fetch a fresh template even when the form already has a cached file; it
	 * is cleared when the template response arrives.
	 */
	private boolean _reloadForm = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		return inflater.inflate(R.layout.fragment_newformviewer, container, false);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		configureWebView();
	}
	
	@Override
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);
		try {
			_listener = (NewFormViewerListener) activity;
			// The form is read once, on attach, and is later replaced by each template response.
			_form = _listener.getForm();
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement FormSelectedListener");
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (_webChromeClient != null) {
			// Results are passed on so the chrome client can finish any activity it started.
			_webChromeClient.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void configureWebView()
	{	
		_viewer = (WebView) getView().findViewById(R.id.fragment_imageviewer_webview);
		
		WebSettings settings = _viewer.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true);
        settings.setUseWideViewPort(true);
        settings.setAllowFileAccess(true);
		disableZoomControls(settings);
		settings.setSavePassword(false);
		settings.setSaveFormData(false);

        _listener.setActivityIndicatorVisibility(false);
		
		OnBaseWebViewClient wv = new OnBaseWebViewClient(this.getActivity()) {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, final String url)
			{
				OnBaseURI obUrl = new OnBaseURI(url);
			
				// OnBase URLs are dispatched by method name, ignoring case, to the same methods
				// the bridge exposes; returning true keeps the WebView from navigating, even for a
				// method name that matches nothing.
				if (this.isOnBaseUriSupported() && obUrl.isOnBaseURL()) 
				{
					String methodName = obUrl.getMethodName();
					if(methodName.compareToIgnoreCase("promptCreateNewForm") == 0){
						new NewFormJavaScriptInterface().promptCreateNewForm();
					}
					else if(methodName.compareToIgnoreCase("savedNewForm") == 0){
						new NewFormJavaScriptInterface().savedNewForm();
					}
					else if(methodName.compareToIgnoreCase("saveNoCloseNewForm") == 0){
						// The docid parameter must hold a decimal long, since Long.parseLong
						// throws NumberFormatException otherwise.
						long docId = Long.parseLong(obUrl.getParam("docid"));
						new NewFormJavaScriptInterface().saveNoCloseNewForm(docId);
					}
					else if(methodName.compareToIgnoreCase("cancelNewForm") == 0){
						new NewFormJavaScriptInterface().cancelNewForm();
					}
					return true;		
				}
				else if(obUrl.isMobilePopURL()) {
					// Mobile pop URLs open in an external viewer only after the form modify check
					// runs the callback; any other URL returns false and loads in the WebView.
					performFormModifyCheck(new Runnable()
					{
						@Override
						public void run()
						{
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));  
					        startActivity(intent);
						}
					});
					return true;
				}
				return false;
			}

			@Override
			public void onPageStarted(final WebView view, final String url, final Bitmap favicon)
			{
				super.onPageStarted(view, url, favicon);
	            // The activity indicator is shown only when the please-wait dialog is not already
	            // up, so two progress displays never overlap.
	            if(!_pleaseWaitDialog.isShowing()){
	            	_listener.setActivityIndicatorVisibility(true);
				}
			}
			
			@Override
			public void onPageFinished(final WebView view, final String url) {
				super.onPageFinished(view, url);
				_listener.setActivityIndicatorVisibility(false);
				// Both the activity indicator and the please-wait dialog are cleared when any page
				// finishes.
				_pleaseWaitDialog.dismiss();
			}
		};	
		_viewer.setWebViewClient(wv);
		if (_webChromeClient == null) {
			_webChromeClient = new OnBaseWebChromeClient(this, this);
		}
		_viewer.setWebChromeClient(_webChromeClient);
		// The bridge named OBAndroid is added only when the custom URI scheme is unsupported, so
		// the page uses exactly one of the two routes.
		if(!wv.isOnBaseUriSupported()){        	
			_viewer.addJavascriptInterface(new NewFormJavaScriptInterface(), "OBAndroid");
		}       
		_pleaseWaitDialog = new ProgressDialog(this.getActivity());
        _pleaseWaitDialog.setMessage(getString(R.string.str_mob_pleasewait));
        _pleaseWaitDialog.setIndeterminate(true);
        _pleaseWaitDialog.setCancelable(true);
        // Cancelling the dialog stops the current load and lets the host decide what to do next.
        _pleaseWaitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				_viewer.stopLoading();
                _listener.onWebConfigWaitDialogCancel();
            }
        });
        
		_isWebviewConfigured = true;
	}

	private void disableZoomControls(WebSettings settings)
	{
		// Pinch zoom stays on through setBuiltInZoomControls, while the on-screen zoom buttons are
		// hidden.
		settings.setDisplayZoomControls(false);
	}	
	
	@Override
	public void onPause()
	{
		super.onPause();
		// The timeout notification is scheduled only when the whole app leaves the foreground.
		// onResume cancels it.
		// Before the service binds there is nothing to schedule, as in onResume.
		if (getService() != null && Utility.isAppGoingToBackground(this.getActivity())) {
			OnBaseService svc = getService();
			svc.setFormViewerActivity(getActivity().getClass());
			svc.scheduleTimeoutNotification();
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (_form != null) {
			_form.cleanCache();
		}
		if (_webChromeClient != null) {
			_webChromeClient.cleanup();
		}
		if (_docManager != null) {
			_docManager.revokeRightsToDocument();
		}
	}
	
	public void refresh()
	{
		if (!_isWebviewConfigured) {
			configureWebView();
		}
		
		// Until onServiceConnected runs, a refresh is only queued, since the template request
		// needs the service.
		if (!_isServiceConnected) {
			_queuedRefresh = true;
		}
		else {
			showForm();
		}
	}
	
	private void showForm()
	{
		// On the fetch path the template response calls showForm again, and with the flag cleared
		// and a file present it takes the file branch.
		if((_form.getFile() == null) || _reloadForm)
		{
			_pleaseWaitDialog.show();
            runRequest(new CreateNewFormRequest());
		}
		else
		{
			try {
				
				// The file is read in chunks of up to 1024 characters and joined, then loaded as
				// HTML with the broker server URL as base so relative links resolve against the
				// server.
				BufferedReader reader = new BufferedReader(new FileReader(_form.getFile()));
				char[] buf = new char[1024];
				StringBuilder formImageHtmlContent = new StringBuilder();
				int i = 0;

				while((i = reader.read(buf)) != -1) {
					formImageHtmlContent.append(buf, 0, i);
				}
	
				reader.close();
				String baseURL = Utility.getBrokerServerUrl(getActivity());
				_viewer.loadDataWithBaseURL(baseURL, formImageHtmlContent.toString(), null, "UTF-8", null);
			}
			catch(Exception e){
				// A read or load failure is only logged, and no page is loaded.
				Utility.writeError(e);
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// A DocumentManager exists only after saveNoCloseNewForm, so its presence means the user
		// is returning from the saved document's viewer.
		if (_docManager != null) {
			_docManager.cleanCache();
			_listener.onResumeNullDocManager();
		} else {
			OnBaseService svc = getService();
			if (svc != null) {
				// The timeout notification scheduled in onPause is cancelled on return, then the
				// service's auth state is checked.
				svc.cancelTimeoutNotification();
				if(svc.needsAuth()) {
					_listener.onResumeNeedsAuth();
				}
			}
		}
	}
	
	private final class CreateNewFormRequest extends Request {
		@Override
		protected Object run(OnBaseService service) {
			return service.getNewFormTemplate(_form);
		}
		@Override
		protected void onResponse(Object response) {
			// A response arriving after the fragment detached is dropped without touching the UI.
			if (getActivity() == null) {
				return;
			}
			_form = (OnBaseForm) response;
			_reloadForm = false;
			showForm();
		}
	}
	
    public class NewFormJavaScriptInterface {
		
        // Bridge calls arrive on a background thread, and URL calls on the main thread; the dialog,
        // toast and request work is run on the main thread either way.
        @JavascriptInterface
		public void promptCreateNewForm(){
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

					alertDialogBuilder.setMessage(R.string.str_mob_prompt_new_form);
					alertDialogBuilder.setTitle(R.string.str_mob_form_saved);
					alertDialogBuilder.setPositiveButton(R.string.str_mob_yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which)
						{
							// Choosing yes sets the reload flag so showForm fetches a new blank
							// template instead of showing the cached file.
							_reloadForm = true;
							_pleaseWaitDialog.show();
							showForm();
						}
					});

					alertDialogBuilder.setNegativeButton(R.string.str_mob_no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which)
						{
							_listener.onNewFormNegativeButtonClick();
						}
					});

					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
				}
			});
		}
		
        @JavascriptInterface
		public void savedNewForm(){
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getActivity(), R.string.str_mob_form_saved, Toast.LENGTH_SHORT).show();
					_listener.onNewFormSaved();
				}
			});
		}
		
        @JavascriptInterface
		public void saveNoCloseNewForm(final long documentId){
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getActivity(), R.string.str_mob_form_saved, Toast.LENGTH_SHORT).show();
					// The manager opens the saved document in ImageViewerActivity and sends its
					// requests through this fragment's runRequest; keeping it in the field drives
					// the later onResume and onDestroy steps.
					_docManager = new DocumentManager(NewFormViewerFragment.this.getActivity(), ImageViewerActivity.class.getName(), new DocumentManager.RequestRunnerCallback()
					{
						@Override
						public void runRequest(Request request)
						{
							NewFormViewerFragment.this.runRequest(request);
						}
					});
					_docManager.viewDocument(documentId, _form.getName());
				}
			});
		}
		
        @JavascriptInterface
		public void cancelNewForm(){
			// Unlike the other bridge methods, this calls the listener directly on whichever
			// thread delivered the call.
			_listener.onNewFormCancel();	
		}
	}
	
	@Override
	protected void onServiceConnected() {
		_isServiceConnected = true;
		if (_queuedRefresh) {
			// The connected flag is already set, so this refresh shows the form at once instead of
			// queueing again.
			refresh();
			_queuedRefresh = false;
		}
	}
	
	public void onBackPressed()
	{
		_viewer.stopLoading();
	}
	
	public void performFormModifyCheck(final Runnable callback)
	{
		// The callback runs only if the shared modify check lets it proceed.
		Utility.performFormModifyCheck(_viewer, getActivity(), callback);
	}
}
