// Stand-in for the cookie-jar library, which is not served here: a small replacement compiled with the app.
package com.franmontiel.persistentcookiejar.persistence;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Holds the SharedPreferences file of its own in which PersistentCookieJar keeps persistent
 * cookies, apart from the app's default preferences.
 */
public class SharedPrefsCookiePersistor {
    private final SharedPreferences _preferences;

    public SharedPrefsCookiePersistor(Context context) {
        _preferences = context.getSharedPreferences("CookiePersistence", Context.MODE_PRIVATE);
    }

    public SharedPreferences getPreferences() {
        return _preferences;
    }
}
