/*
 * Robolectric tests that drive MainActivity through pause, resume, new intents and back presses,
 * then check the keep-alive service, the control panel overlay and the game menu dialog. Each test
 * starts the activity online through TestSupport and fakes system state with shadows: the running
 * process list, WebView history and the latest dialog. TestSupport.idle advances the main looper
 * so that delayed work, such as the heartbeat, can run. Whether the heartbeat ran is read from the
 * WebView's last evaluated JavaScript.
 */
package com.game.idlemurpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class KeepAliveTest {

    /**
     * The exact script each heartbeat is expected to evaluate; if the app's script changes, this
     * string must change with it or every heartbeat check fails.
     */
    private static final String HEARTBEAT = "window.onAppHeartbeat && window.onAppHeartbeat();";

    @Test
    public void pausingRunsTheServiceInTheForegroundUntilResume() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> controller = TestSupport.startOnline();
        // Drops the services recorded during startup, so getNextStartedService below returns the
        // one started by the pause.
        shadowOf(app).clearStartedServices();

        controller.pause();
        // Right after onPause the app is still in the foreground; the heartbeat goes on once it
        // has left.
        TestSupport.idle(0);
        // Reporting this process at foreground-service importance, not foreground, makes the app
        // look as if it has left the screen.
        RunningAppProcessInfo away = new RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        away.importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(away));
        // Two seconds of looper time let any heartbeat that was waiting for the app to leave the
        // foreground run.
        TestSupport.idle(2);
        WebView webView = controller.get().findViewById(R.id.murpgview);
        assertEquals(HEARTBEAT, shadowOf(webView).getLastEvaluatedJavascript());
        // The pause must have started KeepAliveService with START_FOREGROUND; that same intent is
        // fed to a real service instance so its onStartCommand runs with flags 0 and start id 1.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("START_FOREGROUND", start.getAction());
        ServiceController<KeepAliveService> service =
                Robolectric.buildService(KeepAliveService.class, start).create().startCommand(0, 1);
        // The foreground notification must use the app's channel; action 0 must reopen the app
        // with openControlPanel and action 1 with closeApp, read from the intents saved in their
        // PendingIntents.
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(MainActivity.CHANNEL_ID, notification.getChannelId());
        assertTrue(shadowOf(notification.actions[0].actionIntent).getSavedIntent()
                .getBooleanExtra("openControlPanel", false));
        assertTrue(shadowOf(notification.actions[1].actionIntent).getSavedIntent()
                .getBooleanExtra("closeApp", false));

        controller.resume();
        // The resume starts the service again; delivering that intent with start id 2 must take
        // the service out of the foreground and make it stop itself.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void controlPanelOpensFromTheNotificationAndClosesByButtonOrBack() {
        ActivityController<MainActivity> controller = TestSupport.startOnline();
        MainActivity activity = controller.get();
        Intent openPanel = new Intent(activity, MainActivity.class).putExtra("openControlPanel", true);

        controller.newIntent(openPanel);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The panel is taken as the last child of the content root, the view on top; its child 0
        // is the panel WebView and child 1 the close button.
        ViewGroup panel = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        WebView panelView = (WebView) panel.getChildAt(0);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(AppConfig.getBaseUrl() + "/user", shadowOf(panelView).getLastLoadedUrl());

        // Closing hides the panel and leaves its WebView on about:blank, so the /user page no
        // longer stays loaded.
        panel.getChildAt(1).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals("about:blank", shadowOf(panelView).getLastLoadedUrl());

        controller.newIntent(openPanel);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // A back press while the panel is open must hide the panel.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void backOpensTheGameMenuOnPlayPagesAndAtTheRootAndGoesBackElsewhere() {
        MainActivity activity = TestSupport.startOnline().get();
        WebView webView = activity.findViewById(R.id.murpgview);
        // With only the startup page in the history, back opens the game menu.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertNotNull(gameMenu());

        // Clearing the recorded dialogs makes the null check below mean that this back press
        // showed no new dialog.
        ShadowDialog.reset();
        shadowOf(webView).pushEntryToHistory(UrlNavigationHandler.getMainUrl());
        // The top entry is a /user page, not a play page, so back must call goBack once and show
        // no menu.
        shadowOf(webView).pushEntryToHistory(AppConfig.getBaseUrl() + "/user/profile");
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertNull(ShadowDialog.getLatestDialog());

        // With a /play page on top, back must not go back (the count stays 1) and must show the
        // menu instead.
        shadowOf(webView).pushEntryToHistory(AppConfig.getBaseUrl() + "/play/arena");
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertNotNull(gameMenu());
    }

    @Test
    public void gameMenuPowerSaveMinimizeAndQuit() {
        ActivityController<MainActivity> controller = TestSupport.startOnline();
        MainActivity activity = controller.get();
        WebView webView = activity.findViewById(R.id.murpgview);

        activity.getOnBackPressedDispatcher().onBackPressed();
        // Power save evaluates the heartbeat at once; the test then evaluates "tick" itself, so
        // finding the heartbeat again after two seconds shows it repeats.
        gameMenu().findViewById(R.id.btn_power_save).performClick();
        TestSupport.idle(0);
        assertEquals(HEARTBEAT, shadowOf(webView).getLastEvaluatedJavascript());
        webView.evaluateJavascript("tick", null);
        TestSupport.idle(2);
        assertEquals(HEARTBEAT, shadowOf(webView).getLastEvaluatedJavascript());

        View idleOverlay = (View) activity.findViewById(R.id.idle_tap_hint).getParent();
        TextView hint = activity.findViewById(R.id.idle_tap_hint);
        assertEquals(activity.getString(R.string.idle_mode_tap_hint), hint.getText().toString());
        // Each tap on the idle overlay counts down; after one tap the hint reads 2 remaining, so
        // the third tap ends idle mode.
        idleOverlay.performClick();
        assertEquals(activity.getString(R.string.idle_mode_tap_remaining, 2), hint.getText().toString());
        idleOverlay.performClick();
        idleOverlay.performClick();
        // "tick" is still the last script four seconds after idle mode ends, which shows the
        // heartbeat stopped with it.
        webView.evaluateJavascript("tick", null);
        TestSupport.idle(4);
        assertEquals(View.GONE, idleOverlay.getVisibility());
        assertEquals("tick", shadowOf(webView).getLastEvaluatedJavascript());

        activity.getOnBackPressedDispatcher().onBackPressed();
        gameMenu().findViewById(R.id.btn_minimize).performClick();
        assertTrue(shadowOf(activity).isTaskMovedToBack());

        activity.getOnBackPressedDispatcher().onBackPressed();
        // Quit must stop KeepAliveService and finish the activity; the pause after it must then
        // start no service.
        gameMenu().findViewById(R.id.btn_quit).performClick();
        assertEquals(KeepAliveService.class.getName(),
                shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        shadowOf(activity).clearStartedServices();
        controller.pause();
        assertNull(shadowOf(activity).getNextStartedService());
    }

    /**
     * Returns the latest dialog, failing the test when that dialog lacks the menu title view; with
     * no dialog at all the findViewById call throws.
     */
    private static Dialog gameMenu() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog.findViewById(R.id.dialog_menu_title));
        return dialog;
    }
}
