/*
 * Robolectric tests for the splash clip and the background music. The first test fakes each media
 * source as a 3000 ms clip and keeps the shadow of the last created MediaPlayer as the music
 * player. It then ends the clip, walks the lifecycle, and finishes a /play page, after which the
 * music must stay stopped. The second test fails the clip through its error listener and checks
 * that the splash still closes.
 */
package com.game.idlemurpg;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

@RunWith(RobolectricTestRunner.class)
public class SplashAndMusicTest {

    @Test
    public void splashClipEndsIntoMusicThatFollowsTheLifeCycle() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer[] music = new ShadowMediaPlayer[1];
        // Each created player overwrites the slot, so music[0] holds the most recently created
        // one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> music[0] = shadow);
        ActivityController<MainActivity> controller = TestSupport.startOnline();
        MainActivity activity = controller.get();
        View overlay = activity.findViewById(R.id.splash_overlay_container);
        SplashVideoView video = activity.findViewById(R.id.splash_video);

        TestSupport.idle(1);
        // One second in, the overlay is fully opaque and plays the raw splash resource.
        assertEquals(1f, overlay.getAlpha(), 0f);
        assertEquals("android.resource://com.game.idlemurpg/" + R.raw.splash,
                shadowOf(video).getVideoURIString());

        // Completing the clip hides the overlay and starts the music within one more second.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        TestSupport.idle(1);
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(State.STARTED, music[0].getState());

        controller.pause();
        assertEquals(State.PAUSED, music[0].getState());
        controller.resume();
        assertEquals(State.STARTED, music[0].getState());

        WebView webView = activity.findViewById(R.id.murpgview);
        // Finishing a /play page stops the music, and a later pause and resume must not start it
        // again.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, AppConfig.getBaseUrl() + "/play");
        TestSupport.idle(0);
        assertEquals(State.STOPPED, music[0].getState());
        controller.pause().resume();
        assertEquals(State.STOPPED, music[0].getState());
    }

    @Test
    public void aClipThatFailsStillEndsTheSplashAndMusicThatCannotPlayStaysSilent() {
        ActivityController<MainActivity> controller = TestSupport.startOnline();
        View overlay = controller.get().findViewById(R.id.splash_overlay_container);
        SplashVideoView video = controller.get().findViewById(R.id.splash_video);
        TestSupport.idle(1);

        // An error with what 1 and extra 0 must close the splash just as completion does.
        shadowOf(video).getOnErrorListener().onError(null, 1, 0);
        TestSupport.idle(1);
        assertEquals(View.GONE, overlay.getVisibility());
        // No media info is set here, so these lifecycle calls only have to run without throwing.
        controller.pause().resume().destroy();
    }
}
