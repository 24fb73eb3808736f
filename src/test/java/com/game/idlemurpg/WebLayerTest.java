/*
 * Robolectric tests of the WebView layer. They cover the first load with version query and
 * headers, and the no-connection dialog with its retry. They also cover which links stay in the
 * WebView and which open outside with the session cookie appended. The rest cover the page alert
 * dialog, the Play Games sign-in and sign-out bridge calls, and the static URL helpers. Cookies
 * live in the process-wide CookieManager and are cleared after each test.
 */
package com.game.idlemurpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebResourceError;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.Storage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WebLayerTest {

    /**
     * Expected URLs are built from AppConfig, so the assertions follow whatever base URL it
     * returns.
     */
    private static final String BASE = AppConfig.getBaseUrl();

    @After
    public void clearCookies() {
        // The CookieManager is a singleton, so an openId cookie left here would change the URLs
        // expected by later tests. The null callback means the removal result is not awaited.
        CookieManager.getInstance().removeAllCookies(null);
    }

    @Test
    public void startOnlineLoadsTheMainUrlWithTheAppVersion() {
        WebView webView = TestSupport.startOnline().get().findViewById(R.id.murpgview);

        // Version name 1.0 and code 1 must appear both in the query string and in the two
        // X-App-Version headers.
        assertEquals(BASE + "/?versionName=1.0&versionCode=1", shadowOf(webView).getLastLoadedUrl());
        Map<String, String> headers = shadowOf(webView).getLastAdditionalHttpHeaders();
        assertEquals("1.0", headers.get("X-App-Version-Name"));
        assertEquals("1", headers.get("X-App-Version-Code"));
    }

    @Test
    public void startOfflineAsksForRetryAndLoadsOnceOnline() {
        TestSupport.setOnline(false);
        MainActivity activity = TestSupport.start().get();
        WebView webView = activity.findViewById(R.id.murpgview);
        // A null last URL shows that nothing was loaded while offline.
        assertNull(shadowOf(webView).getLastLoadedUrl());

        // Retrying while still offline must bring back the dialog without loading anything.
        // noConnectionDialog fails if the latest dialog has a different title.
        clickPositive(noConnectionDialog(activity));
        assertNull(shadowOf(webView).getLastLoadedUrl());
        TestSupport.setOnline(true);
        clickPositive(noConnectionDialog(activity));
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith(BASE + "/?"));

        // A host lookup failure for a main-frame request must bring back the no-connection dialog.
        // The idle lets that dialog be shown first.
        shadowOf(webView).getWebViewClient().onReceivedError(webView,
                TestSupport.request(BASE + "/play", true), error(WebViewClient.ERROR_HOST_LOOKUP));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(noConnectionDialog(activity));
    }

    @Test
    public void gamePagesStayAndOtherLinksOpenOutsideWithTheSession() {
        // The cookie is set before startup so that it exists when the shop link is opened.
        CookieManager.getInstance().setCookie(BASE, "openId=abc123");
        MainActivity activity = TestSupport.startOnline().get();
        WebView webView = activity.findViewById(R.id.murpgview);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // Returning false lets the WebView load a /play page itself. Returning true means the app
        // took the link and started an ACTION_VIEW intent.
        assertFalse(client.shouldOverrideUrlLoading(webView, TestSupport.request(BASE + "/play/1", true)));
        assertTrue(client.shouldOverrideUrlLoading(webView, TestSupport.request(BASE + "/shop", true)));
        Intent shop = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        // The game host's openId cookie is appended as a query parameter. For example, /shop
        // becomes /shop?openId=abc123.
        assertEquals(BASE + "/shop?openId=abc123", shop.getDataString());

        // A link on another host is opened exactly as given, with no session appended.
        androidInterface(webView).openExternalLink("https://elsewhere.example.org/page");
        assertEquals("https://elsewhere.example.org/page",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // With nothing to handle the discord scheme, no activity starts and a dialog titled
        // "Discord Not Found" appears instead.
        androidInterface(webView).openExternalLink("discord://invite/abc");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Discord Not Found", dialogTitle(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void pageAlertShowsGameMessageAndOkConfirmsIt() {
        WebView webView = TestSupport.startOnline().get().findViewById(R.id.murpgview);
        boolean[] confirmed = {false};
        // The receiver records the value JsResult reports, which is true once the alert has been
        // confirmed.
        JsResult result = new JsResult(r -> confirmed[0] = r.getResult());

        // onJsAlert returning true means the app shows its own dialog instead of the WebView
        // default.
        assertTrue(shadowOf(webView).getWebChromeClient().onJsAlert(webView, BASE, "Level up", result));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Game Message", dialogTitle(dialog));
        clickPositive(dialog);
        assertTrue(confirmed[0]);
    }

    @Test
    public void playGamesSignInReachesThePageAndSignOutReachesTheClient() {
        MainActivity activity = TestSupport.startOnline().get();
        WebView webView = activity.findViewById(R.id.murpgview);

        // The argument "x" comes back as the last parameter of the onGPGSuccess call checked
        // below.
        androidInterface(webView).googlePlayGamesAction("x");
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Only the prefix of the sign-in action is checked, not the exact action.
        assertTrue(signIn.getAction().startsWith("com.google.android.gms.auth."));

        GoogleSignInAccount account = GoogleSignInAccount.fromAccount(new Account("hero@example.com", "com.google"));
        // The sign-in result is delivered with the account stored in the extra
        // "googleSignInAccount".
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK,
                new Intent().putExtra("googleSignInAccount", account));
        shadowOf(Looper.getMainLooper()).idle();
        // The account is built from a bare Account and carries only an email. The two fields it
        // lacks therefore arrive as empty strings around the email.
        assertEquals("javascript:onGPGSuccess('','hero@example.com','','x')",
                shadowOf(webView).getLastEvaluatedJavascript());

        // Saving the account as the default sign-in gives sign-out something to clear. The check
        // below expects no signed-in account afterwards.
        Storage.getInstance(activity).saveDefaultGoogleSignInAccount(account,
                GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
        androidInterface(webView).signOut();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(GoogleSignIn.getLastSignedInAccount(activity));
    }

    @Test
    public void shouldKeepInWebViewKeepsOnlyTheGamePagesOfTheGameHosts() {
        String play = "https://" + AppConfig.getPlayDomain();
        // The kept list covers the bare base URL with and without a trailing slash, paths under
        // /play, /googleapp with a query, /user, and /play on the play domain.
        for (String kept : new String[] {"about:blank", BASE, BASE + "/", BASE + "/play/arena",
                BASE + "/googleapp?x=1", BASE + "/user", play + "/play"}) {
            // The URL is passed as the assertion message, so a failure names the URL that was
            // misjudged.
            assertTrue(kept, UrlNavigationHandler.shouldKeepInWebView(kept));
        }
        // The rejected list shows that /play counts only at the start of the path, that other
        // hosts and schemes are rejected, and that null is rejected. String.valueOf lets the null
        // case serve as a message.
        for (String left : new String[] {null, BASE + "/shop", BASE + "/news/play",
                "https://elsewhere.example.org/", "https://elsewhere.example.org/play",
                "discord://invite/abc", "ftp://" + Uri.parse(BASE).getHost() + "/play"}) {
            assertFalse(String.valueOf(left), UrlNavigationHandler.shouldKeepInWebView(left));
        }
    }

    @Test
    public void sessionIsAddedOnlyToGameHostsAndOnlyWhenThereIsOne() {
        String play = "https://" + AppConfig.getPlayDomain() + "/shop?item=2";
        // With no cookie set, even a game-host URL comes back unchanged.
        assertEquals(play, SessionHelper.buildExternalUrlWithSession(play));

        CookieManager.getInstance().setCookie(BASE, "lang=en");
        CookieManager.getInstance().setCookie(BASE, "openId=abc123");
        // Only the openId cookie is appended, and the lang cookie is ignored. Because the URL
        // already has a query, "&" joins the parameter, giving ?item=2&openId=abc123.
        assertEquals(play + "&openId=abc123", SessionHelper.buildExternalUrlWithSession(play));
        // A host outside the game keeps its URL unchanged even though a session cookie exists.
        assertEquals("https://elsewhere.example.org/x",
                SessionHelper.buildExternalUrlWithSession("https://elsewhere.example.org/x"));
    }

    private static WebAppInterface androidInterface(WebView webView) {
        // The registered bridge object is cast to WebAppInterface so the tests can call its
        // methods directly.
        return (WebAppInterface) shadowOf(webView).getJavascriptInterface("AndroidInterface");
    }

    private static Dialog noConnectionDialog(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Asserting the title makes every caller fail unless the latest dialog is the
        // no-connection one.
        assertEquals(activity.getString(R.string.no_connection_title), dialogTitle(dialog));
        return dialog;
    }

    private static String dialogTitle(Dialog dialog) {
        // alertTitle is the id of the title view inside the AlertDialog layout.
        return ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString();
    }

    private static void clickPositive(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The idle runs the work that the click posts to the main looper, such as a retry or a
        // confirm.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static WebResourceError error(int code) {
        // This minimal error carries only the given code and a fixed description.
        return new WebResourceError() {
            @Override public int getErrorCode() { return code; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
    }
}
