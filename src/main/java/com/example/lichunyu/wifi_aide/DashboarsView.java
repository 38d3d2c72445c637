/*
 * Draws the gauge: a grey track, a coloured part for the current share of the sweep and, if init
 * gave a pointer image, that image turned about the centre to the value. The value changes only
 * through setValue, which clamps it to 0 to 100, notifies the listener and redraws. setAnimator
 * and animateTo first cancel any running tween, so its later frames can't pull the value back.
 */
package com.example.lichunyu.wifi_aide;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * The speed dial: an arc that starts at startAngle (degrees, counter-clockwise from three o'clock)
 * and sweeps sweepAngle clockwise, and a pointer at the current value on a 0 to 100 scale.
 */
public class DashboarsView extends View {

    /**
     * Receives the clamped value on every change, each animation frame included.
     */
    public interface addPrecentChange {
        void onChange(float aFloat);
    }

    private float startAngle = 225;
    private float sweepAngle = 270;
    /**
     * A 1000 px wide view gets a 23 px ring.
     */
    private double ringFraction = 0.023;
    private double pointerFraction = 0.3;
    private Drawable pointer;
    private float value = 0;
    private addPrecentChange precentChange;
    private ValueAnimator animator;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();

    public DashboarsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    /**
     * @param ring    the ring's stroke as a fraction of the view's width
     * @param length  the pointer's length as a fraction of the view's width
     */
    public void init(int startAngle, int sweepAngle, double ring, double length, int pointerRes) {
        this.startAngle = startAngle;
        this.sweepAngle = sweepAngle;
        this.ringFraction = ring;
        this.pointerFraction = length;
        this.pointer = getContext().getResources().getDrawable(pointerRes, null);
        invalidate();
    }

    public void setPrecentChange(addPrecentChange precentChange) {
        this.precentChange = precentChange;
    }

    /** Moves the pointer to value at once; values above 100 pin it at the end of the arc. */
    public void setAnimator(float value) {
        if (animator != null) {
            animator.cancel();
        }
        setValue(value);
    }

    /** Moves the pointer from where it stands to value over ms milliseconds. */
    public void animateTo(float value, long ms) {
        if (animator != null) {
            animator.cancel();
        }
        // Starts from the current value, so a tween cut short by a new call continues from where
        // the pointer stood.
        animator = ValueAnimator.ofFloat(this.value, Math.max(0, Math.min(100, value)));
        animator.setDuration(ms);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setValue((Float) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    private void setValue(float value) {
        this.value = Math.max(0, Math.min(100, value));
        if (precentChange != null) {
            precentChange.onChange(this.value);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        float stroke = (float) (ringFraction * width);
        float cx = width / 2f;
        float cy = getHeight() / 2f;
        // The stroke straddles the circle, so subtracting a whole stroke leaves half a stroke of
        // margin: a 400 by 300 view gets stroke 9.2 and radius 140.8.
        float radius = Math.min(cx, cy) - stroke;
        arcBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
        paint.setStrokeWidth(stroke);
        paint.setColor(Color.LTGRAY);
        // Negating turns the counter-clockwise setting into canvas angles, which run clockwise:
        // 225 becomes -225, lower left, and the 270 sweep ends at lower right.
        canvas.drawArc(arcBounds, -startAngle, sweepAngle, false, paint);
        paint.setColor(Color.rgb(33, 150, 243));
        // Value 50 fills 135 of the default 270 degrees.
        canvas.drawArc(arcBounds, -startAngle, sweepAngle * value / 100, false, paint);
        if (pointer != null) {
            // The pointer image stands upright; it turns clockwise from twelve o'clock.
            float length = (float) (pointerFraction * width);
            float half = Math.max(2, length / 16);
            canvas.save();
            // Twelve o'clock is -90 in canvas angles, so 90 - startAngle lines the upright image
            // up with the arc's start: with the defaults, value 0 turns it -135 and value 100
            // turns it 135.
            canvas.rotate(90 - startAngle + sweepAngle * value / 100, cx, cy);
            pointer.setBounds((int) (cx - half), (int) (cy - length), (int) (cx + half), (int) cy);
            pointer.draw(canvas);
            canvas.restore();
        }
    }
}
