/*
 * Runs requests against an OnBaseService on a shared daemon thread pool and hands each result back
 * through a Handler, while showing either a title spinner or a modal progress dialog. When a
 * service needs authentication or a password change and a request requires a session,
 * executeRequest parks the request in a static queue and starts a login flow instead. A
 * test-connection request chooses between a username/password dialog and a WebView
 * identity-provider dialog; then a connect request runs, followed by an optional password change
 * and login banners. The queue is replayed by onSuccessfulLoginReturned, which a CONNECT broadcast
 * or the banner OK button triggers. Static fields carry the queue, the logging flag and typed
 * password text across instances, so a detached fragment can restore its dialog.
 */
package com.dalmetec.android;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalmetec.android.services.OnBaseService;
import com.dalmetec.android.types.OnBaseIdPInfo;
import com.dalmetec.android.types.Tuple;
import com.dalmetec.android.views.FontFixTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * Executes requests on a background thread. Displays a progress spinner or
 * dialog while executing a request. Queues requests while a login or password
 * change is in progress.
 */
public final class RequestManager extends BroadcastReceiver {
	/**
	 * Receives the running future and request when the progress dialog is shown for it, and
	 * null/null once that dialog goes away, so the host can track or cancel it; stays null when
	 * the one-argument constructor is used.
	 */
	private Callback	_callback			= null;
	private Context	_context;
	/**
	 * Set while the hosting fragment is gone. Dismiss listeners check it and skip the reset
	 * broadcast and the disconnect, because the dismissal then comes from fragmentDetached rather
	 * than from the user.
	 */
	private boolean	_fragmentDetached	= false;
	/**
	 * Built with no Looper argument, so it binds to the looper of the thread that constructs the
	 * manager, and every result is delivered on that thread.
	 */
	private Handler _handler;
	private ProgressBar _spinner;
	/**
	 * _dlg is the modal progress dialog for requests that don't show progress in the title, and a
	 * touch outside does not close it; _idpLoadingDialog covers WebView page loads, and a touch
	 * outside does close it.
	 */
	private ProgressDialog _dlg, _idpLoadingDialog;

