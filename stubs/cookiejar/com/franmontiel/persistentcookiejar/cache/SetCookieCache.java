// Stand-in for the cookie-jar library, which is not served here: a small replacement compiled with the app.
package com.franmontiel.persistentcookiejar.cache;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Cookie;

/**
 * The jar's cookies in memory, keyed by name, domain and path. PersistentCookieJar does the work.
 */
public class SetCookieCache {
    private final Map<String, Cookie> _cookies = new LinkedHashMap<String, Cookie>();

    public Map<String, Cookie> getCookies() {
        return _cookies;
    }
}
