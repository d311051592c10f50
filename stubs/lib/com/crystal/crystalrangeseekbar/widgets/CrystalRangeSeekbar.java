package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarFinalValueListener;

/**
 * Replacement for the Crystal range seekbar, which is not served here: a bar from 0 to 100 with
 * two thumbs; a touch moves the nearer thumb, the listeners hear the range the user drags to, and
 * nothing is reported before the first touch.
 */
public class CrystalRangeSeekbar extends View {
    private static final int MAX = 100;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int minValue = 0, maxValue = MAX;
    private boolean movingMin;
    private OnRangeSeekbarChangeListener changeListener;
    private OnRangeSeekbarFinalValueListener finalValueListener;

    /**
     * The layout's attributes reach only View here, so the bar always runs from 0 to 100 in fixed
     * colours, unlike the Crystal library, which reads its range and colours from the XML
     * attributes.
     */
    public CrystalRangeSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMinimumHeight((int) (32 * getResources().getDisplayMetrics().density));
    }

    public void setOnRangeSeekbarChangeListener(OnRangeSeekbarChangeListener listener) {
        changeListener = listener;
    }

    public void setOnRangeSeekbarFinalValueListener(OnRangeSeekbarFinalValueListener listener) {
        finalValueListener = listener;
    }

    private float radius() {
        return getHeight() / 3f;
    }

    private float xOf(int value) {
        return radius() + (getWidth() - 2 * radius()) * value / MAX;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float width = getWidth() - 2 * radius();
        int value = width <= 0 ? 0 : Math.round((event.getX() - radius()) * MAX / width);
        value = Math.max(0, Math.min(MAX, value));
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            movingMin = Math.abs(value - minValue) < Math.abs(value - maxValue) || value < minValue;
        }
        if (movingMin) {
            minValue = Math.min(value, maxValue);
        } else {
            maxValue = Math.max(value, minValue);
        }
        invalidate();
        if (changeListener != null) {
            changeListener.valueChanged(minValue, maxValue);
        }
        if (event.getAction() == MotionEvent.ACTION_UP && finalValueListener != null) {
            finalValueListener.finalValue(minValue, maxValue);
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        paint.setColor(Color.LTGRAY);
        paint.setStrokeWidth(radius() / 2);
        canvas.drawLine(radius(), y, getWidth() - radius(), y, paint);
        paint.setColor(Color.parseColor("#C2185B"));
        canvas.drawLine(xOf(minValue), y, xOf(maxValue), y, paint);
        canvas.drawCircle(xOf(minValue), y, radius(), paint);
        canvas.drawCircle(xOf(maxValue), y, radius(), paint);
    }
}
