/*
 * Runs an Android bound service that holds one login session with a broker web service and wraps
 * each broker operation as a method that posts a JSON body and turns the JSON reply into model
 * objects. Every operation funnels through getResponse, which connects first when a session is
 * needed, adds the session guid, sends the request on a shared OkHttp client with a persistent
 * cookie jar, and on a reAuth reply clears the session, logs in again and retries. Credentials,
 * sessionId, brokerVersion and the timeout and ping periods are shared by all methods, and
 * brokerVersion decides which request shape each call uses. Timing runs through clockIn, clockOut,
 * schedulePing and scheduleTimeoutNotification, which hand events to OnBaseScheduledService; those
 * events come back through onStartCommand as PING, TIMEOUT and TIMEOUT_WARNING intents. Page and
 * form content is written as files under the internal file directory. addAuth must supply
 * credentials before connect builds its login request.
 */
package com.dalmetec.android.services;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.dalmetec.android.FileUtility;
import com.dalmetec.android.R;
import com.dalmetec.android.SecureString;
import com.dalmetec.android.Utility;
import com.dalmetec.android.enumerations.OBModule;
import com.dalmetec.android.enumerations.QueueQueryListType;
import com.dalmetec.android.services.OnBaseScheduledService.ScheduledEvent;
import com.dalmetec.android.types.Lazy;
import com.dalmetec.android.types.OnBaseApplicationProperties;
import com.dalmetec.android.types.OnBaseCustomQuery;
import com.dalmetec.android.types.OnBaseCustomQueryFull;
import com.dalmetec.android.types.OnBaseDocTypeGroup;
import com.dalmetec.android.types.OnBaseDocument;
import com.dalmetec.android.types.OnBaseDocumentLock;
import com.dalmetec.android.types.OnBaseFilteredQueueResults;
import com.dalmetec.android.types.OnBaseForm;
import com.dalmetec.android.types.OnBaseHeader;
import com.dalmetec.android.types.OnBaseIdPInfo;
import com.dalmetec.android.types.OnBaseItem;
import com.dalmetec.android.types.OnBaseKeyword;
import com.dalmetec.android.types.OnBaseKeywordRecord;
import com.dalmetec.android.types.OnBaseKeywordType;
import com.dalmetec.android.types.OnBaseKeywordTypeGroup;
import com.dalmetec.android.types.OnBaseLifecycle;
import com.dalmetec.android.types.OnBaseLoginBanner;
import com.dalmetec.android.types.OnBaseMetadata;
import com.dalmetec.android.types.OnBaseMultiPartPageData;
import com.dalmetec.android.types.OnBaseNote;
import com.dalmetec.android.types.OnBaseNoteType;
import com.dalmetec.android.types.OnBasePageData;
import com.dalmetec.android.types.OnBaseQueue;
import com.dalmetec.android.types.OnBaseQueueFilterData;
import com.dalmetec.android.types.OnBaseResumeTaskInfo;
import com.dalmetec.android.types.OnBaseTask;
import com.dalmetec.android.types.OnBaseTaskInfo;
import com.dalmetec.android.types.OnBaseUser;
import com.dalmetec.android.types.OnBaseWFDisplayColumn;
import com.dalmetec.android.types.OnBaseWFUser;
import com.dalmetec.android.types.ProgressListener;
import com.dalmetec.android.types.ProgressRequestBody;
import com.dalmetec.android.types.ProgressResponseBody;
import com.dalmetec.android.types.StreamController;
import com.dalmetec.android.types.Tuple;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Session state lives in instance fields, but the toast list, the device registration flag, the
 * keyword and currency regex maps and the single byte regex are static, so they are shared by
 * every instance and readable through the static getters without binding.
 */
public class OnBaseService extends Service   {

	/**
	 * Content type of every JSON body posted by getResponse, and of the empty body used by the
	 * device registration probe.
	 */
	public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

	/**
	 * Deadline in SystemClock.elapsedRealtime milliseconds, moved by clockIn and clockOut; while
	 * it stays 0 the refresh-if-due check in clockIn is skipped.
	 */
	private long timeout = 0;
	/**
	 * Session lifetime in milliseconds, restored from the "timeout" preference in onCreate and
	 * recomputed by connect: the broker sends minutes, so 20 becomes 20 × 60 × 1000 = 1,200,000
	 * ms.
	 */
	private long timeoutDelta = 0;
	/**
	 * Bit mask of broker modules from the Connect reply, tested against OBModule flags and exposed
	 * through getAvailableModules.
	 */
	private long availableModules = 0;
	/**
	 * Version reported by the broker at Connect and persisted as "prefBrokerVersion"; it picks the
	 * code paths: below 2 uses the old page call, below 7 the partial page call, below 9 multi
	 * part images, 9 and up streaming, 3 and up pinging, 4 eforms, 5 viewer properties, 8 HTML
	 * queries and 10 pop view.
	 */
	private long brokerVersion;

	// Describes the number of parts to break images into.
	private static final int SINGLE_IMAGE_PARTS = 1;

	/**
	 * Part count sent as "parts" in page requests to brokers older than version 9; newer brokers
	 * get SINGLE_IMAGE_PARTS.
	 */
	private static final int MULTIPART_IMAGE_PARTS = 4;

	/**
	 * Datasource name cached by getDatasource from the "datasource" preference and dropped again
	 * by clearServerInfo.
	 */
	private String datasource;

	/**
	 * Pending intents built in onCreate that target this service with the PING, TIMEOUT_WARNING
	 * and TIMEOUT actions that onStartCommand dispatches.
	 */
	private PendingIntent pingIntent;
	private PendingIntent notifyIntent;
	private PendingIntent timeoutIntent;
	/**
	 * Credentials held in SecureString holders that addAuth creates on first use; they stay null
	 * until addAuth runs.
	 */
	private SecureString username;
	private SecureString password;
	private SecureString idpToken;
	private String institution;
	/**
	 * True after a successful connect or a timeout disconnect; while true, forceAuth keeps the
	 * username so the user can sign in again without retyping it.
	 */
	private boolean reauth;
	/**
	 * Delay between pings in milliseconds, set by connect to one minute less than timeoutDelta; 0
	 * or less means schedulePing asks for nothing.
	 */
	private long pingPeriod;
	/**
	 * Session guid from the Connect reply; null or empty means not connected, which
	 * ensureConnection and needsAuth both test.
	 */
	private String sessionId;
	/**
	 * 49152 bytes, i.e. 48 × 1024, requested as "byteCount" per page chunk and used as the read
	 * buffer size when streaming a file.
	 */
	public static final int CHUNK_SIZE = 49152;
	/**
	 * Full JSON endpoint prefix cached by getServerURL and cleared by clearServerInfo.
	 */
	private String serverLoc;
	private boolean eformsSupported = false;
	private String lastLoginTime;
	/**
	 * Last "LockAcquired" value from a page reply; reset by handleTimeout, disconnect and cleanup.
	 */
	private boolean lockAcquired = false;
	/**
	 * True between clockIn and clockOut; getResponse reschedules the ping only while it is set,
	 * and refreshConnection pings only while set unless forced.
	 */
	private boolean _isClockedIn = false;
	/**
	 * Set by connect when brokerVersion is 3 or more; schedulePing, cancelPing and
	 * refreshConnection do nothing without it.
	 */
	private boolean _isPingingSupported = false;
	private boolean _needsPasswordChange = false;
	/**
	 * Read through StreamController.isPaused by getFileStream and streamUpload, which is how pause
	 * and resume reach a transfer in progress.
	 */
	private boolean _paused = false;

	/**
	 * Activity opened from the timeout warning notification; handleTimeoutWarning shows nothing
	 * while it is null.
	 */
	private Class<? extends Activity> formViewerActivity;

	/**
	 * Device type sent as "md" in the Connect request.
	 */
	private static final int DEVICE_TYPE_ID = 1;
	/**
	 * Sent unchanged as "filterFlags" by getCustomQueries and getFullCustomQueries.
	 */
	private static final long filterFlags = 1663L;
	/**
	 * Connect, read and write timeouts of the shared OkHttp client, in seconds.
	 */
	private static final int SOCKET_TIMEOUT = 60;
	private static final int CONNECTION_TIMEOUT = SOCKET_TIMEOUT;

	/**
	 * Messages already toasted since the last request began; showToast skips any message found
	 * here, and getResponse empties it at the start of each request, so each distinct message
	 * shows once per request.
	 */
	private static final LinkedList<String> toastMessages = new LinkedList<String>();
	/**
	 * Three states: null means the broker has not been probed yet, true or false is the probe
	 * result that getResponse uses to decide on the Basic header.
	 */
	private static Boolean _deviceRegistrationEnabled;

	/**
	 * Handler bound to the looper of the thread that constructs the service, so requests running
	 * on worker threads can show toasts there.
	 */
	@SuppressLint("HandlerLeak")
	private Handler toastHandler = new Handler(){
		@Override
		public void handleMessage(Message msg)
		{
			String message = (String) msg.obj;
			Toast.makeText(OnBaseService.this, message, Toast.LENGTH_LONG).show();
		}
	};

	/**
	 * Synchronized because getResponse clears the same static list under this object's lock; a
	 * duplicate message is dropped before it is posted.
	 */
	private synchronized void showToast(String message)
	{
		if(!toastMessages.contains(message))
		{
			toastMessages.add(message);
			Message msg = new Message();
			msg.obj = message;
			toastHandler.sendMessage(msg);
		}
	}

	private OkHttpClient _okHttpClient;
	/**
	 * Built once and reused by every request so all of them share one cookie jar and connection
	 * pool; connect sets it to null so the next login builds a new client.
	 */
	private synchronized OkHttpClient getOkHttpClient() {

		if(_okHttpClient == null) {
			_okHttpClient = new OkHttpClient.Builder()
					.connectTimeout(CONNECTION_TIMEOUT, TimeUnit.SECONDS)
					.readTimeout(SOCKET_TIMEOUT, TimeUnit.SECONDS)
					.writeTimeout(SOCKET_TIMEOUT, TimeUnit.SECONDS)
					.cookieJar(getCookieJar())
					.build();
		}

		return _okHttpClient;
	}

	private CookieJar _cookieJar;
	/**
	 * The jar keeps cookies in an in-memory cache backed by SharedPrefsCookiePersistor, so a new
	 * jar made after connect nulls the field can still load cookies saved earlier.
	 */
	private synchronized  CookieJar getCookieJar(){

		if(_cookieJar == null)
		{
			_cookieJar = new PersistentCookieJar(new SetCookieCache(),
					new SharedPrefsCookiePersistor(getApplicationContext()));
		}

		return _cookieJar;
	}

	/**
	 * Null until a Connect reply carries "AppProperties"; static, so it outlives any one service
	 * instance.
	 */
	public static Pattern getSingleByteRegex() {
		return _singleByteRegex;
	}

	@Override
	public void onCreate()
	{
		// Runs once per service instance before any command or bind; it prepares the pending
		// intents and restores persisted timing and version values.
		super.onCreate();

		Intent pingIntentTemplate = new Intent();
		pingIntentTemplate.setAction("com.dalmetec.android.PING");
		pingIntentTemplate.setClass( this, this.getClass() );
		pingIntent = PendingIntent.getService(this, 0, pingIntentTemplate,
				PendingIntent.FLAG_IMMUTABLE);
		pingPeriod = 0;

		Intent timeoutNotifyIntentTemplate = new Intent();
		timeoutNotifyIntentTemplate.setAction("com.dalmetec.android.TIMEOUT_WARNING");
		timeoutNotifyIntentTemplate.setClass(this, this.getClass());
		notifyIntent = PendingIntent.getService(this, 0, timeoutNotifyIntentTemplate,
				PendingIntent.FLAG_IMMUTABLE);

		Intent timeoutIntentTemplate = new Intent();
		timeoutIntentTemplate.setAction("com.dalmetec.android.TIMEOUT");
		timeoutIntentTemplate.setClass( this, this.getClass() );
		timeoutIntent = PendingIntent.getService( this,  0,  timeoutIntentTemplate,
				PendingIntent.FLAG_IMMUTABLE);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Restores the last session lifetime so clockIn and clockOut have a value before the first
		// connect of this instance.
		timeoutDelta = prefs.getLong("timeout", 0);
		// Moves a version stored as an int under "broker-version" into the long
		// "prefBrokerVersion"; with neither key present brokerVersion keeps its default of 0 until
		// connect.
		if(prefs.contains("prefBrokerVersion")) {
			brokerVersion = prefs.getLong("prefBrokerVersion", 1);
		} else if(prefs.contains("broker-version")) {
			brokerVersion = prefs.getInt("broker-version", 1);

			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong("prefBrokerVersion", brokerVersion);
			editor.remove("broker-version"); // Clean up old preference.
			// commit writes synchronously, so the migrated key is in place before any request
			// reads the preferences again.
			editor.commit();
		}

		reauth = false;

	}

