// Stand-in for the cookie-jar library, which is not served here: a small replacement compiled with the app.
package com.franmontiel.persistentcookiejar;

import android.content.SharedPreferences;

import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * Keeps cookies by name, domain and path, a newer one replacing an older one, and drops expired
 * ones. Persistent cookies are also written to the persistor's preferences and read back by a
 * new jar; session cookies live only in this jar's memory.
 */
public class PersistentCookieJar implements CookieJar {
    private final Map<String, Cookie> _cookies;
    private final SharedPreferences _preferences;

    /**
     * The constructor takes the concrete cache and persistor classes instead of the library's
     * interfaces, and this jar has no clear or clearSession methods, which the library's jar
     * offers.
     */
    public PersistentCookieJar(SetCookieCache cache, SharedPrefsCookiePersistor persistor) {
        _cookies = cache.getCookies();
        _preferences = persistor.getPreferences();

        for (Map.Entry<String, ?> entry : _preferences.getAll().entrySet()) {
            Cookie cookie = decode(String.valueOf(entry.getValue()));
            if (cookie != null) {
                _cookies.put(entry.getKey(), cookie);
            }
        }
    }

    @Override
    public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        SharedPreferences.Editor editor = _preferences.edit();
        long now = System.currentTimeMillis();

        for (Cookie cookie : cookies) {
            String key = cookie.name() + "|" + cookie.domain() + "|" + cookie.path();
            _cookies.remove(key);
            editor.remove(key);

            if (cookie.expiresAt() > now) {
                _cookies.put(key, cookie);
                if (cookie.persistent()) {
                    editor.putString(key, encode(cookie));
                }
            }
        }

        editor.apply();
    }

    @Override
    public synchronized List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> matching = new ArrayList<Cookie>();
        SharedPreferences.Editor editor = _preferences.edit();
        long now = System.currentTimeMillis();

        for (Iterator<Map.Entry<String, Cookie>> it = _cookies.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Cookie> entry = it.next();
            if (entry.getValue().expiresAt() <= now) {
                it.remove();
                editor.remove(entry.getKey());
            } else if (url != null && entry.getValue().matches(url)) {
                matching.add(entry.getValue());
            }
        }

        editor.apply();
        return matching;
    }

    /**
     * Cookies are stored here as JSON under a name|domain|path key, while the library writes a
     * serialized cookie under its own keys, so entries the library wrote fail to decode and the
     * constructor skips them.
     */
    private static String encode(Cookie cookie) {
        try {
            return new JSONObject()
                    .put("name", cookie.name())
                    .put("value", cookie.value())
                    .put("expiresAt", cookie.expiresAt())
                    .put("domain", cookie.domain())
                    .put("path", cookie.path())
                    .put("secure", cookie.secure())
                    .put("httpOnly", cookie.httpOnly())
                    .put("hostOnly", cookie.hostOnly())
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Null for a value that is not a cookie this jar wrote. */
    private static Cookie decode(String text) {
        try {
            JSONObject json = new JSONObject(text);
            Cookie.Builder builder = new Cookie.Builder()
                    .name(json.getString("name"))
                    .value(json.getString("value"))
                    .expiresAt(json.getLong("expiresAt"))
                    .path(json.getString("path"));
            if (json.getBoolean("hostOnly")) {
                builder.hostOnlyDomain(json.getString("domain"));
            } else {
                builder.domain(json.getString("domain"));
            }
            if (json.getBoolean("secure")) {
                builder.secure();
            }
            if (json.getBoolean("httpOnly")) {
                builder.httpOnly();
            }
            return builder.build();
        } catch (JSONException | IllegalArgumentException e) {
            return null;
        }
    }
}
