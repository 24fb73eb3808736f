package com.game.idlemurpg;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * The looping menu music. When the clip can't be prepared, MediaPlayer.create answers null and
 * every call does nothing.
 */
public class BackgroundMusicHelper {

    private final Context context;
    private MediaPlayer player;
    private boolean paused;

    public BackgroundMusicHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Creates the player on first use and plays. */
    public void start() {
        if (player == null) {
            player = MediaPlayer.create(context, R.raw.background_music);
            if (player == null) return;
            player.setLooping(true);
        }
        paused = false;
        player.start();
    }

    /** Pauses only what is playing. */
    public void pause() {
        if (player != null && player.isPlaying()) {
            player.pause();
            paused = true;
        }
    }

    /** Plays again only what pause() paused, so music that stop() ended stays off. */
    public void resume() {
        if (player != null && paused) {
            paused = false;
            player.start();
        }
    }

    public void stop() {
        if (player != null) player.stop();
        paused = false;
    }

    public void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
