/*
 * Writes each stored session cookie onto the server URL in the WebView cookie store, then flushes
 * the store to persistent storage.
 */
package common.web;

import android.content.SharedPreferences;
import android.webkit.CookieManager;

import app.data.ServerClient;

/**
 * Hands the session cookies ServerClient keeps in the "RenreTia" preferences to the WebViews, so
 * their pages open signed in.
 */
public class CookieUtils {
    public static void applyCookies(SharedPreferences prefs, CookieManager cookieManager) {
        String url = prefs.getString("server_url", "");
        // An unset server_url falls back to ServerClient.HOST.
        if (url.isEmpty()) url = ServerClient.HOST;
        for (String name : ServerClient.SESSION_COOKIES) {
            String value = prefs.getString(name + "_value", null);
            // Names without a stored "<name>_value" entry are skipped; for example, name sid with
            // value abc is set as "sid=abc; path=/".
            if (value != null) cookieManager.setCookie(url, name + "=" + value + "; path=/");
        }
        cookieManager.flush();
    }

    public static void loadCookies(SharedPreferences prefs, CookieManager cookieManager) {
        applyCookies(prefs, cookieManager);
    }
}
