package com.game.idlemurpg;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/**
 * The "we miss you" reminder: one alarm a day ahead, moved on every resume, whose broadcast posts
 * a notification that opens the game.
 */
public class MissYouReceiver extends BroadcastReceiver {

    private static final String CHANNEL_ID = "muRPG_MissYou_Channel";
    private static final int NOTIFICATION_ID = 2;
    private static final long DELAY_MILLIS = 24 * 60 * 60 * 1000L;

    /** The PendingIntent is the same each time, so the one alarm is moved, not added again. */
    public static void scheduleAlarm(Context context) {
        PendingIntent alarm = PendingIntent.getBroadcast(context, 0,
                new Intent(context, MissYouReceiver.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        context.getSystemService(AlarmManager.class).set(
                AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + DELAY_MILLIS, alarm);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.miss_you_channel),
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        PendingIntent open = PendingIntent.getActivity(context, 0,
                new Intent(context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.miss_you_title))
                .setContentText(context.getString(R.string.miss_you_text))
                .setAutoCancel(true)
                .setContentIntent(open)
                .build());
    }
}
