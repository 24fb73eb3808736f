/*
 * Robolectric tests for the daily reminder alarm and the one-time in-app review request. Pausing
 * and resuming MainActivity must leave exactly one alarm a day ahead, and firing that alarm's
 * broadcast must post a reminder that opens MainActivity. Review timing is driven by advancing the
 * main looper's clock and then pausing and resuming, so the activity's check runs on resume.
 * Requests are counted from log lines because in this environment each one fails.
 */
package com.game.idlemurpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReminderAndReviewTest {

    @Test
    public void resumingKeepsOneAlarmADayAheadWhoseBroadcastPostsTheReminder() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> controller = TestSupport.startOnline();
        // The pause and resume are needed so the resume sets the alarm; finding a single alarm
        // afterwards shows no second one was added.
        controller.pause().resume();

        List<ShadowAlarmManager.ScheduledAlarm> alarms =
                shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
        assertEquals(1, alarms.size());
        // The trigger time may differ from now plus one day by up to 60 000 ms, one minute.
        assertEquals(System.currentTimeMillis() + Duration.ofDays(1).toMillis(),
                alarms.get(0).getTriggerAtMs(), 60_000);

        // Firing the alarm only queues the broadcast; idling the main looper lets the receiver run
        // and post the reminder.
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(alarms.get(0));
        shadowOf(Looper.getMainLooper()).idle();
        Notification reminder = shadowOf(app.getSystemService(NotificationManager.class))
                .getAllNotifications().get(0);
        assertEquals(app.getString(R.string.miss_you_title),
                reminder.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MainActivity.class.getName(),
                shadowOf(reminder.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void reviewIsAskedOnceAfterThirtyMinutesOfPlay() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences(AppReviewHelper.PREFS, Context.MODE_PRIVATE);
        ActivityController<MainActivity> controller = TestSupport.startOnline();

        // 29 minutes is below the thirty-minute threshold, so no request and no flag yet.
        playFor(controller, Duration.ofMinutes(29));
        assertFalse(prefs.getBoolean(AppReviewHelper.KEY_REQUESTED, false));
        assertEquals(0, reviewRequests());

        // 29 + 2 = 31 minutes crosses the threshold: the flag is stored and one request is made.
        playFor(controller, Duration.ofMinutes(2));
        assertTrue(prefs.getBoolean(AppReviewHelper.KEY_REQUESTED, false));
        assertEquals(1, reviewRequests());

        // Forty more minutes add no request, because the stored flag stops any further request.
        playFor(controller, Duration.ofMinutes(40));
        assertEquals(1, reviewRequests());
    }

    /** Plays, then leaves and comes back, and waits for the review check after the resume. */
    private static void playFor(ActivityController<MainActivity> controller, Duration time) {
        // idleFor moves the looper's clock forward, and that elapsed time counts as play time.
        shadowOf(Looper.getMainLooper()).idleFor(time);
        controller.pause().resume();
        TestSupport.idle(2);
    }

    /** Robolectric has no Play Store, so each request fails and the failure is logged. */
    private static long reviewRequests() {
        return ShadowLog.getLogsForTag("muRPG").stream()
                .filter(log -> log.msg.equals("Review flow request failed")).count();
    }
}
