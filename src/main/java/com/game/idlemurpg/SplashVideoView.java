package com.game.idlemurpg;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * The splash clip. The completion action runs when the clip ends and also when it fails to play,
 * so the splash never stays up for good.
 */
public class SplashVideoView extends VideoView {

    private Runnable onDone;

    public SplashVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnCompletionListener(player -> finish());
        setOnErrorListener((player, what, extra) -> {
            finish();
            return true;
        });
    }

    public void setOnCompletionListener(Runnable action) {
        onDone = action;
    }

    /** Sets the clip and starts it. */
    public void setVideoUri(Uri uri) {
        setVideoURI(uri);
        start();
    }

    public void release() {
        stopPlayback();
    }

    private void finish() {
        if (onDone != null) onDone.run();
    }
}
