/*
 * A TextView that, while its state is 1, paints a translucent bar over its left part in proportion
 * to progress, then draws its text on top. The fill colour follows setTextCoverColor, and
 * setProgressText sets the label and the bar together.
 */
package com.pelridex.sdk.ad.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/** An action button that, while downloading (state 1), fills with the download's progress. */
public class DownloadProgressButton extends TextView {
    private final Paint progressPaint = new Paint();
    private int state;
    private int progress;

    public DownloadProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCurrentText(CharSequence text) {
        setText(text);
    }

    /** The text's colour; the progress fill is a light shade of it. */
    public void setTextCoverColor(int color) {
        setTextColor(color);
        progressPaint.setColor(color);
        // Must come after setColor, which replaces the alpha with the colour's own; 0x40 of 255 is
        // about a quarter opacity.
        progressPaint.setAlpha(0x40);
    }

    /** 0 idle, 1 downloading. */
    public void setState(int state) {
        this.state = state;
        invalidate();
    }

    public void setProgress(int percent) {
        this.progress = percent;
        invalidate();
    }

    public void setProgressText(String text, int percent) {
        setText(text + " " + percent + "%");
        setProgress(percent);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (state == 1) {
            // For example, a view 300 px wide at 25 percent fills 75 px.
            canvas.drawRect(0, 0, getWidth() * progress / 100f, getHeight(), progressPaint);
        }
        super.onDraw(canvas);
    }
}
