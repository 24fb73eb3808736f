package com.game.idlemurpg;

import android.app.Activity;
import android.webkit.JavascriptInterface;

/**
 * The page's "AndroidInterface": hands each call on to the app. JavaScript calls arrive off the UI
 * thread.
 */
public class WebAppInterface {

    /** What the page can ask of the app. */
    public interface WebAppBridge {
        void onOpenExternalLink(String url);

        void onGooglePlayGamesAction(String actionType);

        void onSignOut();
    }

    private final Activity activity;
    private final WebAppBridge bridge;

    public WebAppInterface(Activity activity, WebAppBridge bridge) {
        this.activity = activity;
        this.bridge = bridge;
    }

    /** Called by the injected click script. The bridge may load the URL, so it runs on the UI thread. */
    @JavascriptInterface
    public void openExternalLink(String url) {
        activity.runOnUiThread(() -> bridge.onOpenExternalLink(url));
    }

    @JavascriptInterface
    public void googlePlayGamesAction(String actionType) {
        bridge.onGooglePlayGamesAction(actionType);
    }

    @JavascriptInterface
    public void signOut() {
        bridge.onSignOut();
    }
}
