/*
 * Draws three layers each frame: a filled inner circle, a dashed ring turned by the spin angle,
 * and on top a solid arc whose sweep follows value on a 0 to 100 scale. One ValueAnimator moves
 * value toward a target. A second ValueAnimator runs only while status is PROGRESS and loops
 * rotation from 0 to 360 degrees every 2 seconds. The alpha fades go through ObjectAnimator, which
 * finds setArcAlpha and setCircleAlpha by name. Every change to a drawn field calls invalidate so
 * that onDraw repaints with it.
 */
package com.veltazo.libprogress;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * A dashed ring with the arc of a value (0..100) over it and a filled internal circle. While in
 * PROGRESS the dashes turn.
 */
public class DashedCircularProgress extends View {
    public enum DashStatus { PROGRESS, IDLE }

    private final Paint dashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private DashStatus status = DashStatus.IDLE;
    private float value = 0f;
    private float rotation = 0f;
    private float arcAlpha = 1f;
    private float circleAlpha = 1f;
    private int duration = 1000;
    private ValueAnimator valueAnimator;
    private ValueAnimator spinAnimator;

    public DashedCircularProgress(Context context) {
        this(context, null);
    }

    /**
     * Sizes are in dp scaled by screen density; at density 2 the dash ring is 8 px wide with 12 px
     * dashes and gaps, and the arc is 12 px wide.
     */
    public DashedCircularProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setStrokeWidth(4 * density);
        dashPaint.setColor(Color.parseColor("#90CAF9"));
        dashPaint.setPathEffect(new DashPathEffect(new float[]{6 * density, 6 * density}, 0));
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(6 * density);
        arcPaint.setColor(Color.parseColor("#43A047"));
        circlePaint.setColor(Color.parseColor("#1565C0"));
    }

    /**
     * Always stops the current spin first, so repeated PROGRESS calls never stack two spin
     * animators; switching to IDLE leaves rotation at its last angle.
     */
    public void setStatusWithInvalidate(DashStatus status) {
        this.status = status;
        if (spinAnimator != null) spinAnimator.cancel();
        if (status == DashStatus.PROGRESS) {
            spinAnimator = ValueAnimator.ofFloat(0f, 360f).setDuration(2000);
            spinAnimator.setRepeatCount(ValueAnimator.INFINITE);
            spinAnimator.setInterpolator(new LinearInterpolator());
            spinAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    rotation = (Float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            spinAnimator.start();
        }
        invalidate();
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setLast(float value) {
        this.value = value;
        invalidate();
    }

    /**
     * Starts from the current value, even in the middle of an animation, so a new target carries
     * on smoothly from wherever the arc is.
     */
    public void setValue(int target) {
        animateValue(value, target, duration, null);
    }

    /**
     * Cancels both animators, which also stops the dash spin, then runs the arc from 0 to 100 over
     * millis. Cancelling a ValueAnimator calls onAnimationEnd on its listeners, so a listener from
     * an earlier call fires here unless removeAllListener ran first.
     */
    public void forceRestartAnimaInMillisSecond(int millis, Animator.AnimatorListener listener) {
        cancelAnimation();
        animateValue(0f, 100f, millis, listener);
    }

    public void removeAllListener() {
        if (valueAnimator != null) valueAnimator.removeAllListeners();
    }

    public void cancelAnimation() {
        if (valueAnimator != null) valueAnimator.cancel();
        if (spinAnimator != null) spinAnimator.cancel();
    }

    /**
     * Both fades last 400 ms and start together; the listener is attached to the circle fade only.
     */
    public void fadeOutProgressAndFadeInInternalCircle(Animator.AnimatorListener listener) {
        fade("arcAlpha", arcAlpha, 0f, null);
        fade("circleAlpha", circleAlpha, 1f, listener);
    }

    public void fadeOutProgress() {
        fade("arcAlpha", arcAlpha, 0f, null);
    }

    /**
     * Found by name through ObjectAnimator in fade, so renaming it breaks both fade methods.
     */
    public void setArcAlpha(float alpha) {
        arcAlpha = alpha;
        invalidate();
    }

    public void setCircleAlpha(float alpha) {
        circleAlpha = alpha;
        invalidate();
    }

    private void fade(String property, float from, float to, Animator.AnimatorListener listener) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, property, from, to).setDuration(400);
        if (listener != null) animator.addListener(listener);
        animator.start();
    }

    private void animateValue(float from, float to, int millis, Animator.AnimatorListener listener) {
        if (valueAnimator != null) valueAnimator.cancel();
        // Resets arcAlpha so an arc that was faded out earlier shows again for the new run.
        arcAlpha = 1f;
        valueAnimator = ValueAnimator.ofFloat(from, to).setDuration(millis);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                value = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        if (listener != null) valueAnimator.addListener(listener);
        valueAnimator.start();
    }

    /**
     * For a 100 px square view at density 1, the arc stroke is 6, bounds run from 6 to 94 (88
     * wide), and the inner circle's radius is 44 - 18 = 26 px.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = arcPaint.getStrokeWidth();
        bounds.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        circlePaint.setAlpha((int) (255 * circleAlpha));
        canvas.drawCircle(bounds.centerX(), bounds.centerY(), bounds.width() / 2 - 3 * stroke, circlePaint);
        canvas.save();
        // Only the dash ring is rotated; save and restore keep the arc and the circle unrotated.
        canvas.rotate(rotation, bounds.centerX(), bounds.centerY());
        canvas.drawOval(bounds, dashPaint);
        canvas.restore();
        arcPaint.setAlpha((int) (255 * arcAlpha));
        // Starts at -90 degrees, the top, and sweeps clockwise; a value of 25 gives 90 degrees, a
        // quarter ring.
        canvas.drawArc(bounds, -90f, 360f * value / 100f, false, arcPaint);
    }
}
