package com.game.idlemurpg;

import android.net.Uri;

/**
 * Where the game is served. The values are placeholders; the system properties
 * idlemurpg.baseUrl and idlemurpg.playDomain point them at another server, such as one on this
 * machine for runs and tests.
 */
public final class AppConfig {

    private AppConfig() {
    }

    /** The game server: scheme and host, no trailing slash. */
    public static String getBaseUrl() {
        return System.getProperty("idlemurpg.baseUrl", "https://game.example.com");
    }

    /** The host of the game's own requests. */
    public static String getPlayDomain() {
        return System.getProperty("idlemurpg.playDomain", "play.example.com");
    }

    /** True for the base URL's host and the play domain: the hosts that belong to the game. */
    static boolean isGameHost(String url) {
        String host = url == null ? null : Uri.parse(url).getHost();
        return host != null && (host.equalsIgnoreCase(Uri.parse(getBaseUrl()).getHost())
                || host.equalsIgnoreCase(getPlayDomain()));
    }
}
