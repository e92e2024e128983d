package com.dalmetec.android.client.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmetec.android.OnBaseURI;
import com.dalmetec.android.OnBaseWebChromeClient;
import com.dalmetec.android.OnBaseWebViewClient;
import com.dalmetec.android.Request;
import com.dalmetec.android.Utility;
import com.dalmetec.android.client.OnBaseCustomQueryManager;
import com.dalmetec.android.client.R;
import com.dalmetec.android.services.OnBaseService;
import com.dalmetec.android.types.OnBaseCustomQueryFull;
import com.dalmetec.android.types.OnBaseDocument;
import com.dalmetec.android.types.Tuple;

import java.util.Date;
import java.util.Map;

/**
 * Fragment that contains generated custom query form.
 *
 */
public class CustomQueryFormFragment extends ServiceFragment {

	/**
	 * Activity that hosts the CustomQueryFormFragment must implement this interface
	 */
	public interface CustomQueryFormListener {
 		/** 
          * Activity will be notified when a query is submitted. 
         * @param id     custom query id
         * @param name   custom query name
         * @param keys   custom query keyword ids
         * @param values custom query keyword values
         * @param from   starting date
         * @param to     ending date
         */
		void onQuerySubmitted(long id, String name, long[] keys, String[] values, Date from, Date to);
		/**
         * HTML Custom Queries return an array of OnBaseDocument to display to user.     
         * @param id   custom query id
         * @param name custom query name
		 */
		void onQuerySubmitted(long id, String name, OnBaseDocument[] obds);
		/** Activity will be asked to handle request cancellation. */
		void onRequestCanceled();
		/** Activity will be asked for screen layout style. */
		boolean isTabletLayout();
		/** Activity will be asked for custom query id. */
		long getCustomQueryId();
		/** Activity will be asked for custom query name. */
		String getCustomQueryName();
		/**
		 * Activity will be asked to setup the standard form buttons Execute and Clear.
		 */
		void setupFormButtons();
		/**
		 * Activity will be asked to setup the HTML form execute button. 
		 */
		void setupFormButtonsHTML();
		/** Activity will be asked for custom query type. */
		public long getCustomQueryType();
	};
	
	/** Listener for holding Activity. */
	private CustomQueryFormListener _listener;
	
	/**
	 * Tag of the view that had focus when state was saved. onResume looks the view up by this tag
	 * to restore focus. It stays null until a focused view with a tag inside this fragment is
	 * found.
	 */
	private String _focusedViewTag;
	/** Saves cursor beginning position */
	private int _selectionStart;
    /** Saves cursor ending position */
	private int _selectionEnd;
	/** Saved data state before screen change, re-configuration (i.e. rotation) */
	private Tuple.Triple<Map<Long,String>, Date, Date> _savedData;
	/** Currently loaded custom query */
	private OnBaseCustomQueryFull _cq;
	/** Handles the display of generated standard form fields */
	private OnBaseCustomQueryManager _manager;
	/** WebView for displaying HTML retrieved by OnBase */
	private WebView _webview;

