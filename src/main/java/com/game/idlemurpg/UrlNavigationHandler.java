package com.game.idlemurpg;

import android.net.Uri;

/**
 * Decides which URLs the WebView loads itself. Everything else is opened outside the app.
 */
public final class UrlNavigationHandler {

    private UrlNavigationHandler() {
    }

    public static String getMainUrl() {
        return AppConfig.getBaseUrl() + "/";
    }

    /**
     * True for about:blank and for http(s) URLs on the game's hosts whose path is the root or
     * starts with /play, /googleapp or /user. The injected click script applies the same rule.
     */
    public static boolean shouldKeepInWebView(String url) {
        if (url == null) return false;
        if (url.equals("about:blank")) return true;
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) return false;
        if (!AppConfig.isGameHost(url)) return false;
        String path = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
        return path.equals("/") || path.startsWith("/play") || path.startsWith("/googleapp")
                || path.startsWith("/user");
    }
}
