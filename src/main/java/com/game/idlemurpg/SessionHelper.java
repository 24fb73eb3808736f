package com.game.idlemurpg;

import android.net.Uri;
import android.webkit.CookieManager;

/**
 * Carries the page's session to links that leave the app.
 */
public final class SessionHelper {

    private SessionHelper() {
    }

    /**
     * Adds the openId cookie of the base URL as the openId query parameter to a URL on the game's
     * own hosts. Other URLs, or a missing cookie, leave unchanged.
     */
    public static String buildExternalUrlWithSession(String url) {
        if (!AppConfig.isGameHost(url)) return url;
        String cookies = CookieManager.getInstance().getCookie(AppConfig.getBaseUrl());
        if (cookies == null) return url;
        for (String cookie : cookies.split(";")) {
            String[] pair = cookie.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals("openId") && !pair[1].isEmpty()) {
                return Uri.parse(url).buildUpon()
                        .appendQueryParameter("openId", pair[1]).build().toString();
            }
        }
        return url;
    }
}