    /**
     * Shared by every instance. The cached pool starts a thread for each concurrent request and
     * reuses idle ones; the threads are daemons, so pending work does not keep the process alive.
     */
    private static final ExecutorService _executorPrime = Executors.newCachedThreadPool(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            final Thread thread = new Thread(r);
            thread.setDaemon(true);
            thread.setName("Worker & Parasite Thread");
            return thread;
        }
    });
    
    
	/**
	 * Requests held back during a login, each paired with the service it must run on.
	 * executeRequest fills it, onSuccessfulLoginReturned replays it in insertion order, and
	 * dismiss listeners clear it when a login or password change is abandoned.
	 */
	private static final LinkedList<Tuple.Pair<Request, OnBaseService>>	_queue		= new LinkedList<Tuple.Pair<Request, OnBaseService>>();
	/**
	 * True from the first queued session request until the login is submitted or its dialog is
	 * dismissed; while true, further session requests only join the queue instead of opening a
	 * second dialog.
	 */
	private static boolean	_isLogging										= false;
	
	// used to store the password field states on fragment detached
	private static String	_newPasswordField								= "";
	private static String	_verifyPasswordField							= "";
	/**
	 * Null means nothing was saved; standardLoginDialog then sets null text, which leaves the
	 * field empty.
	 */
	private static String	_password										= null;
	/**
	 * The caret or selection saved along with _password; standardLoginDialog applies it only when
	 * both ends fit within the restored text.
	 */
	private static int		_pwSelectionEnd									= 0;
	private static int		_pwSelectionStart								= 0;
	
	// used to see which login was successfully used
	private boolean			_hasSuccessfullyLoggedIn;
	/**
	 * Each flag is set just before a deliberate dismiss, so the matching dismiss listener can tell
	 * success from the user backing out; the listener resets it to false.
	 */
	private boolean			_hasSuccessfullyChangedPassword;
	
	/**
	 * Number of running requests that show the title spinner, shared by all instances; it changes
	 * only in the two class-synchronized methods below.
	 */
	private static byte	_backgroundCount								= 0;
	private ImageButton	_refreshButton;
	
	/**
	 * The service that the latest connect or password-change request was sent through; dismiss
	 * listeners and onReceive use its LocalBroadcastManager to unregister this receiver.
	 */
	private OnBaseService	_loginService;
	/**
	 * Static index into the service's banners; the arrow buttons keep it within 0..count-1, and it
	 * is reset to 0 after a successful login.
	 */
	private static int	_loginBannerIndex								= 0;
	
	// Main window.
	private Dialog _loginDialog;
	
	// Password change window.
	private Dialog _passChangeDialog;
	
	// Login banner dialog.
	private Dialog	_loginBannersDialog;
	
	// Indicates whether a test connection request has been sent.
	private boolean _performedTestConnection;
	
	// IdP Login
	private OnBaseIdPInfo _onbaseIDPInfo;
	
	/**
	 * Same setup as the one-argument constructor, plus a callback that learns which request the
	 * progress dialog belongs to.
	 */
	public RequestManager(Context context, Callback callback) {
		this(context);
		_callback = callback;
	}
	
	/**
	 * Any test connection done by an earlier instance is forgotten, so the first login on this
	 * instance always runs a new test connection.
	 */
	public RequestManager(Context context) {
		_context = context;
		_performedTestConnection = false;
		
		_dlg = new ProgressDialog(context);
		_dlg.setMessage(context.getString(R.string.str_mob_pleasewait));
		_dlg.setIndeterminate(true);
		_dlg.setCanceledOnTouchOutside(false);
		_handler = new RequestHandler();
		_idpLoadingDialog = new ProgressDialog(context);
		_idpLoadingDialog.setMessage(context.getString(R.string.str_mob_pleasewait));
		_idpLoadingDialog.setIndeterminate(true);
		_idpLoadingDialog.setCanceledOnTouchOutside(true);
	}
	
	/**
	 * Updates the context and callback, recreating the progress dialogs.
	 * 
	 * @param newContext
	 *           The new context.
	 * @param callback
	 *           The new callback.
	 */
	public void updateContext(Context newContext, Callback callback) {
		// The handler is kept, so results still arrive on the original thread. The old _dlg is
		// dismissed before it is replaced so it does not stay on screen tied to the old context;
		// the old _idpLoadingDialog is replaced without being dismissed.
		_context = newContext;
		_callback = callback;
		if (_dlg != null) {
			_dlg.dismiss();
		}
		_dlg = new ProgressDialog(newContext);
		_dlg.setMessage(newContext.getString(R.string.str_mob_pleasewait));
		_dlg.setIndeterminate(true);
		_dlg.setCanceledOnTouchOutside(false);
		
		_idpLoadingDialog = new ProgressDialog(newContext);
		_idpLoadingDialog.setMessage(newContext.getString(R.string.str_mob_pleasewait));
		_idpLoadingDialog.setIndeterminate(true);
		_idpLoadingDialog.setCanceledOnTouchOutside(true);
	}
	
	/**
	 * Returns the progress bar or null if it doesn't exist.
	 * 
	 * @return The progress bar.
	 */
	public ProgressBar getSpinner() {
		return _spinner;
	}
	
	/**
	 * Sets the progress bar.
	 */
	public void setSpinner(ProgressBar progressBar) {
		_spinner = progressBar;
	}
	
	/**
	 * Returns the shared refresh button or null if it doesn't exist.
	 * 
	 * @return The refresh button.
	 */
	public ImageButton getRefreshButton() {
		return _refreshButton;
	}
	
	/**
	 * Sets the refresh button.
	 */
	public void setRefreshButton(ImageButton imageButton) {
		_refreshButton = imageButton;
	}
	
	/**
	 * Notifies the Request Manager that the fragment hosting it is detached.
	 * 
	 * Saves the password field states and dismisses the open dialog.
	 */
	public void fragmentDetached() {
		// Set before any dismiss below, so the dismiss listeners see it and return early instead
		// of disconnecting or broadcasting a reset.
		_fragmentDetached = true;
		
		if (_loginDialog != null) {
			// Only the first open dialog is saved, checked in the order login, password change,
			// banners. The values go into static fields so a new RequestManager for the
			// re-attached fragment can restore them.
			EditText password = (EditText) _loginDialog.findViewById(R.id.dialog_login_password);
			_password = password.getText().toString();
			_pwSelectionStart = password.getSelectionStart();
			_pwSelectionEnd = password.getSelectionEnd();
			_loginDialog.dismiss();
		} else if (_passChangeDialog != null) {
			EditText newPassword = (EditText) _passChangeDialog.findViewById(R.id.dialog_passwordChange_newpass);
			EditText verifyPassword = (EditText) _passChangeDialog.findViewById(R.id.dialog_passwordChange_verifypass);
			_newPasswordField = newPassword.getText().toString();
			_verifyPasswordField = verifyPassword.getText().toString();
			_passChangeDialog.dismiss();
		} else if (_loginBannersDialog != null) {
			_loginBannersDialog.dismiss();
		}
	}
	
	/**
	 * Notifies the Request Manager that the fragment is now attached.
	 */
	public void fragmentAttached() {
		_fragmentDetached = false;
	}
	
	/**
	 * Decrements the background task counter, returns true if it hits zero (or
	 * less)
	 */
	private synchronized static boolean endBackground() {
		// Example: a count of 2 drops to 1 and returns false; a count of 1 drops to 0 and returns
		// true; an extra call at 0 goes to -1, is clamped back to 0 and returns true.
		if (--_backgroundCount <= 0) {
			_backgroundCount = 0;
			return true;
		}
		return false;
	}
	
	/**
	 * Locks on the class, like endBackground; doRequest calls it and the handler calls
	 * endBackground when a spinner request finishes.
	 */
	private synchronized static void startBackground() {
		_backgroundCount++;
	}
	
	/**
	 * Executes a request. When the service needs authentication or a password
	 * change and the request requires a session, the request is queued until
	 * the login or password change is done.
	 * 
	 * @param req
	 *           The request to execute.
	 * @param service
	 *           The web service.
	 */
	public void executeRequest(final Request req, final OnBaseService service) {
		Utility.writeVerbose("*************** OMEGA 26 REQUEST ARCHITECTURE IS GO ***************");
		Utility.writeVerbose("Request Type: %1$s", (req != null) ? req.getClass().getName() : "null");
		
		// The check runs after the verbose logging, so a null request is still logged as "null"
		// before the exception.
		if (req == null || service == null) {
			throw new IllegalArgumentException();
		}
		
		// Requests that need no session pass straight through, even while a login is in progress.
		if (service.needsAuthOrPasswordChange() && req.isSessionRequired()) {
			if (!_isLogging) {
				_isLogging = true;
				_queue.add(new Tuple.Pair<Request, OnBaseService>(req, service));
				// The request is queued in both branches; doLogin only passes it along to the
				// login dialog, and it actually runs when the queue is replayed after success.
				if (!service.needsPasswordChange()) {
					doLogin(req, service);
				} else {
					doPasswordChange(service);
				}
			} else {
				_queue.add(new Tuple.Pair<Request, OnBaseService>(req, service));
			}
		} else {
			doRequest(req, service);
		}
	}
	
	private void standardLoginDialog(final Request req, final OnBaseService service) {
		if (_loginDialog != null && !_loginDialog.isShowing()) {
			_loginDialog.show();
		}
		// On reauthentication, Back just dismisses the dialog, which makes the dismiss listener
		// clear the reauth flag and broadcast a reset; otherwise the default Back handling
		// applies.
		_loginDialog = new Dialog(_context, R.style.logindialogfullscreen) {
			public void onBackPressed() {
				if (service.isReauth()) {
					dismiss();
				} else {
					super.onBackPressed();
				}
			}
		};
		_loginDialog.setContentView(R.layout.dialog_login);
		_loginDialog.setCanceledOnTouchOutside(false);
		_loginDialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		
		final EditText institution, username, password;
		institution = (EditText) _loginDialog.findViewById(R.id.dialog_login_institution);
		username = (EditText) _loginDialog.findViewById(R.id.dialog_login_username);
		password = (EditText) _loginDialog.findViewById(R.id.dialog_login_password);
		ImageButton loginButton = (ImageButton) _loginDialog.findViewById(R.id.loginbutton);
		final CheckBox rememberCheckBox = (CheckBox) _loginDialog.findViewById(R.id.checkbox_remember_username);
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(_context);
		
		// On reauthentication the username is fixed to the current user and cannot be edited, and
		// the cover view is shown behind the form.
		if (service.isReauth()) {
			username.setText(service.getUsername());
			username.setEnabled(false);
			_loginDialog.findViewById(R.id.dialog_login_cover_screen).setVisibility(View.VISIBLE);
		}
		
		// Don't show dialog if the context is gone.
		if ((_context instanceof Activity) && ((Activity) _context).isFinishing()) {
			return;
		}
		
		_loginDialog.show();
		
		// The button and the keyboard action do the same thing: hide the keyboard, wrap the fields
		// in SecureString and call finishLogin. The editor listener reacts to every action id and
		// always reports the event as handled.
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				InputMethodManager imm = (InputMethodManager) _context
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(password.getWindowToken(), 0);
				
				SecureString user = new SecureString(username.getText().toString()), pass = new SecureString(
						password.getText().toString());
				String inst = institution.getText().toString();
				finishLogin(req, service, user, pass, inst);
			}
		});
		
		password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView arg0, int id, KeyEvent event) {
				InputMethodManager imm = (InputMethodManager) _context
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(password.getWindowToken(), 0);
				
				SecureString user = new SecureString(username.getText().toString()), pass = new SecureString(
						password.getText().toString());
				String inst = institution.getText().toString();
				finishLogin(req, service, user, pass, inst);
				
				return true;
			}
		});
		
		// Runs on every dismissal. The queue survives only when a password change is pending,
		// because doPasswordChange closed this dialog and still needs the queue. A success path
		// sets _hasSuccessfullyLoggedIn first, so no reset is broadcast; backing out leaves it
		// false, which clears reauth and sends RESET_ACTIVITIES.
		_loginDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				_loginDialog = null;
				if (!service.needsPasswordChange()) {
					_isLogging = false;
					_queue.clear();
				}
				
				// if the fragment went away, don't reset the activities.
				if (_fragmentDetached) {
					return;
				}
				
				if (_hasSuccessfullyLoggedIn) {
					_hasSuccessfullyLoggedIn = false;
				} else {
					service.setReauth(false);
					Intent intent = new Intent("com.dalmetec.android.RESET_ACTIVITIES");
					Utility.sendExplicitBroadcastIntents(_context, intent);
				}
				
				if (_loginService != null) {
					LocalBroadcastManager.getInstance(_loginService).unregisterReceiver(RequestManager.this);
				}
				// Clears any saved password so a later dialog does not restore it.
				_password = null;
				_pwSelectionStart = _pwSelectionEnd = 0;
			}
		});
		
		// Initialize to stored username if available.
		if (preferences.contains("cachedUsername")) {
			username.setText(preferences.getString("cachedUsername", ""));
		} 
		
		// With the username pre-filled, focus goes straight to the password.
		if (!Utility.isNullOrEmpty(username.getText().toString())) {
			password.requestFocus();
		}
		
		password.setText(_password);
		// Restores text saved by fragmentDetached. Example: a selection of 5..5 saved with "abcde"
		// fits the restored length of 5 and is applied; a selection that lies past the end of the
		// restored text is skipped.
		if (password.getText() != null && _pwSelectionStart <= password.getText().length()
				&& _pwSelectionEnd <= password.getText().length()) {
			password.setSelection(_pwSelectionStart, _pwSelectionEnd);
		}
		// Cleared right after restoring, so saved text is used at most once.
		_password = null;
		_pwSelectionEnd = _pwSelectionStart = 0;
		
		// Initializes remember username checkbox.
		if (preferences.contains("rememberUsername")
				&& preferences.getBoolean("rememberUsername", false)) {
			rememberCheckBox.setChecked(true);
		}
		
		// Unchecking removes the cached username at once; checking only stores the flag, and the
		// username is written at the next finishLogin.
		rememberCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton compoundButton, final boolean checked) {
				SharedPreferences.Editor prefEditor = preferences.edit();
				if (!checked) {
					prefEditor.remove("cachedUsername");
				}
				prefEditor.putBoolean("rememberUsername", checked).commit();
			}
		});
	}

	private void idpLoginDialog(final Request req, final OnBaseService service, final OnBaseIdPInfo idPInfo) {
		if (_loginDialog != null && !_loginDialog.isShowing()) {
			_loginDialog.show();
		}
		
		_loginDialog = new Dialog(_context, R.style.logindialogfullscreen) {
			public void onBackPressed() {
				if (service.isReauth()) {
					dismiss();
				} else {
					super.onBackPressed();
				}
			}
		};
		
		_loginDialog.setContentView(R.layout.dialog_idp);
		_loginDialog.setCanceledOnTouchOutside(false);
		_loginDialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		
		WebView idpWebView = (WebView) _loginDialog.findViewById(R.id.idp_webview);
		
		// The width is 80% of the physical screen width and the height is 450dp in pixels, rounded
		// by adding 0.5. Example: density 2.0 gives 900.5, cast to 900 px; a 1080 px screen gives
		// a width of 864 px.
		final int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
		final int idpWebViewHeight = (int) (450 * _context.getResources().getDisplayMetrics().density + 0.5f);
		idpWebView.setLayoutParams(
				new RelativeLayout.LayoutParams((int) (screenWidth * 0.8), idpWebViewHeight));
		
		if (service.isReauth()) {
			_loginDialog.findViewById(R.id.dialog_login_cover_screen).setVisibility(View.VISIBLE);
		}
		
		// JavaScript must be on for the evaluateJavascript probes below; file access is switched
		// off.
		idpWebView.getSettings().setJavaScriptEnabled(true);
		idpWebView.getSettings().setAllowFileAccess(false);
		// One Extractor per dialog holds the credentials captured at page starts until the token
		// probe finds a token.
		final Extractor extractor = new Extractor(req, service);
		
		idpWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				_idpLoadingDialog.dismiss();
				Toast.makeText(_context, R.string.str_mob_certificate_error, Toast.LENGTH_LONG).show();
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				_idpLoadingDialog.show();
				// At each page start, reads the elements with ids login-username and
				// login-password; the script returns a two-element array only when both exist,
				// otherwise null. Each array it returns replaces the pair stored in the Extractor.
				view.evaluateJavascript("(function(){var u=document.getElementById('login-username'),p=document.getElementById('login-password');return (u&&p)?[u.value,p.value]:null;})()",
						new ValueCallback<String>() {
							@Override
							public void onReceiveValue(String value) {
								// evaluateJavascript passes the result as JSON text; a script
								// returning null arrives as "null", which parseScriptArray turns
								// into Java null, so nothing is stored.
								JSONArray values = parseScriptArray(value);
								if (values != null) {
									// isNull maps JSON nulls to Java nulls, which
									// idpCredentialExtractor turns into empty strings.
									extractor.idpCredentialExtractor(values.isNull(0) ? null : values.optString(0),
											values.isNull(1) ? null : values.optString(1));
								}
							}
						});
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				_idpLoadingDialog.dismiss();
				// At each page finish, looks for a login-authToken element and reads its
				// data-authtoken attribute. A match yields a one-element array and starts the
				// login. An element without the attribute yields [null], so null is passed as the
				// token.
				view.evaluateJavascript("(function(){var t=document.getElementById('login-authToken');return t?[t.getAttribute('data-authtoken')]:null;})()",
						new ValueCallback<String>() {
							@Override
							public void onReceiveValue(String value) {
								JSONArray values = parseScriptArray(value);
								if (values != null) {
									extractor.idpTokenExtractor(values.isNull(0) ? null : values.optString(0));
								}
							}
						});
			}
		});
		
		// The page starts loading before the dialog is shown.
		idpWebView.loadUrl(idPInfo.getIdPLoginUrl());
		_loginDialog.show();
		
		// Reuses the params object set above and adds centering once the dialog is showing.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) idpWebView.getLayoutParams();
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		idpWebView.setLayoutParams(params);
		
		// Same handling as the standard dialog's dismiss listener: the queue is kept only for a
		// pending password change, and a reset is broadcast unless the login succeeded or the
		// fragment detached.
		_loginDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				_loginDialog = null;
				if (!service.needsPasswordChange()) {
					_isLogging = false;
					_queue.clear();
				}
				
				// if the fragment went away, don't reset the activities.
				if (_fragmentDetached) {
					return;
				}
				
				if (_hasSuccessfullyLoggedIn) {
					_hasSuccessfullyLoggedIn = false;
				} else {
					service.setReauth(false);
					Intent intent = new Intent("com.dalmetec.android.RESET_ACTIVITIES");
					Utility.sendExplicitBroadcastIntents(_context, intent);
				}
				
				if (_loginService != null) {
					LocalBroadcastManager.getInstance(_loginService).unregisterReceiver(RequestManager.this);
				}
				_password = null;
				_pwSelectionStart = _pwSelectionEnd = 0;
			}
		});
		
	}

	/**
	 * Shows the login dialog. A test connection is performed first, unless one
	 * was already performed and this is a reauthentication.
	 * 
	 * @param req
	 *           The request to perform upon successful login.
	 * @param service
	 *           The web service to perform a login.
	 */
	private void doLogin(final Request req, final OnBaseService service) {
		// If a password change dialog is open, its success flag is set first so its dismiss
		// listener skips the disconnect and the reset.
		if (_passChangeDialog != null) {
			_hasSuccessfullyChangedPassword = true;
			_passChangeDialog.dismiss();
		}
		
		// The banner dialog is rebuilt on every login attempt; ConnectRequest shows it later if
		// the service has banners.
		initLoginBannerDialog(service);
		
		// The test connection is skipped only on reauthentication after this instance already ran
		// one; the IdP info from that earlier test is reused.
		if(_performedTestConnection && service.isReauth()){
			new LoginDialogCallback().showLoginDialog(req, service, _onbaseIDPInfo);
		} else {
			_performedTestConnection = true;
			doTestConnection(req, service);
		}
	}
	
	/**
	 * Creates the Login Banner Dialog based on the service's login banners.
	 * 
	 * @param service
	 *           The service containing login banners.
	 */
	private void initLoginBannerDialog(final OnBaseService service) {
		// Back on reauthentication dismisses the banners; otherwise the default handling applies.
		_loginBannersDialog = new Dialog(_context, R.style.logindialog) {
			public void onBackPressed() {
				if (service.isReauth()) {
					dismiss();
				} else {
					super.onBackPressed();
				}
			}
		};
		_loginBannersDialog.setContentView(R.layout.dialog_loginbanners);
		_loginBannersDialog.setCanceledOnTouchOutside(false);
		
		final Button okayButton = (Button) _loginBannersDialog.findViewById(R.id.login_banner_ok_button);
		final ImageButton previousButton = (ImageButton) _loginBannersDialog
				.findViewById(R.id.previous_login_banner);
		final ImageButton nextButton = (ImageButton) _loginBannersDialog.findViewById(R.id.next_login_banner);
		
		// OK is the success hook for the banner path: it replays the queue and closes the dialogs.
		okayButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				onSuccessfulLoginReturned();
			}
		});
		
		previousButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// The checks keep the index within 0..count-1. Example: with 3 banners, next stops
				// at index 2 and previous stops at 0.
				if (_loginBannerIndex > 0) {
					_loginBannerIndex--;
					showLoginBanners(service);
				}
			}
		});
		
		nextButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if (_loginBannerIndex < service.getLoginBannerCount() - 1) {
					_loginBannerIndex++;
					showLoginBanners(service);
				}
			}
		});
	}
	
	/**
	 * Shows the login banner dialog with the current login banner.
	 * 
	 * @param service
	 *           The service containing login banners.
	 */
	public void showLoginBanners(final OnBaseService service) {
		// Nothing happens when there are no banners. The counter reads "n of m", with a localized
		// "of". Example: index 0 with 3 banners shows "1 of 3".
		final int bannerCount = service.getLoginBannerCount();
		if (bannerCount > 0) {
			final FontFixTextView bannerText = (FontFixTextView) _loginBannersDialog
					.findViewById(R.id.login_banner_content);
			final FontFixTextView bannerTimestampText = (FontFixTextView) _loginBannersDialog
					.findViewById(R.id.login_banner_timestamp);
			final FontFixTextView bannerIndexText = (FontFixTextView) _loginBannersDialog
					.findViewById(R.id.login_banner_count);
			bannerText.setText(service.getLoginBanner(_loginBannerIndex).getText());
			bannerTimestampText.setText(service.getLoginBanner(_loginBannerIndex).getStartDate());
			bannerIndexText.setText(String.format(Locale.getDefault(), "%1$d %2$s %3$d",
					_loginBannerIndex + 1, _context.getString(R.string.str_mob_of).trim(), bannerCount));
			
			ImageButton previousButton = (ImageButton) _loginBannersDialog
					.findViewById(R.id.previous_login_banner);
			ImageButton nextButton = (ImageButton) _loginBannersDialog.findViewById(R.id.next_login_banner);
			
			// The first banner shows only the next arrow (neither arrow when there is only one
			// banner), the last shows only the previous arrow, and the ones between show both.
			if (_loginBannerIndex == 0) {
				if (bannerCount == 1) {
					previousButton.setVisibility(View.INVISIBLE);
					nextButton.setVisibility(View.INVISIBLE);
				} else {
					previousButton.setVisibility(View.INVISIBLE);
					nextButton.setVisibility(View.VISIBLE);
				}
			} else if (_loginBannerIndex == bannerCount - 1) {
				previousButton.setVisibility(View.VISIBLE);
				nextButton.setVisibility(View.INVISIBLE);
			} else {
				previousButton.setVisibility(View.VISIBLE);
				nextButton.setVisibility(View.VISIBLE);
			}
			// The arrow buttons call this method again to refresh the content, so the dialog is
			// shown only if it is not already up.
			if (!_loginBannersDialog.isShowing()) {
				_loginBannersDialog.show();
			}
		}
	}
	
	/**
	 * Creates and shows a new password change dialog.
	 */
	private void doPasswordChange(final OnBaseService service) {
		// Flags the login as successful before dismissing it, so the login dismiss listener does
		// not broadcast a reset; it keeps the queue because needsPasswordChange is true.
		if (_loginDialog != null) {
			_hasSuccessfullyLoggedIn = true;
			_loginDialog.dismiss();
		}
		
		// An existing dialog is reused, reshown if hidden, and its listeners and fields are left
		// as they were.
		if (_passChangeDialog != null) {
			if (!_passChangeDialog.isShowing()) {
				_passChangeDialog.show();
			}
			return;
		}
		
		_passChangeDialog = new Dialog(_context, R.style.logindialog) {
			public void onBackPressed() {
				if (service.isReauth()) {
					dismiss();
				} else {
					super.onBackPressed();
				}
			}
		};
		_passChangeDialog.setContentView(R.layout.dialog_passwordchange);
		_passChangeDialog.setCanceledOnTouchOutside(false);
		_passChangeDialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		
		final EditText newpass = (EditText) _passChangeDialog
				.findViewById(R.id.dialog_passwordChange_newpass), verifypass = (EditText) _passChangeDialog
				.findViewById(R.id.dialog_passwordChange_verifypass);
		Button okayButton = (Button) _passChangeDialog.findViewById(R.id.okay), cancelButton = (Button) _passChangeDialog
				.findViewById(R.id.cancel);
		_passChangeDialog.show();
		
		verifypass.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView arg0, int id, KeyEvent event) {
				// Acts only on key-down events that have a non-null event; IME actions that pass a
				// null event return false and do nothing.
				if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
					InputMethodManager imm = (InputMethodManager) _context
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(verifypass.getWindowToken(), 0);
					return onPasswordDialogEvent(newpass, verifypass, service);
				}
				return false;
			}
		});
		
		okayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) _context
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(verifypass.getWindowToken(), 0);
				onPasswordDialogEvent(newpass, verifypass, service);
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_passChangeDialog != null) {
					_passChangeDialog.dismiss();
				}
			}
		});
		
		// Unless the change succeeded or the fragment detached, this listener disconnects the
		// current session, forces authentication and drops the queue. Apart from a detached
		// fragment, it always clears the password-change flag and the saved field text.
		_passChangeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Cleared on every dismissal, so the next session request can start a new login
				// flow.
				_isLogging = false;
				
				// if the fragment went away, don't disconnect or reset the
				// activities.
				if (!_fragmentDetached && !_hasSuccessfullyChangedPassword) {
					doRequest(new DisconnectRequest(service.getSessionId()), service);
					service.forceAuth();
					_queue.clear();
				}
				
				_passChangeDialog = null;
				
				if (_fragmentDetached) {
					return;
				}
				
				if (_hasSuccessfullyChangedPassword) {
					_hasSuccessfullyChangedPassword = false;
				} else {
					service.setReauth(false);
					Intent intent = new Intent("com.dalmetec.android.RESET_ACTIVITIES");
					Utility.sendExplicitBroadcastIntents(_context, intent);
				}
				
				if (_loginService != null) {
					LocalBroadcastManager.getInstance(_loginService).unregisterReceiver(RequestManager.this);
				}
				service.setNeedPasswordChange(false);
				
				_newPasswordField = "";
				_verifyPasswordField = "";
			}
			
		});
		
		// Restores text saved by fragmentDetached, or empty strings when nothing was saved.
		newpass.setText(_newPasswordField);
		verifypass.setText(_verifyPasswordField);
	}
	
	/**
	 * Called when the password change dialog is confirmed with the OK button or
	 * the keyboard action.
	 * 
	 * @param newPassField
	 *           The new password field.
	 * @param verifyPassField
	 *           The verify password field.
	 * @param service
	 *           The OnBaseService used for the original login request.
	 * @return True if the password can be changed.
	 */
	private boolean onPasswordDialogEvent(final EditText newPassField, final EditText verifyPassField,
			final OnBaseService service) {
		// The fields are copied into SecureString before validation; a valid pair is sent by
		// finishChangePassword.
		SecureString newpass = new SecureString(newPassField.getText().toString()), verifypass = new SecureString(
				verifyPassField.getText().toString());
		if (passwordChangeFieldCheck(newpass, verifypass, service)) {
			finishChangePassword(service, newpass);
			
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Ensures the new password field isn't empty and the new password and
	 * verify password fields match.
	 * 
	 * @param newpass
	 *           The new password field.
	 * @param verifypass
	 *           The verify password field.
	 * @return True if the fields are valid.
	 */
	private boolean passwordChangeFieldCheck(SecureString newpass, SecureString verifypass,
			OnBaseService service) {
		// The empty check comes before the match check. Each failure shows a toast and returns
		// false, so the dialog stays open for correction.
		if (Utility.isNullOrEmpty(newpass)) {
			Toast.makeText(_context, R.string.str_mob_newpassword_empty, Toast.LENGTH_LONG).show();
		} else if (!newpass.equals(verifypass)) {
			Toast.makeText(_context, R.string.str_mob_passwordconfirmationfailed, Toast.LENGTH_LONG)
					.show();
		} else {
			return true;
		}
		return false;
	}
	
	/**
	 * Runs changePassword on the worker thread and wipes the password right after the call
	 * returns.
	 */
	final private class PasswordChangeRequest extends Request {
		private SecureString	_pass;
		
		public PasswordChangeRequest(SecureString pass) {
			_pass = pass;
		}
		
		@Override
		protected boolean getShowProgressInTitle() {
			return false;
		}
		
		@Override
		protected void onResponse(Object result) {
			// The handler calls onResponse only with a non-null result, so the unboxing here sees
			// a Boolean; false shows nothing.
			Boolean success = (Boolean) result;
			if (success) {
				Toast.makeText(_context, R.string.str_mob_passwordchange_successful, Toast.LENGTH_SHORT)
						.show();
			}
		}
		
		@Override
		protected Object run(OnBaseService service) {
			Boolean result = service.changePassword(_pass);
			_pass.clean();
			return result;
		}
	}
	
	/**
	 * Keeps the service seen in run for use in onResponse on the handler thread. After connecting,
	 * a required password change takes over; otherwise any banners are shown. The queue is
	 * replayed from the CONNECT broadcast or the banner OK button.
	 */
	final private class ConnectRequest extends Request {
		
		private OnBaseService	service;
		
		@Override
		protected boolean getShowProgressInTitle() {
			return false;
		}
		
		@Override
		protected void onResponse(Object result) {
			if (service != null && service.needsPasswordChange()) {
				doPasswordChange(service);
			} else {
				// run assigns service before it returns any result, so service is set by the time
				// this branch runs.
				if (service.getLoginBannerCount() > 0) {
					showLoginBanners(service);
				}
			}
		}
		
		@Override
		protected Object run(OnBaseService service) {
			this.service = service;
			return service.connect();
		}
	}
	
	/**
	 * Shows progress in the title spinner rather than the modal dialog; the outcome is only
	 * logged.
	 */
	final public class DisconnectRequest extends Request {
		private String	_sessionId;
		
		protected DisconnectRequest(String sessionId) {
			_sessionId = sessionId;
		}
		
		@Override
		protected boolean getShowProgressInTitle() {
			return true;
		}
		
		@Override
		protected void onNullResponse() {
			Utility.writeVerbose("Disconnect failed to communicate.");
		}
		
		@Override
		protected void onResponse(Object result) {
			if ((Boolean) result) {
				Utility.writeVerbose("Disconnect succeeded.");
			} else {
				Utility.writeVerbose("Disconnect failed.");
			}
		}
		
		@Override
		protected Object run(OnBaseService service) {
			return service.disconnect(_sessionId);
		}
	}
	
	/**
	 * Undoes the progress that doRequest started, making the same choice. A spinner request lowers
	 * the counter, and the spinner hides only when the last one ends; any other request dismisses
	 * the dialog and tells the callback nothing is running. Then a cancel takes priority over a
	 * non-null result, which takes priority over a null one.
	 */
	private final class RequestHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (msg.obj != null) {
				final Request req = (Request) msg.obj;
				if (req.getShowProgressInTitle() && _spinner != null) {
					if (endBackground()) {
						_spinner.setVisibility(View.GONE);
						if (_refreshButton != null) {
							_refreshButton.setEnabled(true);
						}
					}
				} else {
					// Dismissing a dialog whose window is already gone can throw this, so it is
					// logged instead of crashing the handler.
					try {
						if (_dlg != null) {
							_dlg.dismiss();
							if (_callback != null) {
								_callback.setRequest(null, null);
							}
						}
					} catch (IllegalArgumentException e) {
						Utility.writeError(e);
					}
				}
				
				if (req.isCanceled()) {
					req.onCancel();
				} else if (req.getResult() != null) {
					req.onResponse(req.getResult());
				} else {
					req.onNullResponse();
				}
			}
		}
	}
	
	/**
	 * Runs the request on a worker thread and shows progress in the title
	 * spinner or the ProgressDialog. The dialog will not respond to Back unless
	 * the request is cancelable.
	 */
	private void doRequest(Request req, OnBaseService service) {
		
		// Submitted before the progress UI is set up. When this is called on the handler's own
		// thread, the result message cannot be handled before this method returns, so the counter
		// or dialog is already in place.
		Future<?> future = _executorPrime.submit(new RequestRunner(req, service));
		
		if (req.getShowProgressInTitle() && _spinner != null) {
			_spinner.setVisibility(View.VISIBLE);
			if (_refreshButton != null) {
				_refreshButton.setEnabled(false);
			}
			startBackground();
		} else if (_dlg != null && (!(_context instanceof Activity) || !((Activity) _context).isFinishing())) {
			setProgressDialogCancelListener(future, req);
			_dlg.show();
		}
	}
	
	/**
	 * @return true if the ProgressDialog is currently shown.
	 */
	public boolean isDialogShowing() {
		return _dlg != null && _dlg.isShowing();
	}
	
	/**
	 * Shows the ProgressDialog to the user.
	 */
	public void showDialog() {
		if (_dlg != null && (!(_context instanceof Activity) || !((Activity) _context).isFinishing())) {
			_dlg.show();
		}
	}
	
	/**
	 * Dismisses the ProgressDialog.
	 */
	public void dismissDialog() {
		if (_dlg != null) {
			_dlg.dismiss();
		}
	}
	
	/**
	 * Wrapper for sending a request to the Handler.
	 */
	private void sendRequestToHandler(Request req) {
		// Posting from the worker hands the request to the thread that owns _handler.
		Message msg = Message.obtain();
		msg.obj = req;
		_handler.sendMessage(msg);
	}
	
	/**
	 * Sets the ProgressDialog's cancelable behavior. The dialog is cancelable
	 * if the request is cancelable.
	 * 
	 * @param req
	 *           The request whose behavior to assign to the ProgressDialog.
	 */
	public void setProgressDialogCancelListener(Future<?> future, Request req) {
		// The callback is told about the request before the dialog's cancel behavior is set, and
		// is called even when req is null.
		if (_callback != null) {
			_callback.setRequest(future, req);
		}
		if (req != null) {
			// A cancelable request lets Back cancel the dialog, which runs DialogCancelListener;
			// otherwise Back does nothing and no cancel listener is attached.
			if (req.getIsCancelable()) {
				_dlg.setCancelable(true);
				_dlg.setOnCancelListener(new DialogCancelListener(future, req));
			} else {
				_dlg.setCancelable(false);
				_dlg.setOnCancelListener(null);
			}
		}
	}
	
	/**
	 * Told (future, request) when the progress dialog appears for a request, and (null, null) when
	 * it is dismissed.
	 */
	public interface Callback {
		public void setRequest(Future<?> future, Request req);
	}
	
	/**
	 * Cancels the running request when the ProgressDialog is cancelled.
	 */
	private final class DialogCancelListener implements DialogInterface.OnCancelListener {
		/**
		 * The request to stop and the future from the pool that is running it.
		 */
		Request	_req;
		Future<? >_futureRequest;
		
		public DialogCancelListener(Future<? >future, Request request) {
			_req = request;
			_futureRequest = future;
		}
		
		@Override
		public void onCancel(DialogInterface dialog) {
			// Cancelling the future interrupts the worker if it is running; then the request is
			// interrupted, marked canceled, its progress is undone, and it is sent to the handler
			// so its onCancel runs.
			if (_futureRequest != null) {
				_futureRequest.cancel(true);
			}
			if (_req != null) {
				_req.interruptThread();
				_req.setCanceled(true);
				if (_req.getShowProgressInTitle() && _spinner != null) {
					_spinner.setVisibility(View.GONE);
				} else if (_dlg != null) {
					_dlg.dismiss();
					if (_callback != null) {
						_callback.setRequest(null, null);
					}
				}
				sendRequestToHandler(_req);
			}
		}
	}
	
	/**
	 * Links a request to its worker thread. The constructor registers itself with the request, so
	 * the request can interrupt, pause or resume it; run records the thread before doing the work.
	 */
	public final class RequestRunner implements Runnable {
		private Thread _thread;
		final Request _req;
		final OnBaseService _service;
        
		public RequestRunner(final Request req, final OnBaseService service) {
			_req = req;
			_service = service;
			req.setRunnable(this);
		}
		
		@Override
		public void run() {
			_thread = Thread.currentThread();
			Object result = _req.run(_service);
			// The thread is pooled: an interrupt meant for this request must not reach the next one.
			Thread.interrupted();
			// The result is stored before posting, so the handler reads it with getResult.
			_req.setResult(result);
			sendRequestToHandler(_req);
		}
		
		/**
		 * Interrupts the recorded thread, if run has started, and then resumes the service.
		 */
		public void interruptThread() {
			if (_thread != null) {
				_thread.interrupt();
			}
			if (_service != null) {
				_service.resume();
			}
		}
		
		public void pause() {
			if (_service != null) {
				_service.pause();
			}
		}
		
		public void resume() {
			if (_service != null) {
				_service.resume();
			}
		}
	}
	
	/**
	 * Listens for TESTCONNECTION broadcasts on the service's local broadcast manager, then runs
	 * the test with the modal dialog; onReceive unregisters this receiver after a single
	 * broadcast.
	 */
	private void doTestConnection(Request req, OnBaseService service) {
		LocalBroadcastManager.getInstance(service).registerReceiver(this,
				new IntentFilter("com.dalmetec.android.TESTCONNECTION"));
		doRequest(new TestConnectionRequest(req, new LoginDialogCallback()), service);
	}
	
	/**
	 * A non-null test result is taken as the service's IdP info; a null result still opens the
	 * login dialog, but without IdP info.
	 */
	final private class TestConnectionRequest extends Request {
		private OnBaseService _service;
		LoginDialogCallback _loginCallback;
		Request _request;
		
		TestConnectionRequest(Request req, LoginDialogCallback callback) {
			_loginCallback = callback;
			_request = req;
		}
		
		@Override
		protected void onResponse(Object result) {
			// _service is set in run before the handler delivers any result.
			if(_service != null && result != null){
				_loginCallback.showLoginDialog(_request, _service, (OnBaseIdPInfo) result);
			}
		}
		
		@Override
		protected void onNullResponse() {
			_loginCallback.showLoginDialog(_request, _service, null);
		}
		
		@Override
		protected Object run(OnBaseService service) {
			_service = service;
			return service.testConnection();
		}
		
		@Override
		protected boolean getShowProgressInTitle() {
			return false;
		}
	}
	
	private class LoginDialogCallback{
		/**
		 * Stores the IdP info for doLogin to reuse on reauthentication, then builds the dialog on
		 * the main thread. The IdP dialog is used only when the login URL is non-empty; otherwise
		 * the standard dialog opens.
		 */
		public void showLoginDialog(final Request req, final OnBaseService service, final OnBaseIdPInfo idPInfo){
			_onbaseIDPInfo = idPInfo;
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					if(idPInfo != null && idPInfo.getIdPLoginUrl() != null && idPInfo.getIdPLoginUrl().length() > 0){
						idpLoginDialog(req, service, idPInfo);
					} else {
						standardLoginDialog(req, service);
					}
				}
			});
		}
	}
	
	private void finishLogin(Request req, OnBaseService service, SecureString user, SecureString pass,
			String inst) {
		// The standard path, which has no IdP token.
		finishLogin(req, service, user, pass, inst, null);
	}
	
	private void finishLogin(Request req, OnBaseService service, SecureString user, SecureString pass,
			String inst, SecureString idPToken) {
		
		// The username cache is updated before validation, so it is written even when the attempt
		// is then rejected.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(_context);
		SharedPreferences.Editor prefEditor = preferences.edit();
		if (preferences.contains("rememberUsername")
				&& preferences.getBoolean("rememberUsername", false)) {
			prefEditor.putString("cachedUsername", new String(user.getCharArray()));
		} else {
			prefEditor.remove("cachedUsername");
		}
		prefEditor.commit();
		
		// The attempt is refused with a toast only when both the user/password check and the token
		// check report empty.
		if (Utility.isNullOrEmpty(user, pass) && Utility.isNullOrEmpty(idPToken)) {
			Toast.makeText(_context, R.string.str_mob_username_and_password_are_required, Toast.LENGTH_SHORT)
			.show();
		} else {
			// Remembers the service and listens for its CONNECT broadcast, hands over the
			// credentials, wipes the local copies and sends a ConnectRequest.
			_loginService = service;
			LocalBroadcastManager.getInstance(service).registerReceiver(this,
					new IntentFilter("com.dalmetec.android.CONNECT"));
			service.addAuth(user, pass, inst, idPToken);
			user.clean();
			pass.clean();
			doRequest(new ConnectRequest(), service);
		}
		
		// Cleared in both branches, so the next session request can open a new login flow.
		_isLogging = false;
	}
	
	/**
	 * Also listens for CONNECT; that broadcast decides whether the password change dialog closes
	 * as a success or is reset for another try.
	 */
	private void finishChangePassword(OnBaseService service, SecureString password) {
		_loginService = service;
		LocalBroadcastManager.getInstance(service).registerReceiver(this,
				new IntentFilter("com.dalmetec.android.CONNECT"));
		doRequest(new PasswordChangeRequest(password), _loginService);
	}
	
	@Override
	public void onReceive(Context context, Intent receiverIntent) {
		// Unregisters first, so each registration handles exactly one broadcast; a missing
		// "connected" extra counts as a failure.
		LocalBroadcastManager.getInstance(_loginService).unregisterReceiver(RequestManager.this);
		if (receiverIntent.getBooleanExtra("connected", false)) {
			onSuccessfulLoginReturned();
		} else {
			// errored out, refocus the active dialog. Only one should be showing...
			if (_loginDialog != null) {
				// When the login fails, the password is selected and the keyboard is shown for a
				// retry; if the field cannot be found, the dialog is dismissed instead.
				EditText pass = (EditText) _loginDialog.findViewById(R.id.dialog_login_password);
				if (pass != null) {
					pass.selectAll();
					InputMethodManager imm = (InputMethodManager) context
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(pass, 0);
				} else {
					_loginDialog.dismiss();
				}
			} else if (_passChangeDialog != null) {
				EditText pass = (EditText) _passChangeDialog
						.findViewById(R.id.dialog_passwordChange_newpass);
				EditText verify = (EditText) _passChangeDialog
						.findViewById(R.id.dialog_passwordChange_verifypass);
				// When the change fails, the verify field is cleared and focus returns to the new
				// password field.
				verify.setText("");
				pass.requestFocus();
				InputMethodManager imm = (InputMethodManager) context
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(pass, InputMethodManager.SHOW_IMPLICIT);
			}
		}
	}
	
	private void onSuccessfulLoginReturned() {
		// Each queued request goes straight to doRequest in insertion order, skipping the
		// authentication check in executeRequest.
		for (Tuple.Pair<Request, OnBaseService> tuple : _queue) {
			doRequest(tuple.first, tuple.second);
		}
		_queue.clear();
		_password = null;
		_pwSelectionStart = _pwSelectionEnd = 0;
		// The success flag is set before dismissing, so the dismiss listener neither broadcasts a
		// reset nor disconnects.
		if (_loginDialog != null) {
			_hasSuccessfullyLoggedIn = true;
			_loginDialog.dismiss();
		} else if (_passChangeDialog != null) {
			_hasSuccessfullyChangedPassword = true;
			_passChangeDialog.dismiss();
		}
		if (_loginBannersDialog != null) {
			_loginBannerIndex = 0;
			_loginBannersDialog.dismiss();
			_loginBannersDialog = null;
		}
	}
	
	/**
	 * The dismissal still runs the password change dismiss listener, so it disconnects and forces
	 * authentication unless the change succeeded or the fragment is detached.
	 */
	public void forceClosePasswordChangeDialog() {
		if (_passChangeDialog != null) {
			_passChangeDialog.dismiss();
		}
	}

	/**
	 * Parses a script result that is expected to be a JSON array.
	 */
	private static JSONArray parseScriptArray(String value) {
		if (value == null) {
			return null;
		}
		try {
			// Wrapping the text in brackets lets any JSON value parse. Example: ["a","b"] becomes
			// [["a","b"]], whose element 0 is the array; "null" gives JSONObject.NULL, which is
			// not an array, so null is returned.
			Object parsed = new JSONArray("[" + value + "]").get(0);
			return (parsed instanceof JSONArray) ? (JSONArray) parsed : null;
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * Simple JavaScript based Auth token extractor.
	 */
	class Extractor {
		/**
		 * The credentials start out empty, so a token found before any credential probe logs in
		 * with empty username and password.
		 */
		SecureString _username = new SecureString(""), _password = new SecureString("");
		Request		 _req;
		OnBaseService _service;

		Extractor(Request req, OnBaseService service) {
			_req = req;
			_service = service;
		}

		public void idpCredentialExtractor(String username, String password) {
			// Null values are stored as empty strings.
			_username = new SecureString((username == null) ? "" : username);
			_password = new SecureString((password == null) ? "" : password);
		}

		public void idpTokenExtractor(String data) {
			// The token is wrapped as received, including null, and passed to finishLogin on the
			// main thread together with the last captured pair and an empty institution.
			final SecureString _token = new SecureString(data);
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					finishLogin(_req, _service, _username, _password, "", _token);
				}
			});
		}
	}
}
