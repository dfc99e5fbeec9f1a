package com.sylanor.audiosourceapi.sample;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * The album cover: one solid square that turns while music plays.
 */
public class AlbumCoverView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ObjectAnimator turning = ObjectAnimator.ofFloat(this, "rotation", 0f, 360f);

    public AlbumCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFF6D28D9);
        turning.setDuration(20000);
        turning.setRepeatCount(ValueAnimator.INFINITE);
        turning.setInterpolator(new LinearInterpolator());
    }

    /** Turns on from where pause() stopped. */
    public void start() {
        if (turning.isStarted()) {
            turning.resume();
        } else {
            turning.start();
        }
    }

    /** Stops turning where it is. */
    public void pause() {
        turning.pause();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Inset so that the corners stay inside the view while it turns.
        float inset = Math.min(getWidth(), getHeight()) * 0.15f;
        canvas.drawRect(inset, inset, getWidth() - inset, getHeight() - inset, paint);
    }
}
