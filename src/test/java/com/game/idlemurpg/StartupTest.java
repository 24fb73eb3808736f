/*
 * Robolectric tests of MainActivity's startup and of the generated view bindings. The first test
 * checks that the WebView has JavaScript enabled, a client, and the AndroidInterface bridge, that
 * it loads the main URL with a versionName query, and that the splash is shown. The second test
 * inflates each binding on its own.
 */
package com.game.idlemurpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import com.game.idlemurpg.databinding.ActivityMainBinding;
import com.game.idlemurpg.databinding.DialogGameMenuBinding;
import com.game.idlemurpg.databinding.OverlayIdleModeBinding;
import com.game.idlemurpg.databinding.SplashOverlayBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Test
    public void startSetsUpTheWebViewLoadsTheMainUrlAndShowsTheSplash() {
        MainActivity activity = TestSupport.startOnline().get();
        WebView webView = activity.findViewById(R.id.murpgview);

        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertNotNull(shadowOf(webView).getWebViewClient());
        assertNotNull(shadowOf(webView).getJavascriptInterface("AndroidInterface"));
        // The main URL is loaded with a versionName query appended.
        assertTrue(shadowOf(webView).getLastLoadedUrl()
                .startsWith(UrlNavigationHandler.getMainUrl() + "?versionName="));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splash_overlay_container).getVisibility());
    }

    @Test
    public void eachBindingBindsItsOwnLayout() {
        // start() rather than startOnline(): inflating bindings does not depend on the network
        // state.
        MainActivity activity = TestSupport.start().get();
        LayoutInflater inflater = LayoutInflater.from(activity);

        ActivityMainBinding main = ActivityMainBinding.inflate(inflater);
        assertNotNull(main.murpgview);
        // The included splash layout's binding root is its splashOverlay view.
        assertSame(main.splashOverlayContainer.getRoot(), main.splashOverlayContainer.splashOverlay);
        assertNotNull(SplashOverlayBinding.inflate(inflater).splashVideo);
        DialogGameMenuBinding menu = DialogGameMenuBinding.inflate(inflater);
        // The quit button text must come from the btn_quit string.
        assertEquals(activity.getString(R.string.btn_quit), menu.btnQuit.getText().toString());
        assertNotNull(menu.dialogMenuTitle);
        assertNotNull(OverlayIdleModeBinding.inflate(inflater).idleSpinner);
    }
}
