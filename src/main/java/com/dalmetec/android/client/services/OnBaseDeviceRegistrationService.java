/*
 * Registers the device with a broker server. Callers bind to this service and get the instance
 * through LocalBinder. sendRegistrationRequest posts a form-encoded request to Registration.ashx
 * on the broker URL; it carries the URL-encoded names, user and email, a fresh random token, the
 * request type, and a tablet-or-phone code. On a 200 reply whose JSON has "Device ID", the id and
 * token are saved to the default SharedPreferences. The method returns a localized status message,
 * or null if an exception was logged. The call blocks on OkHttp's synchronous execute, so it must
 * run off the main thread. getClient builds one client lazily and reuses it for every request.
 */
package com.dalmetec.android.client.services;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.dalmetec.android.Utility;
import com.dalmetec.android.client.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class OnBaseDeviceRegistrationService extends Service {
    private static final String ANDROID_TABLET = "ata";
    private static final String ANDROID_PHONE = "aph";
    private static final String REQUEST_REGISTRATION = "requestRegistration";
    private LocalBinder _binder;

    private OkHttpClient _client;

    /**
     * Both timeouts are in seconds and are applied by getClient to connect, read and write.
     */
    private static final int SOCKET_TIMEOUT = 60;
    private static final int CONNECTION_TIMEOUT = 60;

    public OnBaseDeviceRegistrationService() {
        _binder = new LocalBinder();
    }

    /**
     * Lets clients in the same process reach the service instance directly from the returned
     * IBinder.
     */
    public class LocalBinder extends Binder {
        public OnBaseDeviceRegistrationService getService() {
            return OnBaseDeviceRegistrationService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return _binder;
    }

    public String sendRegistrationRequest(String firstName, String lastName, String user, String email) {
        Response rs = null;
        String message = null;
        JSONObject jObj = null;
        String deviceId = null;
        String deviceToken = null;
        // The short code sent as deviceType tells the broker whether the device is a tablet or a
        // phone.
        String deviceType = Utility.isTablet(this) ? ANDROID_TABLET : ANDROID_PHONE;

        // Make a guid to use as the token for the device
        deviceToken = UUID.randomUUID().toString();

        // Empty defaults mean a field is sent blank if encoding fails. A null argument makes
        // URLEncoder.encode throw NullPointerException, so all four arguments must be non-null.
        String firstNameEncoded = "";
        String lastNameEncoded = "";
        String userEncoded = "";
        String emailEncoded = "";
        try {
            firstNameEncoded = URLEncoder.encode(firstName, "utf-8");
            lastNameEncoded = URLEncoder.encode(lastName, "utf-8");
            userEncoded = URLEncoder.encode(user, "utf-8");
            emailEncoded = URLEncoder.encode(email, "utf-8");
        } catch (UnsupportedEncodingException ex) {
            Utility.writeError(ex);
        }

        // Form body built by hand; values are already encoded, so a first name of "Ann Lee" is
        // sent as "firstname=Ann+Lee".
        String registrationRequestData = "firstname=" + firstNameEncoded + "&lastname=" + lastNameEncoded
                + "&username=" + userEncoded + "&email=" + emailEncoded + "&deviceToken=" + deviceToken
                + "&requestType=" + REQUEST_REGISTRATION + "&deviceType=" + deviceType;

        MediaType mediaType = MediaType.parse("application/x-www-form-urlencoded");
        RequestBody body = RequestBody.create(mediaType, registrationRequestData);
        Request request = new Request.Builder()
            .url(Utility.getBrokerServerUrl(this) + "Registration.ashx")
            .post(body)
            .build();

        try {
            // execute blocks the calling thread until a response arrives or a 60-second timeout
            // ends the call with an IOException.
            rs = getClient().newCall(request).execute();

            int statusCode = rs.code();

            // Any other status goes to the else branch, which logs it and returns a formatted
            // message with the code and reason phrase.
            if (statusCode == 200 && rs.body() != null) {
                String strData = rs.body().string();

                // A blank body leaves jObj null, so the reply counts as a failed registration.
                if (strData != null && strData.trim().length() > 0) {
                    jObj = new JSONObject(strData);
                }

                if (jObj != null && jObj.has("Device ID")) {
                    deviceId = jObj.getString("Device ID");
                }

                // The id and token are written together with commit, which saves synchronously
                // before the success message is set.
                if (deviceId != null && deviceToken != null) {
                    // storing in the application preference
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                    editor.putString("deviceId", deviceId);
                    editor.putString("deviceToken", deviceToken);
                    editor.commit();

                    message = getString(R.string.str_mob_registration_complete);
                } else {
                    message = getString(R.string.str_mob_registration_failed);
                }
            } else {
                Utility.writeError(String.format("HTTP Response Status: %1$s - %2$s", rs.code(), rs.message()));
                message = String.format(getString(R.string.str_mob_http_error_toast_format), Integer.toString(rs.code()), rs.message());
            }
        } catch (IOException ex) {
            Utility.writeError(ex);
        } catch (JSONException ex) {
            Utility.writeError(ex);
        } finally {
            // Closing the response in finally releases the connection on every path, including
            // failures.
            if (rs != null) {
                rs.close();
            }
        }

        return message;
    }

    /**
     * synchronized so concurrent callers cannot each build a separate client.
     */
    private synchronized OkHttpClient getClient() {
        if (_client == null) {
            _client = new OkHttpClient.Builder()
                    .connectTimeout(CONNECTION_TIMEOUT, TimeUnit.SECONDS)
                    .readTimeout(SOCKET_TIMEOUT, TimeUnit.SECONDS)
                    .writeTimeout(SOCKET_TIMEOUT, TimeUnit.SECONDS)
                    .build();
        }

        return _client;
    }
}
