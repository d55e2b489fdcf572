/*
 * Bridges OkHttp's cookie jar to the Android WebView CookieManager, so HTTP calls and web views
 * share one cookie store. Cookies from a response are handed to ScreenLockManager and written into
 * the WebView store; for a request, the store's cookie string for the URL is split, parsed back
 * into OkHttp cookies, and a lang cookie is appended.
 */
package torvito.common;

import android.webkit.CookieManager;

import torvito.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import moo.locker.ScreenLockManager;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

public class SyncCookieHandler implements CookieJar {
    private CookieManager cookieManager = CookieManager.getInstance();

    /**
     * Builds a lang cookie for the API host, valued from Utils.getLanguageCode, marked both
     * httpOnly and secure.
     */
    public static Cookie createLangCookie() {
        Cookie.Builder cookie = new Cookie.Builder()
                .domain("api.host.example")
                .path("/")
                .name("lang")
                .value(Utils.getLanguageCode());
        cookie.httpOnly();
        return cookie.secure().build();
    }

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        String urlString = url.toString();
        ScreenLockManager.setCookies(url, cookies);
        for (Cookie cookie : cookies) {
            cookieManager.setCookie(urlString, cookie.toString());
        }
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        String urlString = url.toString();
        String cookie = null;
        try {
            // If the WebView cookie store throws IllegalStateException, the request goes out with
            // no cookies.
            cookie = cookieManager.getCookie(urlString);
        } catch (IllegalStateException e) {
            // ignored; no cookies are returned
        }

        // The lang cookie is appended only when the store already holds cookies for this URL;
        // otherwise an empty list is returned.
        if (cookie != null && !cookie.isEmpty()) {
            String[] cookieParts = cookie.split(";");
            List<Cookie> cookies = new ArrayList<Cookie>(cookieParts.length);
            for (String cookiePart : cookieParts) {
                Cookie cook = Cookie.parse(url, cookiePart);
                if (cook != null && cook.value() != null && cook.name() != null)
                    cookies.add(cook);
            }
            cookies.add(SyncCookieHandler.createLangCookie());
            return cookies;
        } else {
            return Collections.emptyList();
        }
    }
}
