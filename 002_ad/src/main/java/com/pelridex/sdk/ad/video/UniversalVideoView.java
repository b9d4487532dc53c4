/*
 * Wraps VideoView to track a playback state that the base class keeps private. The state is
 * updated in the overridden setVideoPath, start, pause, stop and release, and in the wrapped
 * prepared, completion and error callbacks. It also keeps the MediaPlayer handed to onPrepared, so
 * a volume chosen before or after preparation can be applied.
 */
package com.pelridex.sdk.ad.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.VideoView;

/**
 * The players' VideoView. It keeps its own state for the screens: 0 idle, 1 preparing, 2 prepared,
 * 3 playing, 4 paused, 5 completed, -1 error; it sets the volume and logs errors with the ad.
 */
public class UniversalVideoView extends VideoView {
    private int currentState;
    /**
     * Set by start even before preparation ends, so onPrepared can go straight to playing (3)
     * instead of prepared (2).
     */
    private boolean startRequested;
    /**
     * Set only between onPrepared and a call to stop or release, which clear it.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Remembered so that a volume chosen before the player exists is applied once it is prepared.
     */
    private float leftVolume = 1;
    private float rightVolume = 1;
    private String adInfo;

    public UniversalVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getCurrentState() {
        return currentState;
    }

    public void setAdInfo(String adId, String requestId, String slotId) {
        adInfo = "ad " + adId + ", request " + requestId + ", slot " + slotId;
    }

    @Override
    public void setVideoPath(String path) {
        super.setVideoPath(path);
        // A new path starts preparation, so the state becomes 1.
        currentState = 1;
    }

    @Override
    public void setOnPreparedListener(final MediaPlayer.OnPreparedListener listener) {
        // State is tracked only through listeners set by these overrides. Each wrapper updates the
        // state first and then calls the caller's listener, so that listener already sees the new
        // state.
        super.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mediaPlayer = mp;
                // For example, start called during state 1 sets startRequested, so preparation
                // ends in state 3.
                currentState = startRequested ? 3 : 2;
                setPlayVolume(leftVolume, rightVolume);
                listener.onPrepared(mp);
            }
        });
    }

    @Override
    public void setOnCompletionListener(final MediaPlayer.OnCompletionListener listener) {
        super.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                currentState = 5;
                listener.onCompletion(mp);
            }
        });
    }

    @Override
    public void setOnErrorListener(final MediaPlayer.OnErrorListener listener) {
        super.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                currentState = -1;
                Log.e("UniversalVideoView", "play error " + what + " " + extra + " (" + adInfo + ")");
                // Returns the caller's result, which tells MediaPlayer whether the error was
                // handled.
                return listener.onError(mp, what, extra);
            }
        });
    }

    @Override
    public void start() {
        super.start();
        startRequested = true;
        // States below 2 stay as they are, because VideoView plays only once prepared;
        // startRequested records the request until then.
        if (currentState >= 2) {
            currentState = 3;
        }
    }

    @Override
    public void pause() {
        super.pause();
        // Pausing anything but a playing video leaves the state unchanged; for example, a pause
        // during preparation stays at 1.
        if (currentState == 3) {
            currentState = 4;
        }
    }

    /** Goes on from a pause. */
    @Override
    public void resume() {
        // Replaces VideoView.resume, which reopens the video, with start, so playback continues
        // from where it paused.
        start();
    }

    public void stop() {
        super.stopPlayback();
        currentState = 0;
        startRequested = false;
        mediaPlayer = null;
    }

    public void release() {
        // suspend frees the underlying MediaPlayer but keeps the view, and the state returns to
        // idle (0).
        super.suspend();
        currentState = 0;
        startRequested = false;
        mediaPlayer = null;
    }

    public void setPlayVolume(float left, float right) {
        leftVolume = left;
        rightVolume = right;
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(left, right);
        }
    }
}