	/**
	 * No request is issued when the service connects; the form loads only through refresh().
	 */
	@Override
	protected void onServiceConnected() {}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_customqueryform, container, false);
    }
	
	@Override
	public void onViewCreated(View view, Bundle savedState) {
		super.onViewCreated(view, savedState);
		// setup button styles
		TextView clearButton = (TextView)view.findViewById(R.id.fragment_customqueryform_clearbutton_label);
		clearButton.setText(clearButton.getText().toString().toUpperCase());
		TextView execButton = (TextView)view.findViewById(R.id.fragment_customqueryform_execbutton_label);
		execButton.setText(execButton.getText().toString().toUpperCase());
		_manager = new OnBaseCustomQueryManager(getActivity(), (LinearLayout)view.findViewById(R.id.fragment_customqueryform_list));
	}
	
	@Override
	public void onActivityCreated(Bundle savedState) {
		super.onActivityCreated(savedState);
		// When _cq is already set, the fragment instance kept its fields across a view rebuild, so
		// the form is redrawn from it without a new request. reload=false because the same
		// _webview object is kept and re-attached, so its page is not loaded again.
		if (_cq != null) {
			if (!Utility.isHTMLCustomQueryType(_listener.getCustomQueryType()))
				setCustomQuery(_cq);
			else
				setHTMLCustomQuery(_cq, false);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Re-attaches _webview, which onSaveInstanceState detached from the old layout, and
		// reapplies its settings and clients. This runs on every start.
		setupWebview();
		if (_savedData != null)
			_manager.restoreFormData(_savedData);
	}

	@Override
	public void onResume() {
	    super.onResume();
		// reset focus and cursor to where it was prior to re-configuration
		View fv = getView().findViewWithTag(_focusedViewTag);
		if (fv != null) {
			fv.requestFocus();
			if (fv instanceof EditText) {
				EditText ev = (EditText)fv;
				// Saved positions can exceed the restored text, for example start 5 in a
				// 3-character field. setSelection would throw then, so the cursor is left where it
				// is.
				if (ev.getText() != null && _selectionStart <= ev.getText().length() && _selectionEnd <= ev.getText().length())
					ev.setSelection(_selectionStart, _selectionEnd);
			}
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			_listener = (CustomQueryFormListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement CustomQueryFormListener");
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The page's file chooser was started by the chrome client, so its result goes back there.
		((OnBaseWebChromeClient)_webview.getWebChromeClient()).onActivityResult(requestCode, resultCode, data);
	}
	
	/** Interface with service to pull data */
	public void refresh() {
		// An id of -1 is treated as no query, so nothing is requested.
		if (_listener.getCustomQueryId() != -1L)
			runRequest(new RefreshRequest());
	}
	
	/** 
	 * Reloads cached form
	 */
	public void reloadHTMLFormFromCache() {
		// Requires _cq to be set, because the cached HTML is held on it.
		if (_cq.getFormHTML() != null) {
            Utility.writeVerbose("Reloading the HTML Custom Query form from a cached copy");
			setHTMLCustomQuery(_cq, true);
		}
		else // no cached form available, download it again
			refresh();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Store view state data so that a re-configuration (landscape to portrait, etc.)
		// doesn't interrupt the flow of filling out the form.
		View cf = getActivity().getCurrentFocus();
		// Only a focused view whose tag exists inside this fragment's view is remembered, so focus
		// elsewhere in the activity is ignored. The tag must be a String or the cast below throws.
		if (cf != null && cf.getTag() != null && getView().findViewWithTag(cf.getTag()) != null) {
			_focusedViewTag = (String) cf.getTag();
			if (cf instanceof EditText) {
				EditText cft = (EditText)cf;
				_selectionStart = cft.getSelectionStart();
				_selectionEnd = cft.getSelectionEnd();
			}
		}
		// save custom query manager data
		_savedData = _manager.getEnteredData();
		super.onSaveInstanceState(outState);
		// After its state is saved, the WebView is removed from the old layout so the same
		// instance can be added to the new one in setupWebview. A view can have only one parent.
		_webview.saveState(outState);
		// remove the old webview from the view
		((RelativeLayout)getView().findViewById(R.id.fragment_customqueryform_main)).removeView(_webview);	
	}
	
	/** Handles when user clicks the Execute button */
	public void launchQuery() {
		// hide keyboard
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);	
		// build parameters
		long cqid = _cq.getId();
		String cqname = _cq.getName();
		Tuple.Triple<Map<Long,String>, Date, Date> entered = _manager.getEnteredData();
		Map<Long,String> keywords = entered.first;
		// keys[i] and values[i] come from the same map entry, so each index pairs a keyword id
		// with its value. The order follows the map's iteration order.
		long[] keys = new long[keywords.size()];
		String[] values = new String[keywords.size()];
		int i = 0;
		for (Map.Entry<Long, String> en : keywords.entrySet()) {
			keys[i] = en.getKey();
			values[i] = en.getValue();
			i++;
		}
		Date from = entered.second;
		Date to = entered.third;
		// pass off to listener
		_listener.onQuerySubmitted(cqid, cqname, keys, values, from, to);
	}
	
	/** Clears form to default values */
	public void setManagerQuery() {
		// hide keyboard
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
		// Resets every field to the query's default values.
		_manager.setQuery(_cq);
	}
	
	/** Receive standard OnBase custom query and display to user */
	private void setCustomQuery(OnBaseCustomQueryFull cq) {
		_cq = cq;
		setRefreshTextVisibility(false);
		TextView instr = (TextView)getView().findViewById(R.id.fragment_customqueryform_instr);
		// A standard query uses the generated fields, so the WebView is hidden.
		_webview.setVisibility(View.GONE);
		
		// setup buttons
		if (_listener.isTabletLayout()) { // using fragment from activity layout
			_listener.setupFormButtons();
		} else { // using fragment from listcontainer layout
			// The phone layout shows the fragment's own Execute and Clear bar; the tablet layout
			// asks the activity to set up its buttons instead.
			getView().findViewById(R.id.fragment_customqueryform_bottombar).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.fragment_customqueryform_execbutton).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					launchQuery();
				}
			});
			getView().findViewById(R.id.fragment_customqueryform_clearbutton).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					setManagerQuery();
				}
			});
		}
		
		instr.setText(_cq.getInstructions());
		// Runs last, after the instructions are set, to fill the fields with defaults.
		setManagerQuery();
	}
	
	/** Receive HTML custom query and display to user */
	private void setHTMLCustomQuery(OnBaseCustomQueryFull cq, boolean reload) {
		_cq = cq;
		_webview.setVisibility(View.VISIBLE);
		setRefreshTextVisibility(false);
		
		// setup buttons
		if (_listener.isTabletLayout()) { // using fragment from activity layout
			_listener.setupFormButtonsHTML();
		} else { // using fragment from listcontainer layout
			getView().findViewById(R.id.fragment_customqueryform_bottombar).setVisibility(View.GONE);
		}
		
		// The broker server URL is the base, so relative links in the form resolve against it.
		// Without reload, the WebView keeps what it already shows.
		if (reload) // load the HTML from the custom query
			_webview.loadDataWithBaseURL(Utility.getBrokerServerUrl(getActivity()), cq.getFormHTML(), null, "UTF-8", null);
	}
	
	/** Sets the state of the refresh button and error text **/
	protected void setRefreshTextVisibility(boolean visible) {
		View errtext = getView().findViewById(R.id.refresh_text);
		View main = getView().findViewById(R.id.fragment_customqueryform_main);
		if (visible) {
			errtext.setVisibility(View.VISIBLE);
			main.setVisibility(View.GONE);
		} else {
			errtext.setVisibility(View.GONE);
			main.setVisibility(View.VISIBLE);
		}
	}
	
	/** WebView setup */
	@SuppressLint({ "SetJavaScriptEnabled", "ClickableViewAccessibility" })
	public void setupWebview() {
		if (_webview == null)
			_webview = new WebView(getActivity());
		// Because this runs on every onStart, the id lookup stops the same WebView being added
		// twice to a layout that already holds it.
		if (getView().findViewById(R.id.id_customqueryform_webview) == null) {
			// initial layout setup
			_webview.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			_webview.setId(R.id.id_customqueryform_webview);
			((RelativeLayout)getView().findViewById(R.id.fragment_customqueryform_main)).addView(_webview);
		}
		if (Utility.isHTMLCustomQueryType(_listener.getCustomQueryType()))
			_webview.setVisibility(View.VISIBLE);
		else
			_webview.setVisibility(View.GONE);
		
		WebSettings webSettings = _webview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setUseWideViewPort(true);
		// The WebView stores no passwords or form data typed into the HTML form.
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);
		webSettings.setDisplayZoomControls(false);

		// WebViewClient handles OnBase URLs and MobilePop URLs
		OnBaseWebViewClient client = new OnBaseWebViewClient(this.getActivity()) {
			@Override   
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				final OnBaseURI cmd = new OnBaseURI(url);
				// Returning true stops the WebView from navigating, and the command is handled
				// here. A non-numeric userresponse makes Long.parseLong throw.
				if(isOnBaseUriSupported() && cmd.isOnBaseURL()) {
					String function = cmd.getMethodName();
					if (function.compareToIgnoreCase("HTMLCustomQueryFinished")==0)	{
						long userResponse = Long.parseLong(cmd.getParam("userresponse"));
						new HTMLCustomQueryJavaScriptInterface().HTMLCustomQueryFinished(userResponse);
					} else if (function.compareToIgnoreCase("onError") == 0)
						CustomQueryFormFragment.this.refresh();
					return true;	
				}
				// MobilePop URLs open in another app through ACTION_VIEW. Returning false lets the
				// WebView load any other URL itself.
				if(cmd.isMobilePopURL()) {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					CustomQueryFormFragment.this.startActivity(i);
					return true;
				}
				else
					return false;
			}
		};
		_webview.setWebViewClient(client);
		// The chrome client is installed once and then kept across onStart calls, while the
		// WebViewClient is replaced each time.
		if(_webview.getWebChromeClient() == null) {
			OnBaseWebChromeClient chromeClient = new OnBaseWebChromeClient(this, this) {
			    @Override
			    public void onProgressChanged(WebView view, int progress) {
			    	ProgressBar progressBar = (ProgressBar) CustomQueryFormFragment.this.getActivity().findViewById(R.id.titlebar_progress);
			        // Progress reaches 100 when the page has finished loading; the title bar
			        // spinner is hidden only then.
			        if(progress != 100) {
				        progressBar.setVisibility(View.VISIBLE);
			        } else {
			            progressBar.setVisibility(View.GONE);
			        }
			    }
			};
			_webview.setWebChromeClient(chromeClient);
		}
		// When URI commands are not supported, the page calls the same handlers through the
		// JavaScript object named OBAndroid.
		if(!client.isOnBaseUriSupported()) {	
			_webview.addJavascriptInterface(new HTMLCustomQueryJavaScriptInterface(), "OBAndroid");
		}
		_webview.setOnTouchListener(new View.OnTouchListener(){
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Gives the WebView focus on touch-up so its form fields can take keyboard input.
				// Returning false leaves the event to the WebView.
				if(event.getAction() == MotionEvent.ACTION_UP) {
					if(!v.hasFocus()) {
						v.requestFocus();
					}
				}
				return false;
			}		 
		});
	}

	/** HTML custom query javascript interface to display document returned from results */
	public class HTMLCustomQueryJavaScriptInterface {
		/**
		 * Called when an HTML Custom Query is finished.
		 * @param userResponse indicates what to do after an HTML custom query is finished.
		 */
		@SuppressWarnings("unused")
		@JavascriptInterface
		public void HTMLCustomQueryFinished(final long userResponse) {
			// A response of 1 executes the submitted query; any other value shows the cached form
			// again. Calls through the JavaScript interface arrive off the UI thread, so the view
			// work is posted to it.
			if (userResponse == 1) {
				runRequest(new HTMLCustomQueryPostSubmissionExecuteRequest());
			} else {
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						reloadHTMLFormFromCache();
					}
				});
			}
		}

		/**
		 * Called when an error occurs. We re-download the form when an error occurs.
		 */
		@SuppressWarnings("unused")
		@JavascriptInterface
		public void onError() {
			refresh();
		}
	}

	/** Interface with service to pull data */
	private final class RefreshRequest extends Request {

		/**
		 * Evaluated once when the request is built: progress goes to the title only for a standard
		 * query that is already loaded.
		 */
		private boolean showProgressInTitle = !Utility.isHTMLCustomQueryType(_listener.getCustomQueryType()) && _cq != null;

		@Override
		protected boolean getIsCancelable() { return true; }
		
		@Override
		protected boolean getShowProgressInTitle() {
			// show progress in title ONLY when we load a custom query (not HTML)
			return showProgressInTitle;
		}
		
		@Override
		protected void onCancel() {
			_listener.onRequestCanceled();
		}
		
		@Override
		protected Object run(OnBaseService service) {
			if (Utility.isHTMLCustomQueryType(_listener.getCustomQueryType()))
				return service.getHTMLCustomQuery(_listener.getCustomQueryId());
			else
				return service.getCustomQuery(_listener.getCustomQueryId());
		}
		
		@Override
		protected void onNullResponse() {
			setRefreshTextVisibility(true);
		}
		
		@Override
		protected void onResponse(Object result) {
			// The fragment may have been detached while the request ran.
			if (getActivity() == null) return;
			
			if (Utility.isHTMLCustomQueryType(_listener.getCustomQueryType())) {
				OnBaseCustomQueryFull cq = (OnBaseCustomQueryFull)result;
				// The listener's name replaces the one in the HTML query response.
				cq.setName(_listener.getCustomQueryName()); // take the name from the listener
				setHTMLCustomQuery(cq, true);
			} else
				setCustomQuery((OnBaseCustomQueryFull)result);
		}
	}
	
	/**
	 * Interface with the OnBase Services to pull data. It executes the HTML Custom Query.
	 */
	class HTMLCustomQueryPostSubmissionExecuteRequest extends Request {
		@Override
		protected void onNullResponse() {
			// A null execution result returns the user to the cached form.
			reloadHTMLFormFromCache();
		}

		@Override
		protected boolean getShowProgressInTitle() {
			return false;
		}

		@Override
		protected void onResponse(Object response) {
			if (getActivity() == null) return;

			try {
				// A response that is not an OnBaseDocument[] is only logged, and the listener is
				// not called.
				OnBaseDocument[] obds = (OnBaseDocument[])response;
				_listener.onQuerySubmitted(_listener.getCustomQueryId(), _listener.getCustomQueryName(), obds);
			} catch (ClassCastException ex) {
				Utility.writeError(ex);
			}
		}

		@Override
		protected Object run(OnBaseService service) {
			return service.executeHTMLCustomQuery(_listener.getCustomQueryId());
		}		
	}	
}
