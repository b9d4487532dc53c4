/*
 * Wraps Android's CountDownTimer, which cannot pause, by keeping the milliseconds left from its
 * last tick and building a new one-second timer from them on resume. start always begins again
 * from the full length, and cancel zeroes the time so a later resume does nothing. Subclasses get
 * onTick and onFinish as the inner timer fires them.
 */
package com.pelridex.sdk.ad.widget;

import android.os.CountDownTimer;

/** A one-second countdown that can pause and go on from where it stopped. */
public abstract class AdCountDownTimer {
    private final long millisInFuture;
    private long millisLeft;
    private CountDownTimer timer;

    public AdCountDownTimer(long millisInFuture) {
        this.millisInFuture = millisInFuture;
        this.millisLeft = millisInFuture;
    }

    public abstract void onTick(long millisUntilFinished);

    public abstract void onFinish();

    public final void start() {
        pause();
        millisLeft = millisInFuture;
        run();
    }

    public final void pause() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public final void resume() {
        if (timer == null && millisLeft > 0) {
            run();
        }
    }

    public final void cancel() {
        pause();
        millisLeft = 0;
    }

    private void run() {
        timer = new CountDownTimer(millisLeft, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Saved only at ticks, so a pause between ticks resumes from the last tick: with
                // 10000 in all and a tick at 7000, pausing at 6500 resumes with 7000 left.
                millisLeft = millisUntilFinished;
                AdCountDownTimer.this.onTick(millisUntilFinished);
            }

            @Override
            public void onFinish() {
                millisLeft = 0;
                timer = null;
                AdCountDownTimer.this.onFinish();
            }
        }.start();
    }
}