	public void clearCache()
	{
		// Deletes the whole internal file directory, which is where page files, page HTML wrappers
		// and form templates are written.
		Utility.writeVerbose( "Deleting cache..." );
		try
		{
			// Skips the delete when FileUtility reports no path, and logs rather than throws on
			// any failure.
			if(!Utility.isNullOrEmpty(FileUtility.getInternalFilePath(this)))
				FileUtility.deleteDirectory(new File(FileUtility.getInternalFilePath(this)));
		}
		catch(Exception e)
		{
			Utility.writeError(e);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returns the LocalBinder, so only clients in the same process can get this instance.
		return _binder;
	}

	public synchronized boolean needsPasswordChange()
	{
		// Set when the Connect reply reports an expired password; while true connect and
		// changePassword hold back the success broadcast.
		return _needsPasswordChange;
	}

	public synchronized void setNeedPasswordChange(boolean needsPasswordChange)
	{
		_needsPasswordChange= needsPasswordChange;
	}

	/**
	 * Allows the application to pause all server communications until resume is called
	 */
	public void pause() {
		// Only the StreamController of getFileStream and streamUpload reads this flag; JSON
		// requests through getResponse do not check it.
		this._paused = true;
	}

	/**
	 * Allows the application to resume all server communications
	 */
	public void resume() {
		this._paused = false;
	}

	/*********************************************************
	 * AFW HTTP communications
	 ********************************************************/

	private JSONObject getResponse( String method, JSONObject jsonObj, boolean login ) {
		// Three-argument form used by most callers; errors are shown as toasts.
		return getResponse(method, jsonObj, login, true);
	}
	/**
	 * Processes a JSON object and returns a JSON object.
	 *
	 * @param method method to connect to in the broker.
	 * @param jsonObj object to post to the broker.
	 * @param login whether the call needs an established session.
	 *
	 * @return response body - a JSON object.
	 */
	private JSONObject getResponse( String method, JSONObject jsonObj, boolean login, boolean showErrors ) {

		// Clear toast queue, under the lock that showToast takes.
		synchronized (this) {
			// Resetting the list per request lets the same error toast show again on a later
			// request while stopping repeats within this one, including the recursive retry after
			// a reAuth.
			toastMessages.clear();
		}

		// Flow of each call: clock in, connect if a session is needed, attach the guid, build the
		// POST, add the device registration header, send it, then handle the reAuth, expired and
		// errorInfo cases. RefreshConnection is excluded here, so a ping neither marks the user
		// active nor pushes the timeout deadline back; other calls pass refreshIfDue false so no
		// ping is started from inside a request.
		if ( !method.equalsIgnoreCase("refreshConnection") )
		{
			clockIn(false);
		}

		// Callers may pass null (RefreshConnection, GetKeywordTypeInfo, AbortTask without a doc
		// id); an empty object still lets the guid be added below.
		if ( jsonObj == null ) {
			jsonObj = new JSONObject();
		}

		// If we're not logging in or disconnecting, make sure we're connected first.
		if ( login ) {
			// ensureConnection is synchronized and logs in when sessionId is empty; a failed login
			// returns null without sending the request.
			if ( !ensureConnection() ) {

				// Paranoid that something may go wrong on login so cancel the ping here as well.
				cancelPing();
				return null;
			}

			// Added after ensureConnection so a guid obtained by a login just now is the one sent.
			addJsonParameter( jsonObj, "guid", sessionId );
		}

		// Stops before any network work when Utility.isNullOrEmpty rejects the server URL or the
		// method name; with showErrors false the caller just gets null.
		if ( Utility.isNullOrEmpty( getServerURL(), method ) ) {

			if(showErrors)
				showToast(getString(R.string.str_mob_need_configuration_toast));
			return null;
		}

		JSONObject result;
		// The guid in use when the request was sent, compared after a reAuth reply so the session
		// is cleared only if no other thread replaced it in the meantime.
		String tmpSessionId;

		// Save off the session ID because we might have to re-auth and get a
		// new one.
		tmpSessionId = sessionId;

		try {

			// Endpoint is the broker base URL, then ServiceToBroker.svc/Json/, then the method
			// name, e.g. ...ServiceToBroker.svc/Json/GetNotes.
			String url = getServerURL() + method;
			String requestData = jsonObj.toString();

			Utility.writeVerbose("	Request:" + url);

			RequestBody body = RequestBody.create(JSON, requestData);
			Request.Builder requestBuilder = new Request.Builder()
					.url(url)
					.post(body);

			// Verify that Device Registration is configured before adding the Basic Auth header
			if (!isDeviceRegistrationChecked()) {
				// The probe always leaves the static flag non-null, so it runs once per process
				// until clearDeviceRegistrationStatus resets it.
				verifyDeviceRegistrationConfig();
			}

			if (OnBaseService.isDeviceRegistrationEnabled()) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				String deviceId = prefs.getString("deviceId", "");
				String deviceToken = prefs.getString("deviceToken", "");

				// Header value is "Basic " plus the Base64 of deviceId and deviceToken joined by a
				// colon, with NO_WRAP so no line break ends up in the header.
				String auth = deviceId + ":" + deviceToken;
				String authBasicHeader = "Basic " + Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP);
				requestBuilder.addHeader("Authorization", authBasicHeader);
			}

			Request request = requestBuilder.build();

			// Retrieve JSONObject response
			result = processRequest(request, showErrors);
			// processRequest has already logged the failure and, if allowed, toasted it.
			if (result == null) {
				return null;
			}

			// find any expired credentials
			boolean isExpired = false;
			// An expired password comes with errorInfo, so the flag is read first to keep that
			// reply from being treated as a failure below.
			if (!result.isNull("isExpired")) {
				try {
					isExpired = result.getBoolean("isExpired");
				} catch (JSONException ex) {
					Utility.writeError(ex.getMessage());
				}
			}

			// Was there an error, or is the password expired?
			if (!result.isNull("errorInfo") && !isExpired) {

				// This branch runs only when errorInfo is present and the password is not expired;
				// every path in it returns.
				try {
					JSONObject errorInfo = result.getJSONObject("errorInfo");

					// Does the server require a reauth?
					if (!errorInfo.isNull("reAuth") && (errorInfo.getBoolean("reAuth"))) {
						// Pinging stops while the session is replaced, since a ping with the old
						// guid would only fail.
						cancelPing();

						// We need to send the session id to this if we think it's been changed.
						if (tmpSessionId != null && tmpSessionId.equals(sessionId)) {
							// Second check under the lock: another thread may have set a new guid
							// between the first test and acquiring the lock, and that newer
							// session must be kept.
							synchronized (this) {
								if (tmpSessionId.equals(sessionId)) {
									sessionId = null;
								}
							}
						}

						// Try to login again.
						if (connect()) {
							// After a new login the same request is sent again through the
							// three-argument overload, which adds the new guid because login is
							// still true.
							return getResponse(method, jsonObj, login);
						} else {
							return null;
						} // if...else connect...
					} // if reAuth...

					// Any other server error is logged and toasted and the caller gets null.
					Utility.writeError("Server Error: " + errorInfo.getString("errorMessage"));
					if (showErrors)
						showToast(String.format(this.getString(R.string.str_mob_error_toast_format), errorInfo.getString("errorMessage")));

					// Now return null.
					return null;
				} catch (JSONException jex) {
					Utility.writeError(jex);
					return null;
				} // try...catch
			} // if errorInfo...

			// The ping was good, so re-schedule it.
			if (_isClockedIn) {
				// A good reply means the session is alive, so the next ping is pushed back a full
				// pingPeriod from now.
				schedulePing();
			}

			// Every successful reply other than Disconnect broadcasts SET_VISIBILITY true;
			// handleTimeout broadcasts the same action with false.
			if(!method.equalsIgnoreCase("disconnect")) {
				Intent i = new Intent();
				i.setAction("com.dalmetec.android.SET_VISIBILITY");
				i.putExtra("com.dalmetec.android.VISIBILITY", true);
				Utility.sendExplicitBroadcastIntents(this, i);
			}

			// Was the server okay with the call, but we got an error?
			if (!result.isNull("errorInfo")) {
				// Reached with errorInfo only when isExpired is true: the error is shown but the
				// reply is still returned so the caller can act on the expired password.
				try {
					JSONObject errorInfo = result.getJSONObject("errorInfo");
					Utility.writeError("Server Error: " + errorInfo.getString("errorMessage"));
					if (showErrors)
						showToast(String.format(this.getString(R.string.str_mob_error_toast_format), errorInfo.getString("errorMessage")));
				} catch (JSONException jex) {
			      // dont show the error it will cause confusion for the user
				} // try...catch	
			} // if ...

			return result;
		}
		catch ( IllegalArgumentException argException ){
			// Request.Builder.url throws this for a URL it cannot parse.
			if (showErrors)
				showToast( getString( R.string.str_mob_communication_problem ) );
			return null;
		}

	} // getResponse

	/**
	 * Returns null for any non-200 status, I/O failure or unparsable body, and an empty JSONObject
	 * for an empty body, so callers see no errorInfo on an empty reply.
	 */
	private JSONObject processRequest(Request request, boolean showErrors) {

		Response response = null;

		try {
			Call call = getOkHttpClient().newCall(request);
			response = call.execute();

			int status = response.code();
			if (status != HttpURLConnection.HTTP_OK) {
				// 401 gets its own toast because a device registration header that the broker
				// refuses produces this status.
				if(status == HttpURLConnection.HTTP_UNAUTHORIZED)
				{
					Utility.writeError(String.format("HTTP Response Status: %1$s - %2$s", Integer.toString(status), response.message()));
					if(showErrors)
						showToast(this.getString(R.string.str_mob_device_auth_failed));
				} else {
					Utility.writeError(String.format("HTTP Response Status: %1$s - %2$s", Integer.toString(status), response.message()));
					if (showErrors)
						showToast(String.format(this.getString(R.string.str_mob_http_error_toast_format), Integer.toString(status), response.message()));
				}

				return null;
			}

			// This response can report if it's compressed.
			String server_gzip = response.header("Content-Encoding");
			// Only logs whether the reply was gzip encoded; the body is read the same way either
			// way.
			if (server_gzip != null) {
				Utility.writeVerbose("			GZip Compressed: %1$s", server_gzip.contains("gzip"));
			}

			// string() reads the whole body into memory, which suits the JSON replies sent here.
			String resText = response.body().string();
			Utility.writeVerbose("			Response:" + resText);

			// Construct JSONObject
			return (resText != null && resText.trim().length() > 0)
					? new JSONObject(resText) : new JSONObject();

		} catch (IOException e) {
			Utility.writeError(e);
			if (showErrors)
				showToast(getString(R.string.str_mob_communication_problem));
		} catch (JSONException jex) {
			Utility.writeError(jex);
			return null;
		} finally {
			// Closing in finally releases the connection on every path, including the early null
			// return for a bad status.
			if(response != null)
				response.close();
		}

		return null;
	}

	/**
	 * Copies the OkHttp cookies for the broker URL into the WebView CookieManager, so web views
	 * loading broker pages send the same cookies as this client; nothing is copied before the jar
	 * exists.
	 */
	private void syncCookies() {

		if(this._cookieJar != null)
		{
			CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(this.getApplicationContext());
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true);

			// Cookies are read for the base broker URL, not the JSON endpoint, and each one is set
			// for that URL with its own domain and path.
			String url = Utility.getBrokerServerUrl(this);

			List<Cookie> cookies = this._cookieJar.loadForRequest(HttpUrl.parse(url));
			for (Cookie cookie : cookies) {
				String cookieVal = cookie.name() + "=" + cookie.value() +
						"; domain=" + cookie.domain() +
						"; path=" + cookie.path();
				Utility.writeVerbose("Setting Cookie: " + cookie.name() + "; domain=" + cookie.domain());
				cookieManager.setCookie(url, cookieVal);
				cookieSyncManager.sync();
			}
		}
	}

	/**
	 * Synchronized so two threads finding no session do not both log in; an empty guid is reset to
	 * null before connect runs.
	 */
	synchronized  private boolean ensureConnection() {
		if ( Utility.isNullOrEmpty( sessionId ) ) { // The user is not connected

			this.clearSessionId();
			return connect();
		}

		return true;
	}

	/** Lazy getter of server URL. */
	private String getServerURL() {

		// The JSON path is appended only when a base URL is configured; an empty value stays empty
		// and is read again from settings next time.
		if ( Utility.isNullOrEmpty( serverLoc ) ) {

			serverLoc = Utility.getBrokerServerUrl( this );
			if ( serverLoc.length() > 0 ) {
				serverLoc += "ServiceToBroker.svc/Json/";
			}

		}

		return serverLoc;
	}

	/** Lazy getter of datasource. */
	private String getDatasource() {

		// Cached until clearServerInfo; an empty value is re-read on every call.
		if ( Utility.isNullOrEmpty( datasource) ) {

			datasource = PreferenceManager.getDefaultSharedPreferences( this ).
					getString( "datasource", "" );
		}

		return datasource;
	}

	/**
	 * Call after the server settings change so the next request reads the new URL and datasource.
	 */
	public void clearServerInfo() {

		serverLoc = null;
		datasource = null;
	}

	public String getUsername() {
		return username.toString();
	}

	/**
	 * Banners from the last Connect: null before login and after forceAuth, an empty array when
	 * the reply has none; a non-zero count stops BroadcastConnectIntent from sending.
	 */
	private OnBaseLoginBanner[] _loginBanners;
	/**
	 * Filled by getKeywordTypeInfo and set to null by each connect, so a new login fetches them
	 * again.
	 */
	private static HashMap<Integer, Pattern> _keywordTypeRegexMap;
	private static HashMap<Integer, Pattern> _currencyFormatRegexMap;

	/**
	 * Sends the current and new password; on success the new password is stored through addAuth
	 * with the same username and institution, the caller's newPass is then cleaned and the expired
	 * flag cleared before the success broadcast.
	 */
	public synchronized boolean changePassword(SecureString newPass) {

		if(Utility.isNullOrEmpty(getSessionId()) )
			return false;

		JSONObject inObj = new JSONObject();

		addJsonParameter( inObj, "pw", new String(password.getCharArray()));
		addJsonParameter( inObj, "newPass", new String(newPass.getCharArray()));

		JSONObject retObject = getResponse("ChangePassword", inObj, true);

		if ( retObject != null && retObject.isNull( "errorInfo" ) ) {
			// The null idpToken makes addAuth store an empty token, so the next connect sends
			// password credentials only.
			addAuth(username, newPass, institution, null);

			newPass.clean();
			setNeedPasswordChange( false );
			BroadcastConnectIntent(true);
			return true;
		}

		BroadcastConnectIntent(false);
		return false;
	}

	/**
	 * Like the other admin calls it requires a current session and broadcasts CONNECT with the
	 * outcome.
	 */
	public synchronized boolean lockAccount( long userId ) {
		if( Utility.isNullOrEmpty(getSessionId()) )
			return false;

		JSONObject inObj = new JSONObject();

		addJsonParameter( inObj, "id", userId );

		JSONObject retObject = getResponse( "LockAccount", inObj, true );

		if ( retObject != null && retObject.isNull( "errorInfo" ) ) {
			BroadcastConnectIntent(true);
			return true;
		}

		BroadcastConnectIntent(false);
		return false;
	}

	public synchronized boolean unlockAccount( long userId ) {
		if( Utility.isNullOrEmpty(getSessionId()) )
			return false;

		JSONObject inObj = new JSONObject();
		addJsonParameter( inObj, "id", userId );

		JSONObject retObject = getResponse( "UnlockAccount", inObj, true );

		if ( retObject != null && retObject.isNull( "errorInfo" ) ) {
			BroadcastConnectIntent(true);
			return true;
		}

		BroadcastConnectIntent(false);
		return false;
	}

	/**
	 * Returns one page of users: index and length select the slice and lockType filters by lock
	 * state; null on failure, a server error or a reply missing an expected field.
	 */
	public synchronized ArrayList<OnBaseUser> queryForUsersForAdmin( int index, int length, String query, int lockType ) {

		if( Utility.isNullOrEmpty(getSessionId()) )
			return null;

		JSONObject inObj = new JSONObject();

		addJsonParameter( inObj, "index", index );
		addJsonParameter( inObj, "length", length );
		addJsonParameter(inObj, "query", query );
		addJsonParameter( inObj, "userLockType", lockType );

		JSONObject retObject = getResponse( "GetUsersFromQuery", inObj, true );
		JSONArray userArray;
		JSONObject userObj;

		if ( retObject != null ) {

			try {
				if ( retObject.isNull( "errorInfo" ) ) {
					ArrayList<OnBaseUser> users = new ArrayList<OnBaseUser>();
					userArray = retObject.getJSONArray( "userList" );

					for ( int j = 0; j < userArray.length(); j++ ) {
						userObj = userArray.getJSONObject( j );

						users.add( new OnBaseUser (userObj.getLong("id"),
												userObj.getString("displayName"),
												userObj.getString("username"),
												userObj.getBoolean("isLocked")));
					} // for

					return users;
				} // if
			}
			catch (JSONException e) {
				Utility.writeError(e);
			}
		} // if

		return null;
	}

	/**
	 * userCode is sent only when given; the reply is judged only by the absence of errorInfo.
	 */
	public synchronized boolean resetPassword( SecureString newPassword, long userId, SecureString userCode ) {
		if(Utility.isNullOrEmpty(getSessionId()) )
			return false;

		JSONObject inObj = new JSONObject();

		addJsonParameter( inObj, "pw", new String(newPassword.getCharArray()));
		addJsonParameter( inObj, "id", userId );

		if(userCode != null)
		{
			addJsonParameter( inObj, "userCode", new String(userCode.getCharArray()));
		}

		JSONObject retObject = getResponse("ResetPassword", inObj, true );

		if ( retObject != null && retObject.isNull( "errorInfo" ) ) {
			BroadcastConnectIntent(true);
			return true;
		}

		BroadcastConnectIntent(false);
		return false;
	}

	/**
	 * Logs in to AFW.
	 *
	 * @return success of logging in
	 */
	public synchronized boolean connect() {

		// Already connected: nothing is sent, and the success broadcast is held back while a
		// password change is pending.
		if(!Utility.isNullOrEmpty(sessionId))
		{
			if(!needsPasswordChange()) {
				BroadcastConnectIntent(true);
			}
			return true;
		}

		// Dropping both makes the login and every later request use a new client and jar instance.
		_cookieJar = null;
		_okHttpClient = null;

		JSONObject jsonObj = new JSONObject();

		addJsonParameter( jsonObj, "un", new String(username.getCharArray()));
		addJsonParameter( jsonObj, "pw", new String(password.getCharArray()));
		addJsonParameter( jsonObj, "idpToken", new String(idpToken.getCharArray()));
		if (!Utility.isNullOrEmpty(institution))
			addJsonParameter( jsonObj, "instId", institution);
		if(!Utility.isNullOrEmpty(getDatasource()))
			addJsonParameter( jsonObj, "ds", getDatasource() );
		addJsonParameter( jsonObj, "md", DEVICE_TYPE_ID );
		addJsonParameter( jsonObj, "guid", sessionId );

		// Language and country of the default locale joined by a hyphen, e.g. "en-US".
		String language = Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
		Utility.writeVerbose("Locale: %1$s", language);

		addJsonParameter( jsonObj, "locale", language );
		addJsonParameter( jsonObj, "disconnectOnExpire", false );

		// login is false so getResponse does not call ensureConnection, which would call connect
		// again.
		JSONObject retObject = getResponse( "Connect", jsonObj, false );

		if ( retObject != null ) {

			try {
				// An expired password with a real guid is recorded here, which lets the next check
				// accept the reply even though the broker did not mark it connected.
				if (!retObject.isNull("isExpired") && !retObject.isNull("guid") && !Utility.isNullOrEmpty(retObject.getString("guid"))
						&& retObject.getBoolean("isExpired")) {
					setNeedPasswordChange(true);
				}

				// Success means no errorInfo and bIsConnected true, or a pending password change;
				// anything else falls through to the failure path.
				if ( (retObject.isNull( "errorInfo" ) && retObject.getBoolean( "bIsConnected" ))
					 || needsPasswordChange() ) {

					// Cookies are copied and the version read before the guid is stored; a missing
					// BrokerVersion throws and the login is treated as failed.
					syncCookies();
					brokerVersion = retObject.getLong("BrokerVersion");
					sessionId = retObject.getString( "guid" );

					try {

						if (!retObject.isNull("LoginBanners")) {
							JSONArray loginBanners = retObject.getJSONArray("LoginBanners");
							_loginBanners = new OnBaseLoginBanner[loginBanners.length()];

							for (int j = 0; j < loginBanners.length(); j++) {
								JSONObject banner = loginBanners.getJSONObject(j);
								OnBaseLoginBanner addedBanner = new OnBaseLoginBanner(banner);
								_loginBanners[j] = addedBanner;
							}
						} else {
							_loginBanners = new OnBaseLoginBanner[]{};
						}
					}catch (JSONException ex) {
						Utility.writeError(ex);
					}

					if (!retObject.isNull( "LastLoginTime" )) {
						// LastLoginTime is in seconds; multiplying by 1000 gives Date
						// milliseconds, formatted with the default locale date and time style.
						Long timems = retObject.getLong("LastLoginTime") * 1000;
						Date lastLogin = new Date(timems);

						lastLoginTime = SimpleDateFormat.getDateTimeInstance().format(lastLogin);
					}

					timeoutDelta = retObject.getLong( "timeout" );

					if (timeoutDelta == -10) { //Debugger is running on AFW, use Debug times
						timeoutDelta = 10 * 1000; // Time Out in 10 Seconds
						pingPeriod = 5 * 1000; // Ping every 5 Second
					} else {
						// Example: 20 minutes gives timeoutDelta 1,200,000 ms and pingPeriod
						// 1,140,000 ms; a 1 minute timeout gives pingPeriod 0, so schedulePing
						// asks for nothing.
						timeoutDelta *= 60 * 1000; // What we receive is in minutes, make it ms.
						pingPeriod = timeoutDelta - 60*1000; // Ping one minute before the timeout.
					}
					// Read here and persisted below as feature flags that other parts of the app
					// read from preferences.
					availableModules = retObject.getLong("AvailableModules");

					// Empty out the old keywords since we might not have permissions any longer if we logged in with
					// different credentials.
					clearNoteTypes();
					// Cached keyword regexes are dropped too, so isKeywordTypeInfoReceived is
					// false until getKeywordTypeInfo runs for this login.
					clearKeywordTypeInfo();

					SharedPreferences.Editor editor =
							PreferenceManager.getDefaultSharedPreferences( this ).edit();
					editor.putLong("timeout", timeoutDelta);
					editor.putLong("prefBrokerVersion", brokerVersion);
					// Each flag is true only when every bit of the module constant is set in the
					// mask.
					editor.putBoolean("isRelatedDocsEnabled", (availableModules & OBModule.WF_RELATED_DOCS) == OBModule.WF_RELATED_DOCS);
					// Eforms need both broker version 4 or more and the EFORMS module bit.
					eformsSupported = brokerVersion >= 4
							&& (availableModules & OBModule.EFORMS) == OBModule.EFORMS;
					editor.putBoolean("eformsSupported", eformsSupported);
					editor.putBoolean("workflowFiltersSupported", (availableModules & OBModule.WF_FILTERS) == OBModule.WF_FILTERS);
					editor.putBoolean("uploadSupported", (availableModules & OBModule.UPLOAD) == OBModule.UPLOAD);
					// optLong stores 0 when the reply has no AdminLevel.
					editor.putLong("prefAdministrationAdminLevel", retObject.optLong("AdminLevel"));
					editor.commit();

					if (retObject.has("AppProperties")) {
						JSONObject appProperties = retObject.getJSONObject("AppProperties");
						// Only replaced when the reply carries AppProperties; otherwise the
						// pattern from an earlier login stays.
						_singleByteRegex = new OnBaseApplicationProperties(appProperties).getSingleByteRegex();
					}

					// Pinging needs broker version 3 or more, and is started now only if the user
					// is clocked in.
					_isPingingSupported = brokerVersion >= 3;
					if (_isClockedIn && _isPingingSupported) {
						schedulePing();
					}
					Utility.writeVerbose("Set timeout to %1$sms.", timeoutDelta);

					// Marks the session as one that may be renewed, which keeps the username when
					// forceAuth runs after a timeout.
					reauth = true;
					if(!needsPasswordChange()) {
						BroadcastConnectIntent(true);
					}
					return true;
				}// if ...
			} catch (JSONException ex) {
				Utility.writeError(ex);
			}
		} else {
		  // A null reply means the request itself failed, so stored credentials and timing are
		  // wiped through forceAuth before the failure path below.
		  Utility.writeVerbose("Forcing reauth.");
		  this.forceAuth();
		}

		// Something went wrong, bail.
		this.clearSessionId();
		BroadcastConnectIntent(false);
		return false;
	}

	/**
	 * Needs no session and shows no toasts; returns null when the broker cannot be reached or the
	 * reply does not parse.
	 */
	public OnBaseIdPInfo testConnection()
	{
		JSONObject retObject = getResponse("TestConnection", new JSONObject(), false, false);
		if(retObject != null)
		{
			try {
				return new OnBaseIdPInfo(retObject);
			} catch (JSONException e) {
				Utility.writeError(e);
			}
		}

		return null;
	}

	/**
	 * Broadcast the CONNECT Intent and set whether the connection was successful
	 * @param success whether the connection was successful
	 */
	void BroadcastConnectIntent(boolean success) {
		// Send a Broadcast Intent to indicate that the application has connected, and if it was successful
		if (this.getLoginBannerCount() == 0 ) {
			// Sent only when there are no login banners; the "connected" extra carries the outcome
			// to local receivers.
			Intent intent = new Intent("com.dalmetec.android.CONNECT");
			intent.putExtra("connected", success);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}
	}


	/** Clock time. **/
	public synchronized void clockOut() {

		// Clocking out starts the inactivity countdown from now.
		_isClockedIn = false;

		long now = SystemClock.elapsedRealtime();
		timeout = now + timeoutDelta;

		// timeout is greater than now only when timeoutDelta is positive, so a zero or unknown
		// lifetime, or no session, schedules nothing.
		if ( timeout > now && !Utility.isNullOrEmpty(sessionId) ) {

			Utility.writeVerbose("Setting timeout for %1$s + %2$s = %3$s",now, timeoutDelta, timeout );

			// TIMEOUT fires after timeoutDelta ms and reaches handleTimeout through
			// onStartCommand; clockIn cancels it if the user comes back first.
			OnBaseScheduledService.schedule(this, ScheduledEvent.TIMEOUT, timeoutDelta);
		}
	}

	/** Clock time. **/
	public synchronized void clockIn() {
		// Public form, which may also send a ping when the session is near its deadline.
		clockIn(true);
	}
	/**
	 * Cancels the pending TIMEOUT and moves the deadline forward a full timeoutDelta; synchronized
	 * with clockOut so the flag and deadline change together.
	 */
	private synchronized void clockIn(boolean refreshIfDue) {

		_isClockedIn = true;

		Utility.writeVerbose("Canceling timeout intent");
		OnBaseScheduledService.cancel(this, ScheduledEvent.TIMEOUT);

		long now = SystemClock.elapsedRealtime();
		// Do we need a ping?
		if( refreshIfDue == true &&  timeout > 0 && timeoutDelta > 0) {
			// timeoutDelta - pingPeriod is normally 60,000 ms, so a ping is sent when less than a
			// minute is left: with delta 1,200,000 and a deadline of 1,200,000, a clockIn at
			// 1,150,000 is past 1,140,000 and refreshes.
			if (now > timeout - (timeoutDelta - pingPeriod)) {
				refreshConnection();
			}
		}

		// Without a known lifetime the deadline is left as it was.
		if(timeoutDelta > 0) {
			timeout = now + timeoutDelta;
		}
	}

	/** Ping the server. **/
	synchronized public void schedulePing() {

		// Each call asks OnBaseScheduledService for one PING pingPeriod ms out; getResponse calls
		// this again after every good reply while clocked in.
		if(_isPingingSupported) {
			Utility.writeVerbose("Scheduling Ping");

			// Schedule a ping every pingPeriod milliseconds.
			long now = SystemClock.elapsedRealtime();
			if (pingPeriod > 0) {
				// Skipped when pingPeriod is 0 or negative, which happens for a session lifetime
				// of one minute or less.
				OnBaseScheduledService.schedule(this, ScheduledEvent.PING, pingPeriod);
			}
		}
	}

	/**
	 * Does nothing on brokers older than version 3, where no ping is ever scheduled.
	 */
	public synchronized void cancelPing() {

		if(_isPingingSupported) {
			Utility.writeVerbose("Cancelling Ping");
			OnBaseScheduledService.cancel(this, ScheduledEvent.PING);
		}
	}

	/** Notify the user that they are about to be logged out. **/
	synchronized public void scheduleTimeoutNotification() {
		long now = SystemClock.elapsedRealtime();
		// Warning time is one minute before the deadline: with timeout at 1,200,000 the warning is
		// scheduled for 1,140,000.
		long notificationTime = timeout - 1000 * 60;

		// Nothing is scheduled when less than a minute is left, since the warning time has already
		// passed.
		if ( notificationTime > now ) {
			OnBaseScheduledService.schedule(this, ScheduledEvent.TIMEOUT_WARNNG, notificationTime - now);
		}
	}

	/**
	 * Removes both the pending warning event and any warning notification already on screen, which
	 * uses the same id as handleTimeoutWarning.
	 */
	public synchronized void cancelTimeoutNotification() {
		OnBaseScheduledService.cancel(this, ScheduledEvent.TIMEOUT_WARNNG);
		NotificationManager notifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notifyMgr.cancel(Utility.NOTIFICATION_TIMEOUT_WARNING);
	}

	/**
	 * Forces a ping even when clocked out so the session is renewed on the way to the background,
	 * then schedules the next ping if the session still looks valid; the ping itself runs on its
	 * own thread.
	 */
	public synchronized void handleAppGoingToBackground() {
		refreshConnection(true);
		if (!needsAuth()) {
			schedulePing();
		}
	}

	/***
	 * Handle the incoming intent.
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {

		// A null intent is ignored, since there is no action to dispatch.
		if ( intent != null ) {
			// The guid is captured before dispatch, so a LOGOUT disconnects the session that was
			// current when the intent arrived.
			String tmpGuid = sessionId;

			if ("com.dalmetec.android.TIMEOUT".equals(intent.getAction())) {
				handleTimeout();
			}
			else if ("com.dalmetec.android.LOGOUT".equals(intent.getAction())) {
				// Disconnects on a background thread, optionally forgets the remembered user, then
				// tells activities to reset.
				runDisconnect(tmpGuid, intent.getAction());

				if (intent.hasExtra("com.dalmetec.android.CLEAR_USERNAME")) {
					Bundle extras = intent.getExtras();
					if (extras.getBoolean("com.dalmetec.android.CLEAR_USERNAME")) {
						this.clearUser();
					}
				}

				// Sent after the optional user clear, so activities resetting do not see the old
				// remembered username.
				Intent resetIntent = new Intent();
				resetIntent.setAction("com.dalmetec.android.RESET_ACTIVITIES");
				Utility.sendExplicitBroadcastIntents(this, resetIntent);
			}
			else if ("com.dalmetec.android.PING".equals( intent.getAction() )) {
				handlePing();
			}
			else if ("com.dalmetec.android.TIMEOUT_WARNING".equals( intent.getAction()))
			{
				handleTimeoutWarning();
			}
		}

		return super.onStartCommand( intent, flags, startId );
	}

	/** Log the user out because they've timed out. **/
	void handleTimeout() {
		Utility.writeVerbose("Timeout reached!");
		// The lock flag is cleared before the disconnect, which clears it again.
		lockAcquired=false;
		// The TIMEOUT action makes runDisconnect keep reauth true and the process alive, so the
		// user can log back in.
		runDisconnect(sessionId, "com.dalmetec.android.TIMEOUT");
		Intent i = new Intent();
		i.setAction("com.dalmetec.android.SET_VISIBILITY");
		i.putExtra("com.dalmetec.android.VISIBILITY", false);
		Utility.sendExplicitBroadcastIntents(this, i);
	}

	/** Ping the server to let it know we're alive. **/
	void handlePing() {
		Utility.writeVerbose("Ping sent");
		// A scheduled ping goes through refreshConnection, so it is sent only while clocked in and
		// authenticated.
		refreshConnection();
	}

	/** Shows a notification because the session is close to expiring. */
	void handleTimeoutWarning() {
		// The notification opens formViewerActivity, so with none set nothing is shown.
		if (formViewerActivity != null) {
			Log.d("OnBase for Android", "Displaying Notification");
			Utility.writeVerbose("Displaying notification");
			// Notification Logic
			final Intent notifyIntent = new Intent(this, formViewerActivity).addFlags(
					Intent.FLAG_ACTIVITY_CLEAR_TOP |Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// CLEAR_TOP and SINGLE_TOP bring an existing instance of the activity forward instead
			// of stacking a new one.
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notifyIntent, PendingIntent.FLAG_IMMUTABLE);

			NotificationManager notifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			Notification.Builder notifyBuilder = new Notification.Builder(this)
					.setSmallIcon(R.drawable.notification_ob)
					.setContentTitle(getString(R.string.appname))
					.setContentText(getString(R.string.str_mob_logout_notification))
					.setContentIntent(pendingIntent)
					.setWhen(System.currentTimeMillis())
					.setOnlyAlertOnce(true)
					.setAutoCancel(true);
			// Posted on the "defaultNotifications" channel with the same id that
			// cancelTimeoutNotification removes.
			notifyBuilder.setChannelId("defaultNotifications");
			notifyMgr.notify(Utility.NOTIFICATION_TIMEOUT_WARNING, notifyBuilder.build());
		}
	}

	/**
	 * Disconnects the given session on a background thread.
	 */
	public void runDisconnect( final String tmpGuid, final String action ) {

		// With no session there is nothing to disconnect; a LOGOUT then ends the process at once.
		if(!Utility.isNullOrEmpty(tmpGuid)) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					cancelTimeoutNotification();
					disconnect(tmpGuid);

					// Timeout keeps reauth so forceAuth keeps the username; any other action
					// clears it and ends the process.
					if (action.equals("com.dalmetec.android.TIMEOUT")) {
						reauth = true;
					} else {
						reauth = false;
						android.os.Process.killProcess(android.os.Process.myPid());
					}

					// Clears the password, session, stored timeout and banners, which makes
					// needsAuth true.
					forceAuth();
				}
			}).start();
		} else if (action.equals("com.dalmetec.android.LOGOUT")) {
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	} // runDisconnect


	/**
	 * Call server with guid to tell it we're still alive.
	 */
	public void refreshConnection() {
		// Pings only while clocked in; handleAppGoingToBackground uses the forcing form.
		refreshConnection(false);
	}

	public void refreshConnection(boolean forcePing) {

		// Requires broker pinging support and a valid session, plus either clocked in or forced.
		if ( _isPingingSupported  && !needsAuth() && (_isClockedIn || forcePing)) {
			Utility.writeVerbose("Pinging Server");

			// The request runs on a new thread so callers, including the scheduled ping path, are
			// not blocked on the network.
			new Thread(new Runnable() {

				@Override
				public void run() {
					// login is true, so a lost session is logged in again before the ping is sent.
					getResponse("RefreshConnection", null, true);
				} // run()
			}).start();
		}
	}

	/**
	 * Clears the password always but the username only when reauth is false; removing the
	 * "timeout" preference alone makes needsAuth report true.
	 */
	public synchronized void forceAuth(  ) {

		// Clear out old credentials.
		if ( username != null && !reauth ) {
			this.username.clean();
		}

		if ( password != null ) {
			this.password.clean();
		}

		sessionId = null;
		lastLoginTime = null;

		SharedPreferences.Editor editor =
				PreferenceManager.getDefaultSharedPreferences( this ).edit();

		// The stored session lifetime goes too, so onCreate in a new instance starts with no
		// timeout.
		editor.remove( "timeout" );
		editor.commit();

		cancelPing();

		_loginBanners = null;

	} // forceAuth()

	/**
	 * Checks if needs to login.
	 *
	 * @return whether should reauth.
	 */
	synchronized public boolean needsAuth() {

		// Login is needed when the stored timeout is gone, the guid is empty, or both the
		// username/password pair and the identity token test empty under Utility.isNullOrEmpty.
		boolean prefsCleared = !PreferenceManager.getDefaultSharedPreferences( this ).contains("timeout");
		boolean sessionCleared = Utility.isNullOrEmpty( sessionId );
		boolean credentialsCleared = (Utility.isNullOrEmpty(username, password) && Utility.isNullOrEmpty(idpToken));

		Utility.writeVerbose("Credentials Cleared: %1$s | Session Cleared: %2$s | Prefs Cleared %3$s",
				credentialsCleared, sessionCleared, prefsCleared);

		// Autologin is disabled if credentials have been cleared.
		// Autologin is disabled if either the guid was cleared or if it can't find the
		// timeout number.  Both of which will be set from the connect call.
		return (credentialsCleared || sessionCleared || prefsCleared);
	}

	/**
	 * Also true while an expired password has not been changed yet.
	 */
	synchronized public boolean needsAuthOrPasswordChange()
 {
		return needsAuth() || needsPasswordChange();
	}

	/**
	 * Sets credentials for log in.
	 *
	 * @param username username credential
	 * @param password password credential
	 */
	synchronized public void addAuth( SecureString username, SecureString password, String institution, SecureString idpToken) {

		// Holders are created on first use and then filled through set, so fields never stay null
		// once addAuth has run.
		if(this.username == null)
		{
			this.username = new SecureString();
		}

		if(this.password == null)
		{
			this.password = new SecureString();
		}

		if(this.idpToken == null)
		{
			this.idpToken = new SecureString();
		}

		// The caller's username and password must not be null here, since they are handed straight
		// to set.
		this.username.set(username);
		this.password.set(password);
		this.institution = institution;

		// A missing identity token becomes an empty one, so connect can always read idpToken.
		if(idpToken == null)
		{
			idpToken = new SecureString("");
		}

		this.idpToken.set(idpToken);
	}

	/**********************************************************************
	 * Utility methods.
	 *********************************************************************/

	private static void addJsonParameter( JSONObject jsonObj, String key, Object value ) {

		try {
			// JSONObject.put throws for a null key or a non-finite number; such a value is logged
			// and left out instead of failing the request.
			jsonObj.put(key, value);
		}
		catch ( JSONException e ) {
			Utility.writeError(e);
		}
	} // addJsonParameter()


	/**
	 * Calls connect, which sends nothing when a session exists, so the mask is from the last
	 * login; null when login fails.
	 */
	public Long getAvailableModules() {
		if (this.connect() == true) {
			return availableModules;
		}
		return null;
	}

	/**
	 * Gets the number of login banners available from the connect call.
	 */
	public int getLoginBannerCount(){
		// Zero both before any login and when the reply had no banners.
		return _loginBanners !=null?_loginBanners.length:0;
	}

	/**
	 * Gets a specific login banner based on the index.
	 * @param index Index of the login banner.
	 */
	public OnBaseLoginBanner getLoginBanner(int index)
	{
		// index must be below getLoginBannerCount; the array is null before login.
		return _loginBanners[index];
	}

	/**
	 * Lists documents of a queue with an optional filter; returns null on a failed request or a
	 * reply missing Docs, Columns or AdditionalDocs.
	 */
	public OnBaseFilteredQueueResults getFilteredDocuments(long qId, OnBaseQueueFilterData filterData,
        long userId, QueueQueryListType queryListType)  {
        Utility.writeVerbose(String.format("getFilteredDocuments for queue %1$s", qId));
        JSONObject jsonObj = new JSONObject();

        OnBaseFilteredQueueResults queueQueryResults = null;

        addJsonParameter( jsonObj, "qId", qId);

        // With filter data a "keywords" array is always sent, empty when the filter has no
        // keywords.
        if(filterData != null) {
            addJsonParameter( jsonObj, "customQueryId", filterData.getFilterId());
            JSONArray keys = new JSONArray();
            if( filterData.getKeywords() != null && filterData.getKeywords().length > 0) {
                JSONObject kwTypeObj;

                for (OnBaseKeyword keyword : filterData.getKeywords()) {
                    kwTypeObj = new JSONObject();
                    addJsonParameter(kwTypeObj, "Id", keyword.getId());
                    addJsonParameter(kwTypeObj, "Value", keyword.getValue());

                    keys.put(kwTypeObj);
                }
            }
            // Dates go through Utility.INVARIANT so the text does not depend on the device locale.
            addJsonParameter( jsonObj, "keywords", keys );

            if(filterData.getFromDate() != null) {
                addJsonParameter( jsonObj, "fromDate", Utility.INVARIANT.format(filterData.getFromDate()));
            }
            if(filterData.getToDate() != null) {
                addJsonParameter( jsonObj, "toDate", Utility.INVARIANT.format(filterData.getToDate()));
            }
            addJsonParameter( jsonObj, "sortColumn", filterData.getSortColumn());
            addJsonParameter( jsonObj, "sortColumnType", filterData.getSortColumnType());
            addJsonParameter( jsonObj, "sortOrder", filterData.getSortOrder());
            addJsonParameter( jsonObj, "docLimit", filterData.getDocLimit());
        }
        // userId is sent only when listing one user's documents and ignored for other list types.
        if(queryListType == QueueQueryListType.UserDocuments){
            addJsonParameter(jsonObj, "userId", userId);
        }
        // The enum is sent by ordinal, so reordering QueueQueryListType changes what the broker
        // receives.
        addJsonParameter(jsonObj, "listType", queryListType.ordinal());

        JSONObject retObject = getResponse("GetFilteredDocuments", jsonObj, true);
        JSONArray docArray;
        JSONArray columnArray;
        JSONObject docObj;
        JSONObject columnObj;

        if (retObject != null){
            try{
                // Documents and display columns are parsed in reply order into arrays of the same
                // length.
                docArray = retObject.getJSONArray("Docs");
                OnBaseDocument[] documents = new OnBaseDocument[docArray.length()];
                for(int i = 0; i < docArray.length(); i++)
                {
                    docObj = docArray.getJSONObject(i);
                    OnBaseDocument doc = new OnBaseDocument(docObj);
                    documents[i] = doc;
                }

                columnArray = retObject.getJSONArray("Columns");
                OnBaseWFDisplayColumn[] columns = new OnBaseWFDisplayColumn[columnArray.length()];
                for(int i = 0; i < columnArray.length(); i++)
                {
                    columnObj = columnArray.getJSONObject(i);
                    OnBaseWFDisplayColumn col = new OnBaseWFDisplayColumn(columnObj);
                    columns[i] = col;
                }

                // True when the broker held back further documents, e.g. past docLimit.
                boolean hasMoreDocs = retObject.getBoolean("AdditionalDocs");

                queueQueryResults = new OnBaseFilteredQueueResults();
                queueQueryResults.setDocuments(documents);
                queueQueryResults.setDisplayColumns( columns);
                queueQueryResults.setAdditionalDocs(hasMoreDocs);
            }
            catch (JSONException ex){
                Utility.writeError(ex);
            }
        }

        return queueQueryResults;
    }

    /**
     * Looks a document up by id alone through GetDocumentById; null on failure or a reply without
     * "Doc".
     */
    public OnBaseDocument getDocument( long docId )  {
		Utility.writeVerbose(String.format("getDocumentById(%1$s)", docId));

		JSONObject jsonObj = new JSONObject();

		addJsonParameter( jsonObj, "docId", docId );

		JSONObject retObject = getResponse("GetDocumentById", jsonObj, true);
		JSONObject docObj;

		if ( retObject != null ){
			try{
				docObj = retObject.getJSONObject("Doc");
				return new OnBaseDocument(docObj);
			}
			catch (JSONException e){
				Utility.writeError(e);
			}
		}

		return null;
	} // getDocument(long)

	/**
	 * Queue scoped lookup whose caller decides whether failures toast.
	 */
	public OnBaseDocument getDocument( long qId, long docId, boolean showErrors )  {
		JSONObject jsonObj = new JSONObject();

		addJsonParameter( jsonObj, "docId", docId );
		addJsonParameter(jsonObj, "qId", qId);

		JSONObject retObject = getResponse("GetDocument", jsonObj, true, showErrors);
		JSONObject docObj;

		if ( retObject != null ){
			try{
				docObj = retObject.getJSONObject("Doc");
				return new OnBaseDocument(docObj);
			}
			catch (JSONException e){
				Utility.writeError(e);
			}
		}

		return null;
	} // getDocument(long, long, boolean)

	/**
	 * Returns a queue's top documents.
	 *
	 * @return array of top documents.
	 */
	public OnBaseDocument[] getDocuments(long id) {
		Utility.writeVerbose(String.format("getDocuments(%1$s)", id));

		String method;
		JSONObject input = null;

		// An id of 0 lists all documents with no input body; getResponse supplies an empty object
		// and adds the guid.
		if (id == 0) {
			method = "GetAllDocuments";
		} else {
			method = "GetDocuments";
			input = new JSONObject();
			addJsonParameter(input, "qId", id);

		}

		JSONObject retObject = getResponse(method, input, true);
		JSONArray docArray;
		JSONObject obj;

		if ( retObject != null ) {

			try {
				docArray = retObject.getJSONArray("Docs");
				OnBaseDocument[] documents = new OnBaseDocument[docArray.length()];

				for ( int j = 0; j < docArray.length(); j++ ) {
					obj = docArray.getJSONObject( j );

					OnBaseDocument doc = new OnBaseDocument(obj);
					documents[j] = doc;
				} // for

				return documents;
			}
			catch (JSONException e) {
				Utility.writeError(e);
			}
		} // if

		return null;
	} // getDocuments(long)

	/**
	 * Returns an array of queues.
	 *
	 * @return array of queues.
	 */
	public OnBaseQueue[] getQueues(Long parentId) {
		// Returns the child queues of parentId, or the top level when parentId is null.
		Utility.writeVerbose("getQueues(%1$s)", parentId);
		JSONObject retObj;
		JSONArray qArray;
		JSONObject qObj;

		JSONObject obj = new JSONObject();
		// -1 asks for the top level.
		if(parentId != null)
		{
			addJsonParameter(obj, "qId", parentId);
		}
		else
		{
			addJsonParameter(obj, "qId", -1 );
		}

		// Each queue comes back with at most 5 of its documents.
		addJsonParameter( obj, "docLimit", 5 );

		retObj = getResponse("GetQueuesAndDocuments", obj, true);

		if( retObj != null) {
			try {
				qArray = retObj.getJSONArray("Qs");
				OnBaseQueue[] queues = new OnBaseQueue[qArray.length()];

				for(int i = 0; i < qArray.length(); i++)
				{
					qObj = qArray.getJSONObject(i);
					OnBaseQueue q = new OnBaseQueue(qObj);
					queues[i] = q;
				}

				return queues;
			} catch (JSONException ex) {
				Utility.writeError(ex);
			}
		}
		return null;
	} // getQueues

	/**
	 * Returns an array of all queues as a single level of hierarchy, including lifecycles as items.
	 *
	 * @return array of queues and lifecycles in a single level
	 */
	public OnBaseItem[] getAllQueues() {
		// Returns every queue in one flat list, with an OnBaseLifecycle item placed before each
		// run of queues sharing a lifecycle name.
		Utility.writeVerbose("getAllQueues");
		JSONObject retObj;
		JSONArray qArray;
		JSONObject qObj;

		JSONObject obj = new JSONObject();
		addJsonParameter(obj, "qId", -1 );
		addJsonParameter( obj, "docLimit", 0 );

		retObj = getResponse("GetAllQueuesAndDocuments", obj, true );

		if( retObj != null) {
			try {
				qArray = retObj.getJSONArray("Qs");
				List<OnBaseItem> queues = new ArrayList<OnBaseItem>();

				OnBaseQueue q;
				String lcName = "";

				for(int i = 0; i < qArray.length(); i++)
				{
					qObj = qArray.getJSONObject(i);
					q = new OnBaseQueue(qObj);

					// A header is added whenever the name differs from the previous queue, so the
					// reply must be grouped by lifecycle: names A, A, B give [lifecycle A, queue,
					// queue, lifecycle B, queue].
					if(q.getLifecycleName().compareTo(lcName) != 0) {
						queues.add(new OnBaseLifecycle(q.getLifecycleName()));
						lcName = q.getLifecycleName();
					}
					queues.add(q);
				}

				// Copied into an OnBaseItem array so headers and queues share one type.
				OnBaseItem[] items = new OnBaseItem[queues.size()];
				for(int i=0; i < queues.size(); i++) {
					items[i] = queues.get(i);
				}

				return items;
			} catch (JSONException ex) {
				Utility.writeError(ex);
			}
		}
		return null;
	} // getAllQueues


	/**
	 * Gets filters for a particular queue.
	 *
	 * @param queueId queue ID to get filters for.
	 * @return array of filter results.
	 */
	public OnBaseCustomQueryFull[] getFilters(long queueId) {
		// Null on a failed request or a reply without "Filters"; an empty array when the queue has
		// none.
		Utility.writeVerbose("getFilters(%1$s)", queueId);

		JSONObject inObj = new JSONObject();
		addJsonParameter( inObj, "qId", queueId);

		JSONObject retObj = getResponse("GetFilters", inObj, true);

		if( retObj != null) {
			try {
				JSONObject filterObj;
				OnBaseCustomQueryFull filter;
				JSONArray cqArray = retObj.getJSONArray("Filters");
				OnBaseCustomQueryFull[] filters = new OnBaseCustomQueryFull[cqArray.length()];

				for(int i = 0; i < cqArray.length(); i++)
				{
					filterObj = cqArray.getJSONObject(i);
					filter = new OnBaseCustomQueryFull(filterObj);
					filters[i] = filter;
				}

				return filters;
			} catch (JSONException ex) {
				Utility.writeError(ex);
			}
		}
		return null;
	}


	/**
	 * Gets load balance members for a given queue.
	 *
	 * @param queueId queue to get members for.
	 * @return array of members.
	 */
	public OnBaseUser[] getLoadBalanceMembers(long queueId) {
		Utility.writeVerbose("getLoadBalanceMembers(%1$s)", queueId);

		JSONObject inObj = new JSONObject();
		addJsonParameter(inObj, "qId", queueId);

		JSONObject retObj = getResponse("GetLoadBalanceMembers", inObj, true);

		if( retObj != null) {

			try {
				JSONObject userObj;
				JSONArray memberArray = retObj.getJSONArray("LoadBalanceMembers");
				OnBaseUser[] members = new OnBaseUser[memberArray.length()];

				for(int i = 0; i < memberArray.length(); i++)
				{
					userObj = memberArray.getJSONObject(i);
					// Members come as pairs in m_Item1 (id) and m_Item2 (name); the display name
					// is left empty and isLocked false.
					OnBaseUser member = new OnBaseUser (userObj.getLong("m_Item1"), "", userObj.getString("m_Item2"), false);

					members[i] = member;
				}

				return members;
			} catch (JSONException ex) {
				Utility.writeError(ex);
			}
		}
		return null;
	} // getLoadBalanceMembers(long)

	/**
	 * Gets keywords for a given queue/document combination.
     *
	 * @return array of keywords.
	 */
	public OnBaseKeywordRecord[] getKeywords(long queueId, long docId) {
		Utility.writeVerbose(String.format("getKeywords(%1$s, %2$s)", queueId, docId));

		JSONObject inObj = new JSONObject();
		JSONObject keywordObj;
		JSONArray keywordArray;
		OnBaseKeywordRecord[] keywordGroups = null;

		addJsonParameter(inObj, "qId", queueId );
		addJsonParameter(inObj, "docId", docId );

		// Context 1 asks for the keywords seen in a queue, 0 for the document alone when no queue
		// id is given.
		if (queueId > 0) {
			addJsonParameter(inObj, "context", 1);
		} else {
			addJsonParameter(inObj, "context", 0);
		}

		JSONObject retObj = getResponse("GetKeywords", inObj, true);

		if( retObj != null) {

			try {
				keywordArray = retObj.getJSONArray("KeywordGroups");
				keywordGroups = new OnBaseKeywordRecord[keywordArray.length()];

				for(int i = 0; i < keywordArray.length(); i++)
				{
					keywordObj = keywordArray.getJSONObject(i);

					OnBaseKeywordRecord key = new OnBaseKeywordRecord(keywordObj);
					// Group id 0 holds the ungrouped keywords and gets a local display name.
					if (key.getId() == 0 ){
						//id of 0 is used for the non-grouped keywords
						key.setName(getString(R.string.str_mob_keywords));
					}

					keywordGroups[i] = key;
				} // for
				
				return keywordGroups;
			} catch (JSONException ex) {
				Utility.writeError(ex);
			}
		} // if retObj...

		return null;
	} // getKeywords(long, long)

	/**
	 * Older related document call; returns null only when the request fails and an empty array
	 * when the reply has no documents.
	 */
	public OnBaseItem[] getLegacySecondaryDocuments(long qId, long docId) {
		Utility.writeVerbose(String.format("getLegacySecondaryDocuments(%1$s, %2$s)", qId, docId));

		JSONObject inObj = new JSONObject();

		addJsonParameter(inObj, "qId", qId);
		addJsonParameter(inObj, "docId", docId);

		JSONObject aliasObj = getResponse("GetRelatedDocuments", inObj, true);
		ArrayList<OnBaseItem> items = null;

		if (aliasObj != null) {

			// Add header, then related docs.
			items = new ArrayList<OnBaseItem>();

			try {
				JSONArray docArray = aliasObj.getJSONArray("Docs");

				// The header is added only when documents exist.
				if (docArray.length() != 0) {
					items.add(new OnBaseHeader(this.getString(R.string.str_mob_related_documents_header)));

					for (int i = 0; i < docArray.length(); i++) {

						// A document that fails to parse is logged and skipped, so the rest still
						// show.
						try {
							items.add(new OnBaseDocument(docArray.getJSONObject(i)));
						} catch (JSONException jse) {
							Utility.writeError(jse.getLocalizedMessage());
						}
					}
				}

			} catch (JSONException jex) {
				Utility.writeError(jex.getLocalizedMessage());
			}
		}

		// An unparsable "Docs" still leaves items non-null, giving an empty array.
		return (items != null) ? items.toArray(new OnBaseItem[items.size()]) : null;
	}

	/**
	 * Gets the secondary documents from the document.
	 *
	 * @param docId document whose aliases to grab.
	 * @return a list of secondary documents.
	 */
	public OnBaseItem[] getSecondaryDocuments(long docId, long qId, long flags) {
		Utility.writeVerbose("getSecondaryDocuments(%1$s, %2$s, %3$s)", docId, qId, flags);

		// Sections are added in this fixed order, related documents before cross references, each
		// under its own header.
		String[][] retrievalPairs =
				{
						{"relatedDocuments", this.getString(R.string.str_mob_related_documents_header)},
						{"crossReferenceDocuments", this.getString(R.string.str_mob_cross_reference)}
				};

		OnBaseItem[] secondaryDocs = null;

		JSONObject inObj = new JSONObject();

		addJsonParameter(inObj, "documentId", docId);
		addJsonParameter(inObj, "qId", qId);
		addJsonParameter(inObj, "flags", flags);

		JSONObject aliasObj = getResponse("GetSecondaryDocuments", inObj, true);
		ArrayList<OnBaseItem> secondaryDocList = null;
		JSONArray retrieval = null;

		if (aliasObj != null) {

			secondaryDocList = new ArrayList<OnBaseItem>();

			for (int retIndex = 0; retIndex < retrievalPairs.length; retIndex++) {
				String[] retrievalPair = retrievalPairs[retIndex];

				// A missing or null key skips its section without an error.
				if (!aliasObj.isNull(retrievalPair[0])) {
					try {
						retrieval = aliasObj.getJSONArray(retrievalPair[0]);

						if (retrieval.length() != 0) {
							secondaryDocList.add(new OnBaseHeader(retrievalPair[1]));

							for (int docIndex = 0; docIndex < retrieval.length(); docIndex++) {

								try {
									secondaryDocList.add(new OnBaseDocument(retrieval.getJSONObject(docIndex)));
								} catch (JSONException jse) {
									Utility.writeError(jse.getLocalizedMessage());
								} // try...catch
							} // for

						} // if
					} catch (JSONException jex) {
						Utility.writeError(jex.getLocalizedMessage());
					} // try...catch
				}
			} // for
		} // if

		// Null only when the request failed; otherwise an array that may be empty.
		if (secondaryDocList != null) {
			secondaryDocs = secondaryDocList.toArray(new OnBaseItem[secondaryDocList.size()]);
		}

		return secondaryDocs;
	}

	/**
	 * Gets a list of tasks available for a given queue/document combination.
     *
	 * @return array of tasks.
	 */
	public OnBaseTask[] getTasks(long queueId, long docId) {
		Utility.writeVerbose(String.format("getTasks(%1$s, %2$s)", queueId, docId));
		
		JSONObject inObj = new JSONObject();
		JSONArray taskArray;
		JSONObject taskObj;

		addJsonParameter(inObj, "qId", queueId);
		addJsonParameter(inObj, "docId", docId);

		// Returns the tasks the user may run on the document in that queue, or null on failure.
		JSONObject retObj = getResponse("GetTasks", inObj, true);

		if ( retObj != null ) {

			try {
				taskArray = retObj.getJSONArray("Tasks");
				OnBaseTask[] tasks = new OnBaseTask[taskArray.length()];

				for ( int j = 0; j < taskArray.length(); j++ ) {
					taskObj = taskArray.getJSONObject( j );

					OnBaseTask task = new OnBaseTask (taskObj);
					tasks[j] = task;
				} // for

				return tasks;
			}
			catch (JSONException e) {
				Utility.writeError( e );
			}
		} // if retObj

		return null;
	} // getTasks(long, long)

	/**
	 * Executes the task if no other task is currently in progress.
	 *
	 * @return the task information, or null if the task could not be executed.
	 */
	public OnBaseTaskInfo executeTask(long qId, long docId, long taskId) {
		Utility.writeVerbose(String.format("executeTask(%1$s, %2$s, %3$s)", qId, docId, taskId));

		OnBaseTaskInfo task = null;
		JSONObject inObj = new JSONObject();

		addJsonParameter(inObj, "qId", qId);
		addJsonParameter(inObj, "docId", docId);
		addJsonParameter(inObj, "taskId", taskId);

		JSONObject retObj = getResponse("ExecuteTask", inObj, true);

		// decodeTask returns null when the reply lacks TaskInfo or IsSuspended.
		if ( retObj != null) {
			task = decodeTask(retObj);
		}

		return task;
	} // executeTask

	/**
	 * Resumes a task if one is already in progress.
	 *
	 * @return the task information, or null if the task could not be resumed.
	 */
	public OnBaseTaskInfo resumeTask(OnBaseResumeTaskInfo respInfo) {
		// The password is never written to the log; the placeholder stands in its place.
		Utility.writeVerbose("resumeTask(%1$s, %2$s)", "<password not logged>", respInfo.getUserResponse());

		OnBaseTaskInfo task = null;
		JSONObject inObj = new JSONObject();

		addJsonParameter(inObj, "userResponse", respInfo.getUserResponse());

		// Optional fields are sent only when set, so a plain yes/no reply carries userResponse
		// alone.
		if(respInfo.getPassword() != null) {
			addJsonParameter(inObj, "password", respInfo.getPassword() );
		}

		if(respInfo.getNoteText() != null) {
			addJsonParameter(inObj, "noteText",respInfo.getNoteText() );
		}

		if ( respInfo.getUser() != null ){
			addJsonParameter(inObj, "selectedUser", respInfo.getUser());
		}

		JSONObject retObj = getResponse("ResumeTask", inObj, true );

		if ( retObj != null) {
			task = decodeTask(retObj);
		}

		return task;
	} // resumeTask

	/**
	 * Aborts the current task.
	 *
	 * @param docId The lockedDocId to abort, will default to the current docId if not specified
	 */
	public void abortTask(long docId ) {
		Utility.writeVerbose("abortTask");

		JSONObject inObj = null;

		// Without a positive id no body is sent and the broker aborts the task on the current
		// document; the reply is ignored.
		if(docId > 0) {
			inObj = new JSONObject();
			addJsonParameter(inObj, "lockedDocId", docId);
		}

		getResponse("AbortTask", inObj, true);
	} // abortTask

	/**
	 * Decodes a task from JSON and returns in standard format.
     *
	 * @param computedTaskJSON json version of computed task.
	 * @return selected task.
	 */
	private OnBaseTaskInfo decodeTask( JSONObject computedTaskJSON ) {
		JSONObject taskJSON;

		JSONArray userArray;
		OnBaseTaskInfo task;
		OnBaseWFUser user;

		try {
			// A reply without TaskInfo, or without IsSuspended inside it, throws and the method
			// returns null.
			taskJSON = computedTaskJSON.getJSONObject( "TaskInfo" );
			task = new OnBaseTaskInfo();

			// Set only when true, so the task keeps its own default otherwise.
			if ( !taskJSON.isNull( "DocChangedQueues" ) && taskJSON.getBoolean("DocChangedQueues") != false) {
				task.setDocChangedQueues(taskJSON.getBoolean("DocChangedQueues"));
			}
			// Checks run in order and the first match sets the status: suspended, then cannot
			// lock, not in queue, invalid keyword, invalid ownership, otherwise finished.
			if ( taskJSON.getBoolean( "IsSuspended" ) ) {
				task.setStatus( OnBaseTaskInfo.STATUS_SUSPENDED ); // suspended
				
				// Set all dialog parameters fetched from JSON.
				if ( !taskJSON.isNull( "Action" ) ) {
					task.setSuspendAction( taskJSON.getLong("Action") );
				}

				if ( !taskJSON.isNull( "Instructions" ) ) {
					task.setInstructions( taskJSON.getString( "Instructions" ) );
				}

				if ( !taskJSON.isNull( "Message" ) ) {
					task.setMessage( taskJSON.getString("Message") );
				}

				if ( !taskJSON.isNull( "NoteText" ) ) {
					task.setNoteText ( taskJSON.getString( "NoteText" ) );
				}

				if ( !taskJSON.isNull( "IncludeCancelButton" ) ) {
					task.setIncludeCancelButton( taskJSON.getBoolean("IncludeCancelButton") );
				}

				if ( !taskJSON.isNull( "YesButtonCaption" ) ) {
					task.setYesButtonCaption( taskJSON.getString("YesButtonCaption") );
				}

				if ( !taskJSON.isNull( "NoButtonCaption" ) ) {
					task.setNoButtonCaption( taskJSON.getString("NoButtonCaption") );
				}

				if ( !taskJSON.isNull( "CancelButtonCaption" ) ) {
					task.setCancelButtonCaption( taskJSON.getString("CancelButtonCaption") );
				}

				if ( !taskJSON.isNull( "Form" ) ) {
					task.setForm( taskJSON.getString("Form") );
				}

				if ( !taskJSON.isNull( "AllowCancel" ) ) {
					task.setAllowCancel( taskJSON.getBoolean("AllowCancel") );
				}

				if ( !taskJSON.isNull( "AllowContinue" ) ) {
					task.setAllowContinue( taskJSON.getBoolean("AllowContinue") );
				}

				if ( !taskJSON.isNull( "DocId" ) ) {
					task.setLockedDocId( taskJSON.getLong("DocId") );
				}

				if ( !taskJSON.isNull( "MemberList" ) ) {
					userArray = taskJSON.getJSONArray( "MemberList" );
					JSONObject userJSON;

					List<OnBaseWFUser> userList = new ArrayList<OnBaseWFUser>();

					// The member list shape is decided from the first element: objects carry Id
					// and Name, anything else is read as combined strings; an empty array gives an
					// empty list.
					if (userArray.length() > 0 && userArray.get(0) instanceof JSONObject) {
						for (int i = 0; i < userArray.length(); i++) {
							userJSON = userArray.getJSONObject(i);

							user = new OnBaseWFUser(userJSON.getLong("Id"), userJSON.getString("Name"));
							userList.add(user);
						} // for
					} else {

						// Build legacy objects where names and ids are combined into a single string
						for (int i = 0; i < userArray.length(); i++) {

							// Each string is given whole to the OnBaseWFUser constructor to split
							// into name and id.
							user = new OnBaseWFUser(userArray.getString(i));
							userList.add(user);
						} // for
					} // if ..else

					task.setUserList(userList);
				} // if isNull MemberList

			// If the task is not suspended, check the remaining status flags
			} else if ( !taskJSON.isNull("FailedToLockDoc") && taskJSON.getBoolean("FailedToLockDoc")) {
				// The remaining flags are read only when the task is not suspended.
				task.setStatus( OnBaseTaskInfo.STATUS_NOT_LOCKED ); // cannot lock
			} else if (!taskJSON.isNull("DocNotInQueue") && taskJSON.getBoolean("DocNotInQueue") ) {
				task.setStatus( OnBaseTaskInfo.STATUS_NOT_IN_QUEUE ); // document not in queue
			} else if (!taskJSON.isNull("InvalidKeywordMessage")) {
				String message = taskJSON.getString("InvalidKeywordMessage");
				task.setStatus(OnBaseTaskInfo.STATUS_INVALID_KEYWORD); // invalid keywords
				task.setInvalidKeywordMessage(message);
			} else if (!taskJSON.isNull("InvalidOwnership")) {
				// Any non-null InvalidOwnership value sets the invalid ownership status, and the
				// flag itself is stored as read.
				boolean fInvalidOwnership = taskJSON.getBoolean("InvalidOwnership");
				task.setStatus(OnBaseTaskInfo.STATUS_INVALID_OWNERSHIP); // invalid ownership
				task.setInvalidOwnership(fInvalidOwnership);
			} else {
				// If you get here, the task completed.
				task.setStatus( OnBaseTaskInfo.STATUS_FINISHED );
			} // if...else
			
			return task;
		}
		catch ( JSONException e ) {
			Utility.writeError( e );
		} // try...catch

		return null;
	} // decodeTask

	/**
	 * Gets notes associated with a document.
	 *
	 * @param docId document whose notes to grab.
	 *
	 * @return array of notes, or null on failure.
	 */
	public OnBaseNote[] getNotes(long docId, long status) {
		Utility.writeVerbose(String.format("getNotes(%1$s)", docId));
		
		OnBaseNote[] notes;

		JSONObject inObj = new JSONObject();
		addJsonParameter(inObj, "docId", docId);
		// The status argument is sent as the broker's "context".
		addJsonParameter(inObj, "context", status);
		JSONObject retObj = getResponse( "GetNotes", inObj, true );

		if(retObj != null) {
			try {
				JSONObject noteObj;
				JSONArray noteArray = retObj.getJSONArray("Notes");
				notes = new OnBaseNote[noteArray.length()];

				for(int i = 0; i < noteArray.length(); i++)
				{
					noteObj = noteArray.getJSONObject(i);

					OnBaseNote note = new OnBaseNote(noteObj);
					notes[i] = note;
				}

				return notes;
			} catch (JSONException ex) {
				Utility.writeError(ex);
			}
		}

		return null;
	} // getNotes

	/**
	 * Gets a list of available note types from the server.
	 *
	 * @return array list of notes.
	 */
	private Lazy<OnBaseNoteType[]> lazyNotes = new Lazy<>(new Lazy.Generator<OnBaseNoteType[]>() {
			// Wraps the note type fetch in Lazy so getNoteTypes asks the broker through
			// getNoteTypesLazy; connect calls clearNoteTypes, which calls clearValue on each
			// login.
			@Override
			public OnBaseNoteType[] generate() {
				return getNoteTypesLazy();
			}
		});

	/**
	 * Returns the value held by lazyNotes, generating it through getNoteTypesLazy when needed.
	 */
	public OnBaseNoteType[] getNoteTypes() {
		return lazyNotes.getValue();
	}

	/**
	 * Returns null on a failed request or bad reply.
	 */
	private OnBaseNoteType[] getNoteTypesLazy() {
		Utility.writeVerbose("getNoteTypes()");
		
		JSONObject retObj = getResponse("GetNoteTypesWithText", new JSONObject(), true);
		JSONObject noteObj;
		JSONArray noteArray;
		OnBaseNoteType[] noteTypes = null;

		if( retObj != null) {
			try {
				noteArray = retObj.getJSONArray("NoteTypes");
				noteTypes = new OnBaseNoteType[noteArray.length()];

				for(int i = 0; i < noteArray.length(); i++)
				{
					noteObj = noteArray.getJSONObject(i);
					OnBaseNoteType curr = new OnBaseNoteType(noteObj);
					noteTypes[i] = curr;
				}
			}
			catch (JSONException ex) {
				Utility.writeError(ex);
				// A partially filled array is thrown away so callers never get null entries.
				noteTypes = null;
			}
		} // if

		return noteTypes;
	} // getNoteTypesLazy


	/**
	 * Adds a note to a document.
     *
	 * @return the newly added note.
	 */
	public OnBaseNote addNote(long docId, long noteTypeId, String noteText, int noteColor) {
		Utility.writeVerbose(String.format("addNote(%1$s, %2$s, %3$s)", docId, noteTypeId, noteText));

		JSONObject inObj = new JSONObject();
		// The note type id goes in as "noteId"; noteColor is not sent and is only applied to the
		// returned note.
		addJsonParameter( inObj, "noteId", noteTypeId);
		addJsonParameter( inObj, "docId", docId);
		addJsonParameter( inObj, "text", noteText);

		JSONObject retObj = getResponse("AddNoteToDocument", inObj, true);
		JSONArray noteArray;
		JSONObject noteObj;
		OnBaseNote lastAdd = null;

		if ( retObj != null ) {
			try {
				noteArray = retObj.getJSONArray("Notes");
				// A note is returned only when exactly one comes back; otherwise the result is
				// null.
				if ( noteArray.length() == 1 ) {
					noteObj = noteArray.getJSONObject(0);
					lastAdd = new OnBaseNote(noteObj, noteColor);
				}
			}
			catch (JSONException e){
				Utility.writeVerbose(String.format("JSONException: %1$s", e.getMessage()) );
			}
		}

		return lastAdd;
	} // addNote

	/**
	 * Disconnects and logs out of OnBase.
     *
	 * @return success of logging out
	 */
	public boolean disconnect(String guid) {
		// Lock, reauth and password change flags are reset before the request, so they are cleared
		// even if it fails.
		lockAcquired = false;
		this.reauth = false;
		this.setNeedPasswordChange(false);

		Utility.writeVerbose("disconnect()");
		
		boolean failed = true;
		JSONObject inObj = new JSONObject();
		addJsonParameter( inObj, "guid", guid );

		// login is false so a dead session is not logged in again just to disconnect it.
		JSONObject retObj = getResponse("Disconnect", inObj, false);

		// The guid is cleared and pinging stops whatever the broker answered.
		this.clearSessionId();
		cancelPing();
		if( retObj != null) {
			try {
				// The reply reports whether the session is still connected, so true here means the
				// disconnect failed.
				failed = retObj.getBoolean("bIsConnected");
			} catch (JSONException ex) {
				Utility.writeError(ex);
			}
		}

		// Also false when the reply was null or lacked bIsConnected.
		return !failed;
	} // disconnect

	/**
	 * Locks a document so that only one session can process it at a time.
	 *
	 * @return the lock result.
	 */
	public OnBaseDocumentLock lockDocument(long docId, long lockTypes) {
		Utility.writeVerbose(String.format("lockDocument(%1$s)", docId) );
		
		JSONObject inObj = new JSONObject();
		OnBaseDocumentLock lock = null;

		addJsonParameter(inObj, "docId", docId);
		addJsonParameter(inObj, "lockType", lockTypes);
		// lockTypes is sent as given; OnBaseDocumentLock reads the outcome from the reply.
		JSONObject retObj = getResponse("AcquireDocumentLock", inObj, true );

		if ( retObj != null ) {
			try{
				lock = new OnBaseDocumentLock(docId, lockTypes, retObj);
				return lock;
			}
			catch (JSONException e){
				Utility.writeVerbose(String.format("JSONException: %1$s", e.getMessage()));
			}
		}
		return lock;
	} // lockDocument(long, long)

	/**
	 * Unlocks a document so that other sessions can process it.
	 *
	 * Possible to unlock a document with a different sessionID as long as the document is currently locked by this session.
	 */
	public void unlockDocument( long docId, long lockTypes ) {
		Utility.writeVerbose(String.format("unlockDocument(%1$s)", docId) );
		
		JSONObject inObj = new JSONObject();
		addJsonParameter( inObj, "docId", docId );
		addJsonParameter(inObj, "lockType", lockTypes);

		// The reply is not checked; failures surface only as logs or toasts.
		getResponse("ReleaseDocumentLock", inObj, true );
	} // unlockDocument(long, long)

	/**
	 * Cleans up a lock if a document goes away before being unlocked.
     *
	 * lock command should use this method if no processing occurs.
	 */
	public void cleanup( long docId ) {
		Utility.writeVerbose(String.format("cleanup(%1$s)", docId));
		
		JSONObject inObj = new JSONObject();
		addJsonParameter(inObj, "docId", docId );

		// Asks the broker to drop the lock too, and clears the local lock flag before sending.
		addJsonParameter(inObj, "removeLock", true);
		lockAcquired=false;

		getResponse("Cleanup", inObj, true );
	} // cleanup(long)

	/**
	 * Updates a note in the server.
	 *
	 * @return note that was modified.
	 */
	public Tuple.Pair<Long, String> editNote(long docId, long noteId, String text) {
		Utility.writeVerbose(String.format("editNote(%1$s, %2$s, %3$s)", docId, noteId, text) );
		
		JSONObject inObj = new JSONObject();
		addJsonParameter(inObj, "noteId", noteId);
		addJsonParameter(inObj, "docId", docId);
		addJsonParameter(inObj, "text", text);

		JSONObject retObj = getResponse("UpdateNoteOnDocument", inObj, true);

		Tuple.Pair<Long, String> modifiedNote = null;
		if ( retObj != null ) {
			// Returns the id and text that were sent, not text read back from the broker; null
			// when the request failed.
			modifiedNote = new Tuple.Pair<Long, String> (noteId,text);
		}

		return modifiedNote;
	} // editNote

	/**
	 * Deletes a note from the server.
	 *
	 * @return note that was deleted.
	 */
	public long deleteNote(long docId, long noteId) {
		Utility.writeVerbose("deleteNote(%1$s, %2$s)", docId, noteId);
		
		JSONObject inObj = new JSONObject();
		addJsonParameter(inObj, "noteId", noteId);
		addJsonParameter(inObj, "docId", docId);
		JSONObject retObj = getResponse( "DeleteNote", inObj, true );

		// 0 signals failure; otherwise the requested note id is returned.
		long deletedNoteId = 0;
		if( retObj != null ) {
			deletedNoteId = noteId;
		}

		return deletedNoteId;
	} // deleteNote

	/**
	 * Get the default viewer properties in an easily parsed format to aid the javascript user.
	 *
	 * @return Current viewer properties
	 */
	public Object getViewerProperties(long docId) {

		// Broker version 5 and up returns the JSONObject reply, or null when the request fails.
		if (brokerVersion >= 5) {
			Utility.writeVerbose(String.format("getViewerProperties(%1$s)", docId));

			JSONObject inObj = new JSONObject();
			addJsonParameter(inObj, "docId", docId);
			return getResponse("GetViewerProperties", inObj, true);
		}

		// Older brokers get a plain empty Object, so callers must check the type before reading
		// it.
		return new Object();
	}

	/**
	 * Gets a page of data given a page number. The document is looked up by document ID.
	 *
	 * @param docId id of the document to retrieve.
	 * @param page page number
	 *
	 * @return picture of the page.
	 */
	public OnBasePageData getPageData(long docId, int page, long option) {
		// Defaults: no media stream override, not a thumbnail, HTML not forced read only.
		return this.getPageData(docId, page, option, false);
	}

	/**
	 * Adds the media stream override and keeps the other defaults.
	 */
	public OnBasePageData getPageData(long docId, int page, long option, boolean getMediaStream) {
		return getPageData(docId, page, option, getMediaStream, false, false);
	}

	/**
	 * Fetches one page into a file under the internal directory; with no directory it toasts and
	 * returns null.
	 */
	public OnBasePageData getPageData(long docId, int page, long option, boolean getMediaStream, boolean getThumbnail, boolean readOnlyHtml) {
		Utility.writeVerbose("getPageData(%1$s, %2$s)", docId, page);
		OnBasePageData pageData = null;

		String cacheDir = FileUtility.getInternalFilePath(this);

		if (cacheDir != null) {

			// If we have an old broker, then do it the old way.
			if (brokerVersion < 2) {
				// Brokers below version 2 use the single request chunked call; newer ones use the
				// part loop in getPage.
				pageData = getOldPage(docId, option, page, cacheDir, getThumbnail, readOnlyHtml);
			} else {
				pageData = getPage(docId, option, page, cacheDir, getMediaStream, getThumbnail, readOnlyHtml);
			}

			// A page delivered in several image parts is shown through an HTML page that stacks
			// the parts.
			if (pageData instanceof OnBaseMultiPartPageData) {

				// Wrap the parts in an HTML page.
				StringBuilder page_html = new StringBuilder("<html><body>");
				File[] parts = ((OnBaseMultiPartPageData) pageData).getParts();

				for (File part : parts) {
					// Parts are linked by bare file name, so the HTML only works from the same
					// directory as the part files; each image is scaled to width 1000.
					page_html.append(String.format("<img src=\"%1$s\" width=\"1000\"/><br>", part.getName()));
				}

				page_html.append("</body></html>");

				// Write the HTML file
				String htmlstring = page_html.toString();

				String type = getThumbnail ? "thumbnail" : "";
				// Named docId-page plus "thumbnail" when wanted, e.g. document 42 page 3 thumbnail
				// becomes 42-3thumbnail.htm; an older file of that name is replaced.
				File fileData = new File(cacheDir, String.format("%1$s-%2$s%3$s.htm", docId, page, type));

				if (fileData.exists()) {
					fileData.delete();
				}
				try {
					fileData.createNewFile();
					FileWriter fileWriter = new FileWriter(fileData);
					PrintWriter printer = new PrintWriter(fileWriter);
					printer.println(htmlstring);
					printer.close();

				} catch (IOException ex) {
					Utility.writeError(ex);
				}

				// The HTML wrapper becomes the page file while the parts stay listed in the page
				// data.
				pageData.setFile(fileData);
			}

		} else {
			// Shown instead of a page when FileUtility reports no internal file path.
			showToast(this.getString(R.string.str_mob_external_storage_not_there));
		}

		return pageData;
	} // getPageData

	/**
	 * Used for brokers below version 2: one GetPageData call returns the first chunk and a FileId,
	 * then getNextChunk appends chunks until the broker signals the end.
	 */
	private OnBasePageData getOldPage(long docId, long option, int page, String cacheDir, boolean getThumbnail, boolean readOnlyHtml) {

		OnBasePageData pageData = null;
		JSONObject inObj = new JSONObject();
		addJsonParameter( inObj, "docId", docId);
		addJsonParameter( inObj, "pageNumber", page);
		addJsonParameter( inObj, "context", option);
		addJsonParameter( inObj, "byteCount", CHUNK_SIZE);
		addJsonParameter(inObj, "readOnlyHTML", readOnlyHtml);
		JSONObject retObj = getResponse("GetPageData", inObj, true);

		if ( retObj != null ){

			try {
				JSONObject dataObj = retObj.getJSONObject("Data");

				try
				{						
					String type = getThumbnail ? "thumbnail" : "";
					String extension = dataObj.getString("Extension");
					// Rejects an extension holding a path separator so the file stays directly
					// inside cacheDir.
					if (!isPlainFileName(extension)) {
						Utility.writeError("Invalid file extension: " + extension);
						return null;
					}
					// Named docId-page, optional "thumbnail", then the broker's extension, e.g.
					// 42-3.pdf; an existing file of that name is replaced.
					File data = new File(cacheDir, String.format("%1$s-%2$s%3$s.%4$s", docId, page, type, extension));
					if (data.exists()) {
						data.delete();
					}							
					data.createNewFile();
					FileUtility.writeBytes(data, Base64.decode(dataObj.getString("PageBytes"), Base64.DEFAULT), this);
					
					// More chunks are requested only when the reply carries a FileId.
					boolean hasMoreChunks = !dataObj.isNull("FileId");
					String fileId = dataObj.getString("FileId");

					// getNextChunk returns true for more, false at the end and null on failure,
					// which abandons the page.
					while (hasMoreChunks) {
						Boolean hasMore = getNextChunk(fileId, data);
						if (hasMore == null) {
							return null;
						} else {
							hasMoreChunks = hasMore;

							// If this thread has been interrupted (This happens right before the job is canceled) then close the file stream and return null
							if (Thread.interrupted()) {
								// An interrupted thread abandons the page; Thread.interrupted also
								// clears the interrupt flag.
								return null;
							}
						}
					}

					// Tells the broker the chunk stream for this FileId is finished; an empty id
					// sends nothing.
					closeStream(fileId);

					// File type 5 is treated as an image and wrapped as a one part multi part
					// page; type 8 marks an HTML form.
					pageData = (dataObj.getLong("FileTypeId") == 5)
							? new OnBaseMultiPartPageData() : new OnBasePageData();
					if (dataObj.getLong("FileTypeId") == 5) {
						((OnBaseMultiPartPageData) pageData).addPart(data);
					} else {
						pageData.setFile(data);
					}

					pageData.setMimeType(dataObj.getString("MimeType"));
					pageData.setPage(page);
					pageData.setPageCount(dataObj.getInt("PageCount"));
					pageData.setImage(dataObj.getLong("FileTypeId") == 5);
					pageData.setHtmlForm(dataObj.getLong("FileTypeId") == 8);
				}
				catch (IOException ex) {
					Utility.writeError(ex);
				}

			}
			catch (JSONException e) {
				Utility.writeError(e);
			}
		}

		return pageData;
	} // getOldPage

	/**
	 * Requests the page part by part until the broker answers NextPart -1; each part becomes its
	 * own file, gathered into one OnBaseMultiPartPageData when the reply says IsMultiPart.
	 */
	private OnBasePageData getPage(long docId, long option, int page, String cacheDir, boolean getMediaStream, boolean getThumbnail, boolean readOnlyHtml) {

		File data;
		JSONObject inObj;
		JSONObject retObj;
		JSONObject dataObj;
		OnBasePageData pageData = null;
		Boolean hasMoreChunks;
		int nextPart = 0;
		String fileId;
		// A fresh UUID per call keeps file names apart when the same page is fetched twice at
		// once.
		String uid = UUID.randomUUID().toString();

		// A do loop so part 0 is always requested before NextPart is known.
		do {
			inObj = new JSONObject();
			addJsonParameter(inObj, "docId", docId);
			addJsonParameter(inObj, "pageNumber", page);
			addJsonParameter(inObj, "context", option );
			addJsonParameter(inObj, "byteCount", CHUNK_SIZE);
			addJsonParameter(inObj, "partNumber", nextPart);
			addJsonParameter(inObj, "overrideModify", getMediaStream);
			addJsonParameter(inObj, "readOnlyHTML", readOnlyHtml);

			// if we have an old server build, then grab the pictures in multiple parts
			if (brokerVersion < 9) {
				// Older brokers split images into several parts; newer ones send the whole image
				// as one part.
				addJsonParameter(inObj, "parts", MULTIPART_IMAGE_PARTS);
			} // if...
			else {
				// we only want to pull full image at a time.
				addJsonParameter(inObj, "parts", SINGLE_IMAGE_PARTS);
			} // if...else

			// Brokers below version 7 get the unscaled partial call; newer ones get a scaled image
			// request.
			if (brokerVersion < 7) {
				retObj = getResponse("GetPartialPageData", inObj, true);
			} // if...
			else {
				// Request an appropriate image size for the screen.
				int imageSize = Utility.getLargestDisplaySize(this);
				// Width and height both use the largest display dimension, so the image fits
				// either orientation.
				addJsonParameter(inObj, "width", imageSize);
				addJsonParameter(inObj, "height", imageSize);

				if (brokerVersion >= 9) {
					addJsonParameter(inObj, "streamData", true); // stream eligible large images
				}

				// The broker base URL is passed so the broker can build URLs for this device to
				// fetch from.
				addJsonParameter(inObj, "rootUrl", Utility.getBrokerServerUrl(this));  // server url to get input from

				retObj = getResponse("GetScaledPageData", inObj, true);
			} // if...else

			if (retObj != null) {

				try {
					dataObj = retObj.getJSONObject("Data");
					// Each part reply overwrites the lock flag, so the last part decides
					// isLockAcquired.
					lockAcquired = dataObj.getBoolean("LockAcquired");

					Utility.writeVerbose("getPage - lockAquired = " + lockAcquired);

					fileId = dataObj.optString("FileId");

					// optString returns the text "null" for a JSON null, so that text is turned
					// back into a real null.
					if (fileId != null && fileId.equals("null")) {
						fileId = null;
					}

					data = null;
					try {

						String type = getThumbnail ? "thumbnail" : "";
						String extension = dataObj.getString("Extension");
						if (!isPlainFileName(extension)) {
							Utility.writeError("Invalid file extension: " + extension);
							return null;
						}

						String partSuffix = "";
						// NextPart is never -1 inside the loop, so every file gets an "_" and its
						// part number.
						if (nextPart > -1) {
							partSuffix = "_" + nextPart;
						}

						// Format arguments are used out of order: docId, page, part suffix,
						// thumbnail tag, uid, then extension, e.g. 42-3_0-<uuid>.png.
						data = new File(cacheDir, String.format("%1$s-%2$s%3$s%4$s-%6$s.%5$s", docId, page, partSuffix, type, extension, uid));

						if (data.exists()) {
							data.delete();
						}

						data.createNewFile();


						// On broker 9 and up a reply with neither bytes nor FileId means the
						// content must be streamed over HTTP.
						if (brokerVersion >= 9 && Utility.isNullOrEmpty(dataObj.optString("PageBytes")) && Utility.isNullOrEmpty(fileId)) {

							// A PageUrl from the broker is used as given; otherwise the default
							// stream handler URL built from the session guid.
							if(!Utility.isNullOrEmpty(dataObj.optString("PageUrl")))
							{
								//here we just use the provided string
								if (!getFileStream(data, dataObj.optString("PageUrl"))) {
									return null;
								}

							}
							else if (!getFileStream(data)) { // if we are streaming file then Page Bytes and File IDs are not used.
								return null;
							} // if...
						} // if...else
						else {
							// Inline base64 bytes are written first, then any remaining chunks are
							// appended to the same file.
							FileUtility.writeBytes(data, Base64.decode(dataObj.getString("PageBytes"), Base64.DEFAULT), this);

							// Pull subsequent parts.
							hasMoreChunks = !dataObj.isNull("FileId");
							while (hasMoreChunks) {
								// null from getNextChunk abandons the whole page, not just this
								// part.
								Boolean hasMore = getNextChunk(fileId, data);
								if (hasMore == null) {
									return null;
								} else {
									hasMoreChunks = hasMore;

									// If this thread has been interrupted (This happens right before the job is canceled) then close the file stream and return null
									if (Thread.interrupted()) {
										return null;
									}
								}
							}
						} // if...else
					} catch (IOException ex) {
						Utility.writeError(ex);
					}

					if (data != null) {
						// NextPart comes from the reply that produced this file; -1 ends the loop
						// after this part.
						nextPart = dataObj.getInt("NextPart");

						// For multi part pages the metadata is taken from the first part only;
						// later parts are just appended.
						if (dataObj.getBoolean("IsMultiPart")) {
							// Check to see whether we have an object.
							if (pageData == null) {
								Utility.writeVerbose("MULTI PART");
								// File type 5 marks an image, 8 an HTML form and 12 a media
								// stream; PageUrl defaults to empty text.
								pageData = new OnBaseMultiPartPageData();
								pageData.setMimeType(dataObj.getString("MimeType"));
								pageData.setPage(page);
								pageData.setPageCount(dataObj.getInt("PageCount"));
								pageData.setImage(dataObj.getLong("FileTypeId") == 5);
								pageData.setHtmlForm(dataObj.getLong("FileTypeId") == 8);
								pageData.setMediaStream(dataObj.getLong("FileTypeId") == 12);
								pageData.setFileUrl(dataObj.optString("PageUrl",""));
							}

							((OnBaseMultiPartPageData) pageData).addPart(data);
						} // if...
						else {
							// For a single part page the file and metadata are set once, then the
							// chunk stream is closed.
							if (pageData == null) {
								Utility.writeVerbose("ONE PART");
								pageData = new OnBasePageData();
								pageData.setFile(data);
								pageData.setMimeType(dataObj.getString("MimeType"));
								pageData.setPage(page);
								pageData.setPageCount(dataObj.getInt("PageCount"));
								pageData.setImage(dataObj.getLong("FileTypeId") == 5);
								pageData.setHtmlForm(dataObj.getLong("FileTypeId") == 8);
								pageData.setMediaStream(dataObj.getLong("FileTypeId") == 12);
								pageData.setFileUrl(dataObj.optString("PageUrl",""));
							} // if..

							// closeStream sends nothing when fileId is null, as on the streamed
							// path.
							closeStream(fileId);
						} // if...else

					} // if data != null...
				} // if
				catch (JSONException e) {
					// A reply without an expected field abandons the page too: NextPart was not
					// read, so the loop would ask for the same part again.
					Utility.writeError(e);
					// NextPart was not read, so continuing would request the same part again; the
					// page is abandoned instead.
					return null;
				}

			} // if retObj...
			else {
				// A failed request abandons the page and any parts written so far.
				return null;
			} // if..else retObj...
		} while (nextPart != -1);

		return pageData;
	} // getPage

	/**
	 * True only when the name has no slash, backslash or platform separator, so it cannot move a
	 * built file out of its directory.
	 */
	private static boolean isPlainFileName(String name) {
		return name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf(File.separatorChar) < 0;
	}

	private Boolean getFileStream(File data) {

		// The session guid travels as the mobileguid query parameter; the shared cookie jar is
		// also used.
		String streamFileRequest  = Utility.getBrokerServerUrl(this) + "Dalmetec/Mobile/Runtime/GetDocument/HttpServiceHandler.ashx?mobileguid=" + sessionId;

		return getFileStream(data,streamFileRequest);
	}

	/**
	 * Downloads the URL into the file and returns true only after the whole body has been written
	 * and flushed; a non-2xx response leaves the file empty and returns false.
	 */
	private Boolean getFileStream(File data,String streamFileRequest) {
		boolean success = false;

		try {

			FileOutputStream fOut = new FileOutputStream(data);

			final StreamController streamController = new StreamController() {
				@Override
				public boolean isPaused() {
					return _paused;
				}
			};

			// newBuilder shares the connection pool and cookie jar of the main client while adding
			// a network interceptor only for this download.
			OkHttpClient client = getOkHttpClient().newBuilder()
					.addNetworkInterceptor(new Interceptor() {
						@Override
						public Response intercept(Chain chain) throws IOException {
							Response originalResponse = chain.proceed(chain.request());
							return originalResponse.newBuilder()
									.body(new ProgressResponseBody(originalResponse.body(), null, streamController))
									.build();
						}
					}).build();

			Request request = new Request.Builder()
					.url(streamFileRequest)
					.build();

			Call call = client.newCall(request);
			// The call is registered with the controller before it runs, so the controller has it
			// from the first byte.
			streamController.setCall(call);

			Response response = call.execute();

			 // Only 2xx responses are copied into the file.
			 if (response.isSuccessful())
			 {
				 // download the file
				 InputStream inputStream = null;
				 inputStream = new BufferedInputStream(response.body().byteStream());
				 byte buffer[] = new byte[CHUNK_SIZE];
				 int count;

				 try {
					 while ((count = inputStream.read(buffer)) > 0) {
						 fOut.write(buffer,0,count);
					 }
					 fOut.flush();
					 // Set only after the full copy and flush, so a read error mid download still
					 // returns false.
					 success = true;
				 } catch (IOException e) {
					 e.printStackTrace();
				 } finally {
					 fOut.close();
					 inputStream.close();
				 }
			 }

			// Closing releases the connection whether or not the body was copied.
			response.close();

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return success;
	}
	/**
	 * @param fileId id key for last file stream
	 * @param file where to store next chunk
	 * @return Boolean returns true if there is more data to download
	 */
	private Boolean getNextChunk(String fileId, File file) {
		// fileId names the broker side stream opened by a page request; each call appends the next
		// CHUNK_SIZE bytes to the file.
		JSONObject inputObj = new JSONObject();
		addJsonParameter(inputObj, "fileId", fileId);
		addJsonParameter(inputObj, "byteCount", CHUNK_SIZE);

		JSONObject response = getResponse("GetPageBytes", inputObj, true);

		if (response != null && response.isNull("errorInfo")) {
			try {
				JSONObject pageData = response.getJSONObject("Data");
				String partData = pageData.getString("PageBytes");
				if (!Utility.isNullOrEmpty(partData)) {
					FileUtility.writeBytes(file, Base64.decode(partData, Base64.DEFAULT), this);
				}
				// Compares the base64 text length with CHUNK_SIZE: a full chunk of 49152 bytes is
				// 65536 characters and asks for more, while a 1,000 byte remainder is 1,336
				// characters and ends the loop; an empty string ends it too, and the file is then
				// marked read only.
				if (partData.length() == 0 || partData.length() < CHUNK_SIZE) {
					file.setReadOnly();
					return false;
				} else {
					return true;
				}
			}
			catch (JSONException e) {
				Utility.writeError(e);
				return null;
			}
		}

		return null;
	}

	/**
	 * Closes file stream
	 * @param fileId id key for stream to be closed
	 */
	private boolean closeStream(String fileId) {
		// Nothing to close without an id, and false is returned without a request.
		if(Utility.isNullOrEmpty(fileId))
			return false;

		JSONObject inputObj = new JSONObject();
		addJsonParameter( inputObj, "fileId", fileId );

		JSONObject response = getResponse( "CloseFileStream", inputObj, true);
		return (response != null);
	}

	public OnBaseCustomQuery[] getCustomQueries()
	{
		Utility.writeVerbose("getCustomQueries()");

		JSONObject retObj;
		JSONArray qArray;
		JSONObject qObj;

		JSONObject obj = new JSONObject();

		// filterFlags is passed through unchanged to limit which queries the broker lists.
		addJsonParameter(obj, "filterFlags", filterFlags );

		retObj = getResponse("GetCustomQueries", obj, true );

		if( retObj != null) {
			try {
				qArray = retObj.getJSONArray("CustomQueries");

				OnBaseCustomQuery[] queries = new OnBaseCustomQuery[qArray.length()];

				for(int i = 0; i < qArray.length(); i++)
				{
					qObj = qArray.getJSONObject(i);
					OnBaseCustomQuery q = new OnBaseCustomQuery(qObj);
					queries[i] = q;
				}

				return queries;
			} catch (JSONException ex) {
				Utility.writeError(ex);
			}
		}
		return null;
	}

	public OnBaseCustomQueryFull[] getFullCustomQueries()
	{
		Utility.writeVerbose("getFullCustomQueries()");

		JSONObject retObj;
		JSONArray qArray;
		JSONObject qObj;

		JSONObject obj = new JSONObject();

		addJsonParameter(obj, "filterFlags", filterFlags );

		retObj = getResponse("GetFullCustomQueries", obj, true );

		if( retObj != null) {
			try {
				// This reply stores its list under "CQs", unlike "CustomQueries" in the short
				// form.
				qArray = retObj.getJSONArray("CQs");

				OnBaseCustomQueryFull[] queries = new OnBaseCustomQueryFull[qArray.length()];

				for(int i = 0; i < qArray.length(); i++)
				{
					qObj = qArray.getJSONObject(i);
					OnBaseCustomQueryFull q = new OnBaseCustomQueryFull(qObj);
					queries[i] = q;
				}

				return queries;
			} catch (JSONException ex) {
				Utility.writeError(ex);
			}
		}
		return null;
	}


	public OnBaseCustomQueryFull getHTMLCustomQuery( long id)
	{
		Utility.writeVerbose("getHTMLCustomQuery(%1$s)", id);

		JSONObject retObj;

		JSONObject obj = new JSONObject();

		addJsonParameter(obj, "cqId", id);
		// Asks for the query form in context 2, which the broker returns as FormBytes text.
		addJsonParameter(obj, "context", 2);
		retObj = getResponse("GetHTMLCustomQuery", obj, true );

		if( retObj != null) {
			try {
				boolean fUseHTML = true;

				// Brokers below version 8 get the form marked as not HTML.
				if (brokerVersion < 8)
					fUseHTML = false;

				return new OnBaseCustomQueryFull (retObj.getString("FormBytes"), id, fUseHTML);
			} catch (JSONException ex) {
				Utility.writeError(ex);
			}
		}
		return null;
	}

	public OnBaseCustomQueryFull getCustomQuery( long id)
	{
		Utility.writeVerbose("getCustomQuery(%1$s)", id);

		JSONObject retObj;
		JSONObject qObj;

		JSONObject obj = new JSONObject();

		addJsonParameter(obj, "cqId", id);
		retObj = getResponse("GetCustomQuery", obj, true );

		if( retObj != null) {
			try {
				qObj = retObj.getJSONObject("CQ");

				return new OnBaseCustomQueryFull (qObj);
			} catch (JSONException ex) {
				Utility.writeError(ex);
			}
		}
		return null;
	}

	/**
	 * values must not be null: its size is logged and each entry becomes an {Id, Value} keyword
	 * object in the map's iteration order.
	 */
	public OnBaseDocument[] executeCustomQuery( long id, Map<Long, String> values, Date startDate, Date endDate)
	{
		Utility.writeVerbose("getCustomQuery(%1$s, %2$s, %3$s, %4$s)", id, values.size(), startDate, endDate);

		JSONObject retObj;
		JSONArray docArray;
		JSONObject docObj;

		JSONObject obj = new JSONObject();

		addJsonParameter(obj, "cqId", id);


		if(startDate != null)
		{
			addJsonParameter(obj, "fromDate", Utility.INVARIANT.format(startDate));
		}

		if(endDate != null)
		{
			addJsonParameter(obj, "toDate", Utility.INVARIANT.format(endDate));
		}

		JSONArray keywords = new JSONArray();

		// Dates are optional and sent only when set; the keyword array is always sent, empty for
		// an empty map.
		for(Map.Entry<Long, String> kvp : values.entrySet())
		{
			JSONObject keyword = new JSONObject();
			addJsonParameter(keyword, "Id", kvp.getKey());
			addJsonParameter(keyword, "Value", kvp.getValue());
			keywords.put(keyword);
		}

		addJsonParameter(obj, "keywords", keywords);

		retObj = getResponse("ExecuteStandardCustomQuery", obj, true );

		if( retObj != null) {
			try {
				docArray = retObj.getJSONArray("Docs");

				OnBaseDocument[] documents = new OnBaseDocument[docArray.length()];

				for(int i = 0; i < docArray.length(); i++)
				{
					docObj = docArray.getJSONObject(i);
					OnBaseDocument doc = new OnBaseDocument(docObj);
					documents[i] = doc;
				}

				return documents;
			} catch (JSONException ex) {
				Utility.writeError(ex);
			}
		}
		return null;
	}

    /**
     * Runs a stored HTML query by id alone; null on failure or a reply without "Docs".
     */
    public OnBaseDocument[] executeHTMLCustomQuery(long id)
    {
        Utility.writeVerbose("executeHTMLCustomQuery(%1$s)", id);

        JSONObject retObj;
        JSONArray docArray;
        JSONObject docObj;

        JSONObject obj = new JSONObject();

        addJsonParameter(obj, "cqId", id);

        retObj = getResponse("ExecuteHTMLCustomQuery", obj, true );

        if( retObj != null) {
            try {
                docArray = retObj.getJSONArray("Docs");

                OnBaseDocument[] documents = new OnBaseDocument[docArray.length()];

                for(int i = 0; i < docArray.length(); i++)
                {
                    docObj = docArray.getJSONObject(i);
                    OnBaseDocument doc = new OnBaseDocument(docObj);
                    documents[i] = doc;
                }

                return documents;
            } catch (JSONException ex) {
                Utility.writeError(ex);
            }
        }
        return null;
    }


	/**
	 * Lists the forms the user may create; null on failure.
	 */
	public OnBaseForm[] getNewFormTemplateList() {
		Utility.writeVerbose("getNewFormTemplateList()");

		JSONObject retObj;
		JSONArray newFormsArray;
		JSONObject newFormObj;

		retObj = getResponse("GetNewFormTemplateList", new JSONObject(), true );

		if( retObj != null) {
			try {
				newFormsArray = retObj.getJSONArray("NewForms");

				OnBaseForm[] forms = new OnBaseForm[newFormsArray.length()];

				for(int i = 0; i < newFormsArray.length(); i++)
				{
					newFormObj = newFormsArray.getJSONObject(i);
					OnBaseForm form = new OnBaseForm(newFormObj);
					forms[i] = form;
				}

				return forms;
			} catch (JSONException ex) {
				Utility.writeError(ex);
			}
		}
		return null;
	}

	/**
	 * Writes the new form template as an HTML file under the internal directory and returns the
	 * same form object with that file set; null on any failure.
	 */
	public OnBaseForm getNewFormTemplate(OnBaseForm form) {
		Utility.writeVerbose("getNewFormTemplate()");

		OnBaseForm result = null;
		String cacheDir = FileUtility.getInternalFilePath(this);

		if (cacheDir != null) {

			JSONObject inputObj = new JSONObject();
			addJsonParameter(inputObj, "docTypeId", form.getDocTypeId());

			// A template id of 0 or less is not sent, and the broker picks the template from the
			// document type.
			if( form.getFormTemplateId() > 0) {
				addJsonParameter(inputObj, "formTemplateId", form.getFormTemplateId());
			}

			JSONObject response = getResponse("GetNewFormTemplate", inputObj, true);

			if (response != null) {

				try {
					JSONObject formData = response.getJSONObject("Data");

					try {
						// Named form-docTypeId-templateId.htm, e.g. document type 7 with no
						// template becomes form-7-0.htm, replacing any earlier file.
						File data = new File(cacheDir, String.format("form-%1$s-%2$s.%3$s", form.getDocTypeId(), form.getFormTemplateId(),"htm"));
						if (data.exists()) {
							data.delete();
						}
						data.createNewFile();
						FileUtility.writeBytes(data, Base64.decode(formData.getString("FormBytes"), Base64.DEFAULT), this);

						form.setFile(data);
						result = form;
					} catch (IOException ex) {
						Utility.writeError(ex);
					}
				} catch (JSONException e) {
					Utility.writeError(e);
				}
			}
		} else {
			showToast(this.getString(R.string.str_mob_external_storage_not_there));
		}

		return result;
	}

	public OnBaseMetadata getDocumentProperties(long docId) {
		Utility.writeVerbose("getDocumentProperties(%1$s)", docId);

		JSONObject retObj;

		JSONObject obj = new JSONObject();

		addJsonParameter( obj, "docId", docId);

		retObj = getResponse("GetDocumentProperties", obj, true );

		if( retObj != null) {
			try {
				return new OnBaseMetadata(retObj);
			} catch (JSONException ex) {
				Utility.writeError(ex);
			}
		}

		return null;
	}

	/**
	 * Verifies if the broker allows for authentication using Device Registration
	 *
	 * @return boolean if the configuration is enabled or not
	 */
	public  boolean verifyDeviceRegistrationConfig() {
		// Without a broker URL no probe is made and the flag ends up false unless it was already
		// set.
		if (!Utility.isNullOrEmpty(Utility.getBrokerServerUrl(this))) {
			try {
				RequestBody body = RequestBody.create(JSON, "{}");

				Request request = new Request.Builder()
						.url(Utility.getBrokerServerUrl(this) + "ServiceToBroker.svc")
						.post(body)
						.build();

				Response response = getOkHttpClient().newCall(request).execute(); // probe whether the broker requires authentication

				if (response != null) {
					int status = response.code();
					// Registration is taken as enabled only when the plain endpoint answers 401
					// and Registration.ashx answers 200.
					if (status == HttpURLConnection.HTTP_UNAUTHORIZED) { // authentication is required, so check whether Registration.ashx answers with a 200

						Request request2 = new Request.Builder()
								.url(Utility.getBrokerServerUrl(this) + "Registration.ashx")
								.post(body)
								.build();

						Response response2 = getOkHttpClient().newCall(request2).execute();
						if (response2 != null) {
							status = response2.code();
							// The flag is only ever set to true here, so a true result from an
							// earlier probe survives a later failed one.
							if (status == HttpURLConnection.HTTP_OK) {
								_deviceRegistrationEnabled = true;
							}
						}
					}
				}
			} catch (Exception ex) {
				Utility.writeError(ex);
			}
		}

		// Any other outcome, including an exception, leaves false, which marks the broker as
		// checked.
		if (_deviceRegistrationEnabled == null) {
			_deviceRegistrationEnabled = false;
		}

		return _deviceRegistrationEnabled;
	}

	/**
	 * Returns the document type groups parsed by OnBaseDocTypeGroup, or null on failure.
	 */
	public List<OnBaseDocTypeGroup> getDocTypeGroups() {
		Utility.writeVerbose("getDocTypeGroups");
		JSONObject retObj;
		retObj = getResponse("GetDocTypeGroups", new JSONObject(), true);

		if (retObj != null) {
			try {
				return OnBaseDocTypeGroup.getDocTypeGroups(retObj);
			} catch (JSONException ex) {
				Utility.writeError(ex);
			}
		}

		return null;
	}

	/**
	 * Fills the keyword type and currency regex maps from the broker; returns whether the request
	 * succeeded.
	 */
	public boolean getKeywordTypeInfo() {
		Utility.writeVerbose("getKeywordTypeInfo");

		JSONObject retObj = getResponse("GetKeywordTypeInfo", null, true);

		// The maps are replaced even when the request failed, so isKeywordTypeInfoReceived turns
		// true with empty maps and lookups return null.
		_keywordTypeRegexMap = new HashMap<Integer, Pattern>();
		_currencyFormatRegexMap = new HashMap<Integer, Pattern>();

		if (retObj != null) {

			try {

				JSONArray typeInfoArray = retObj.getJSONArray("TypeInfo");

				if (typeInfoArray != null) {
					for (int i = 0; i < typeInfoArray.length(); i++) {
						// Each entry maps the keyword type number in "Key" to the "RegExp" string
						// inside "Value", compiled once here.
						int keywordType = typeInfoArray.getJSONObject(i).optInt("Key");
						String regexPattern = typeInfoArray.getJSONObject(i).optJSONObject("Value").optString("RegExp");
						Pattern regExpPattern = Pattern.compile(regexPattern);

						_keywordTypeRegexMap.put(keywordType, regExpPattern);
					}
				}

				JSONArray currencyInfoArray = retObj.getJSONArray("CurrencyKWInfo");

				if (currencyInfoArray != null) {
					for (int i = 0; i < currencyInfoArray.length(); i++) {
						int currencyType = currencyInfoArray.getJSONObject(i).optInt("Key");
						String currencyInfoPattern = currencyInfoArray.getJSONObject(i).optJSONObject("Value").optString("RegExp");
						Pattern currencyPattern = Pattern.compile(currencyInfoPattern);

						_currencyFormatRegexMap.put(currencyType, currencyPattern);
					}
				}

			} catch (JSONException ex) {
				Utility.writeError(ex);
			}
		}

		// Reports only that a reply arrived; a reply missing TypeInfo or CurrencyKWInfo is logged
		// and still returns true.
		return retObj != null;
	}

	/**
	 * Set by connect from AppProperties and shared by all instances through getSingleByteRegex.
	 */
	private static Pattern _singleByteRegex;

	/**
	 * Called on each login so regexes of a previous user are not reused.
	 */
	private void clearKeywordTypeInfo() {
		_keywordTypeRegexMap = null;
		_currencyFormatRegexMap = null;
	}

	/**
	 * False until getKeywordTypeInfo has run after the latest login.
	 */
	public static boolean isKeywordTypeInfoReceived() {
		return _keywordTypeRegexMap != null && _currencyFormatRegexMap != null;
	}

	/**
	 * Null when the maps are not loaded or the type has no pattern.
	 */
	public static Pattern getKeywordTypeRegex(int keywordType) {
		return _keywordTypeRegexMap != null ? _keywordTypeRegexMap.get(keywordType) : null;
	}

	public static Pattern getCurrencyFormatRegex(int currencyFormatId) {
		return _currencyFormatRegexMap != null ? _currencyFormatRegexMap.get(currencyFormatId) : null;
	}

	/**
	 * Returns the keyword type groups for a document type, or null on failure.
	 */
	public List<OnBaseKeywordTypeGroup> getKeywordTypes( long docTypeId ) {
		Utility.writeVerbose("getKeywordTypes");

		JSONObject inputObj = new JSONObject();
		addJsonParameter(inputObj, "docTypeId", docTypeId);

		JSONObject retObj = getResponse("GetKeywordTypes", inputObj, true );
		
		if ( retObj != null ) {
			
			try {
				return OnBaseKeywordTypeGroup.getKeywordTypeGroups( retObj );
			}
			catch ( JSONException ex ) {
				Utility.writeError(ex);
			} // try...catch
		} // if

		return null;
	} // getKeywordTypes

	/**
	 * Returns the keyword values found for the keyset's primary value, or null when the request or
	 * parsing fails.
	 */
	public List<OnBaseKeywordType> getAutofillKeywordValues ( long keysetID, String keywordValue ) {
		Utility.writeVerbose("getAutofillKeywordValues");

		JSONObject inputObj = new JSONObject();
		addJsonParameter(inputObj, "keysetId", keysetID);
		addJsonParameter(inputObj, "primaryKeywordValue", keywordValue);
		
		JSONObject retObj = getResponse("GetAutofillKeywords", inputObj, true );

		if ( retObj != null ) {
			
			try {
				JSONObject foundKeywordSet = retObj.getJSONObject("FoundKeywordSet");
				JSONArray foundAutoFill = foundKeywordSet.getJSONArray("Keywords");

				return OnBaseKeywordType.getKeywordTypes( foundAutoFill );
			}
			catch ( JSONException ex ) {
				Utility.writeError(ex);
			} // try...catch
		} // if

		return null;
	} // getAutofillKeywordValues

	/**
	 * Starts a chunked upload and returns the broker's upload id together with the chunk size it
	 * expects from continueUpload.
	 */
	public Tuple.Pair<String, Integer> beginUpload(String guid, String extension) {
		Utility.writeVerbose("beginUpload");

		JSONObject inputObj = new JSONObject();
		addJsonParameter(inputObj, "fileGuid", guid);
		addJsonParameter(inputObj, "fileExtension", extension);

		JSONObject retObj = getResponse("BeginUpload", inputObj, true);

		if( retObj != null) {
			try {
				String uploadId = retObj.getString("UploadId");
				// Any failure, including a missing field, gives null.
				int chunkSize = retObj.getInt("ChunkSize");

				return new Tuple.Pair<>(uploadId, chunkSize);
			} catch (Exception ex) {
				Utility.writeError(ex);
			}
		}

		return null;
	}

	/**
	 * The chunk string is sent as given under "data"; true means only that a reply arrived.
	 */
	public boolean continueUpload(String uploadId, String chunk) {
		Utility.writeVerbose("continueUpload");

		JSONObject inputObj = new JSONObject();
		addJsonParameter(inputObj, "uploadId", uploadId);
		addJsonParameter(inputObj, "data", chunk);

		JSONObject retObj = getResponse("ContinueUpload", inputObj, true);

		return retObj != null;
	}

	/**
	 * Single request multipart upload used on broker 9 and up; returns true only for HTTP 200.
	 */
	public boolean streamUpload(File file, String extension, final ProgressListener listener) {
		Request request;
		Response response = null;
		boolean success = false;

		// Older brokers do not support this path and get false without a request.
		if(brokerVersion >= 9) {

			try {
				String url = Utility.getBrokerServerUrl(this) + "Dalmetec/Mobile/Runtime/Upload/HttpServiceHandler.ashx?mobileguid=" + sessionId + "&fileCount=1";

				// Create request body
				RequestBody  body = RequestBody.create(
						MediaType.parse(MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)),
						file);

				// One form part named "0" with file name "0." plus the extension, its type taken
				// from MimeTypeMap for that extension.
				RequestBody requestBody = new MultipartBody.Builder()
						.setType(MultipartBody.FORM)
						.addFormDataPart("0", "0." + extension, body)
						.build();

				// The progress wrapper reports to the listener as the body is written.
				ProgressRequestBody progressBody = new ProgressRequestBody(requestBody, listener);

				request = new Request.Builder().url(url).post(progressBody).build();

				final Call call = getOkHttpClient().newCall(request);

				// The controller lets the upload check the shared pause flag and reach the running
				// call.
				progressBody.setStreamController(new StreamController() {
					@Override
					public boolean isPaused() {
						return _paused;
					}

					@Override
					public Call getCall() {
						return call;
					}
				});

				response = call.execute();

				int responseCode = response.code();
				String responseMessage = response.message();
				response.close();

				// Any other status is logged with the broker's message and returns false.
				if (responseCode == HttpURLConnection.HTTP_OK) {
					success = true;
				} else {
					Utility.writeError("Upload failed - response message: " + responseMessage);
				}

			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {

			Utility.writeError("DEBUG: Streamed upload is only supported on broker version 9 or greater!");
		}

		return success;
	}

	/**
	 * Without an id the request carries only the guid.
	 */
	public boolean cancelUpload(String uploadId) {
		Utility.writeVerbose("cancelUpload");

		JSONObject inputObj = new JSONObject();
		if (!Utility.isNullOrEmpty(uploadId)) {
			addJsonParameter(inputObj, "uploadId", uploadId);
		}

		JSONObject retObj = getResponse("CancelUpload", inputObj, true);
		return retObj != null;
	}

	/**
	 * Completes an upload; docType and fileType of -1 mean no document type, date or keywords are
	 * sent.
	 */
	public boolean finishUpload(String uploadId, long docType, long fileType, String docDate, List<OnBaseKeywordTypeGroup> keywordTypeGroups) {
		Utility.writeVerbose("finishUpload");

		JSONObject inputObj = new JSONObject();
		if (!Utility.isNullOrEmpty(uploadId)) {
			addJsonParameter(inputObj, "uploadId", uploadId);
		}
		// Both ids must be set before indexing data is added; keywordTypeGroups must then not be
		// null.
		if (docType != -1 && fileType != -1) {
			addJsonParameter(inputObj, "docTypeId", docType);
			addJsonParameter(inputObj, "fileTypeId", fileType);
			addJsonParameter(inputObj, "docDate", docDate);
			JSONArray keywordGroups = new JSONArray();

			for (OnBaseKeywordTypeGroup group : keywordTypeGroups) {
				JSONObject groupJson = new JSONObject();
				addJsonParameter(groupJson, "Id", group.getId());
				addJsonParameter(groupJson, "Name", group.getName());
				addJsonParameter(groupJson, "Type", group.getType());

				JSONArray keywords = new JSONArray();
				for (OnBaseKeywordType keyword : group.getKeywordTypes()) {
					JSONObject keywordJson = new JSONObject();
					addJsonParameter(keywordJson, "Id", keyword.getId());
					addJsonParameter(keywordJson, "Name", keyword.getName());
					// The keyword type enum is sent by its ordinal, so its declaration order
					// matters.
					addJsonParameter(keywordJson, "Type", keyword.getType().ordinal());
					addJsonParameter(keywordJson, "Value", keyword.getValue());

					// A currency format id is sent only when non-zero.
					if (keyword.getCurrencyFormatId() != 0) {
						addJsonParameter(keywordJson, "CurrencyFormatId", keyword.getCurrencyFormatId());
					}

					keywords.put(keywordJson);
				}

				addJsonParameter(groupJson, "Keywords", keywords);
				keywordGroups.put(groupJson);
			}

			addJsonParameter(inputObj, "keywords", keywordGroups);
		}

		JSONObject retObj = getResponse("FinishUpload", inputObj, true);
		return retObj != null;
	}

	/**
	 * Needs no session; returns whether to show the institution field and whether several
	 * datasources exist, or null when the request fails.
	 */
	public Pair<Boolean, Boolean> getStartupInfo() {
		Utility.writeVerbose("getStartupInfo");

		boolean showInstDB = false;
		boolean hasMultipleDatasources = false;

		JSONObject retObj = getResponse("GetStartupInfo", new JSONObject(), false);
		if (retObj != null) {

			// optBoolean gives false for a missing key.
			showInstDB = retObj.optBoolean("InstitutionalDatabase");
			hasMultipleDatasources = retObj.optBoolean("HasMultipleDatasources");

			return new Pair<>(showInstDB, hasMultipleDatasources);
		}

		return null;
	}

	/**
	 * False both when the probe found nothing and when no probe has run.
	 */
	public static boolean isDeviceRegistrationEnabled() {
		return _deviceRegistrationEnabled != null && _deviceRegistrationEnabled;
	}
	/**
	 * getResponse probes the broker only while this is false.
	 */
	public static boolean isDeviceRegistrationChecked() {
		return _deviceRegistrationEnabled != null;
	}

	/**
	 * The next request through getResponse runs the probe again.
	 */
	public static void clearDeviceRegistrationStatus() {
		_deviceRegistrationEnabled = null;
	}

	/********************
	 * Getters and Setters
	 *******************/

	public String getSessionId() {
		// Null or empty when not logged in.
		return sessionId;
	}

	/**
	 * Clears only the field; nothing is sent to the broker.
	 */
	public void clearSessionId() {
		this.sessionId = null;
	}

	/**
	 * Forgets the user: cleans the username, drops the session and removes the stored timeout and
	 * remembered username preferences, so needsAuth becomes true.
	 */
	public void clearUser() {
		if (this.username != null) {
			this.username.clean();
		}

		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		this.clearSessionId();
		// Removing "timeout" alone already makes needsAuth report true.
		editor.remove("timeout");
		editor.remove("rememberUsername");
		editor.remove("cachedUsername");
		editor.remove("prefAvailableModules");
		editor.commit();
	}

	/**
	 * The next getNoteTypes call asks the broker again.
	 */
	public void clearNoteTypes() {
		lazyNotes.clearValue();
	}

	/**
	 * Lets callers decide whether forceAuth keeps the username.
	 */
	public void setReauth(boolean reauth){
		this.reauth = reauth;
	}

	public boolean isReauth(){
		return reauth;
	}

	/**
	 * Reflects the last page reply, cleared by timeout, disconnect and cleanup.
	 */
	public boolean isLockAcquired() {
		return lockAcquired;
	}

	/**
	 * Binder for clients in this process; getService hands out this running instance.
	 */
	public class LocalBinder extends Binder {
		public OnBaseService getService() {
			// Return this instance of LocalService so clients can call public methods
			return OnBaseService.this;
		}
	}
	/**
	 * One binder per service instance, returned to every client by onBind.
	 */
	private LocalBinder _binder = new LocalBinder();

	/**
	 * Needed before a timeout warning can show its notification.
	 */
	public void setFormViewerActivity(Class<? extends Activity> formViewerActivity){
		this.formViewerActivity = formViewerActivity;
	}

	/**
	 * Pop view actions need broker version 10 or more.
	 */
	public boolean isMobilePopViewActionSupported(){
		return brokerVersion >= 10;
	}

	/**
	 * Formatted in the device locale by connect; null before login and after forceAuth.
	 */
	public String getLastLoginTime() {
		return lastLoginTime;
	}
}
