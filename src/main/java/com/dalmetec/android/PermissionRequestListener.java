/*
 * Receives WebView geolocation prompts; implementers must answer through the callback.
 */
package com.dalmetec.android;

import android.webkit.GeolocationPermissions;

public interface PermissionRequestListener {
    void onGeolocationPermissionRequest(String origin, GeolocationPermissions.Callback callback);
}
