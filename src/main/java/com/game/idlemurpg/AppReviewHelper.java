package com.game.idlemurpg;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

/**
 * Asks once for an in-app review after 30 minutes of play, counted across starts.
 */
public class AppReviewHelper {

    static final String PREFS = "app_review";
    static final String KEY_PLAY_MILLIS = "play_millis";
    static final String KEY_REQUESTED = "review_requested";
    private static final long REVIEW_AFTER_MILLIS = 30 * 60 * 1000L;

    private final SharedPreferences prefs;
    private long resumedAt = -1;

    public AppReviewHelper(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void onSessionResume() {
        resumedAt = SystemClock.elapsedRealtime();
    }

    /** Adds the time since the last resume to the total play time. */
    public void onSessionPause() {
        if (resumedAt < 0) return;
        long played = SystemClock.elapsedRealtime() - resumedAt;
        resumedAt = -1;
        prefs.edit().putLong(KEY_PLAY_MILLIS, prefs.getLong(KEY_PLAY_MILLIS, 0) + played).apply();
    }

    /** Records that it asked before asking, so a failed request is not retried. */
    public void maybeRequestReview(Activity activity) {
        if (prefs.getBoolean(KEY_REQUESTED, false)
                || prefs.getLong(KEY_PLAY_MILLIS, 0) < REVIEW_AFTER_MILLIS) {
            return;
        }
        prefs.edit().putBoolean(KEY_REQUESTED, true).apply();
        ReviewManager manager = ReviewManagerFactory.create(activity);
        manager.requestReviewFlow().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                manager.launchReviewFlow(activity, task.getResult());
            } else {
                Log.w("muRPG", "Review flow request failed", task.getException());
            }
        });
    }
}
