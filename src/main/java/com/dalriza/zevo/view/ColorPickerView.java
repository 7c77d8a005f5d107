/*
 * onSizeChanged derives the geometry (centre, outer radius, a ring a third of that radius wide)
 * and builds the sweep gradient; drawing and both coordinate helpers depend on it, so their
 * results mean something only once the view has a size. A touch is turned into an angle, a fully
 * saturated colour and a point on the ring's midline, and all of them go to the listener.
 * resetThumview places the thumb from given coordinates without a touch.
 */
package com.dalriza.zevo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dalriza.zevo.interfaces.OnColorPositionChangedListener;

/**
 * A hue wheel with a thumb. The hue is the angle of the touch around the centre, clockwise from
 * the right (0 red, 120 green, 240 blue); the thumb sits on the middle of the ring at that angle.
 */
public class ColorPickerView extends View {
    /** Outer radius of the wheel, in pixels, once the view has a size. */
    public static int mColorWheelradius;

    /**
     * Red at both ends keeps the gradient continuous where 360 degrees meets 0; the seven stops
     * lie 60 degrees apart, matching the HSV hue set on touch.
     */
    private static final int[] HUES = {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN,
            Color.BLUE, Color.MAGENTA, Color.RED};

    private final Paint wheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float centerX, centerY, ringWidth;
    private float thumbX, thumbY;
    private int thumbColor = Color.WHITE;
    private OnColorPositionChangedListener mListener;

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        wheelPaint.setStyle(Paint.Style.STROKE);
    }

    public void setXYCordinateListner(OnColorPositionChangedListener listener) {
        mListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerX = w / 2f;
        centerY = h / 2f;
        // Static, so the picker sized last sets it for every reader; a 600 by 400 view gives 200.
        mColorWheelradius = Math.min(w, h) / 2;
        // With a radius of 200 the ring is 66.7 px wide.
        ringWidth = mColorWheelradius / 3f;
        wheelPaint.setStrokeWidth(ringWidth);
        wheelPaint.setShader(new SweepGradient(centerX, centerY, HUES, null));
        // Only a thumb still at (0,0), never placed, is moved to angle 0 in red; one set through
        // resetThumview keeps its place across resizes.
        if (thumbX == 0 && thumbY == 0) {
            thumbX = calculateXCordinate(0);
            thumbY = calculateYCordinate(0);
            thumbColor = Color.RED;
        }
    }

    private float thumbRadius() {
        // The ring's midline: for radius 200 it is 200 - 66.7 / 2 = 166.7 px from the centre.
        return mColorWheelradius - ringWidth / 2;
    }

    public float calculateXCordinate(int angle) {
        return (float) (centerX + thumbRadius() * Math.cos(Math.toRadians(angle)));
    }

    public float calculateYCordinate(int angle) {
        return (float) (centerY + thumbRadius() * Math.sin(Math.toRadians(angle)));
    }

    public void resetThumview(float x, float y, int color) {
        thumbX = x;
        thumbY = y;
        thumbColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A circle stroked at the midline radius, so the stroke covers the ring from radius -
        // ringWidth out to the outer radius, 133.3 to 200 px in the example.
        canvas.drawCircle(centerX, centerY, thumbRadius(), wheelPaint);
        thumbPaint.setStyle(Paint.Style.FILL);
        thumbPaint.setColor(thumbColor);
        // The thumb is a disc of radius ringWidth / 3 in the chosen colour, with a white outline
        // one twelfth of the ring wide drawn over it.
        canvas.drawCircle(thumbX, thumbY, ringWidth / 3, thumbPaint);
        thumbPaint.setStyle(Paint.Style.STROKE);
        thumbPaint.setStrokeWidth(ringWidth / 12);
        thumbPaint.setColor(Color.WHITE);
        canvas.drawCircle(thumbX, thumbY, ringWidth / 3, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        // Other actions, such as a cancel, are consumed without changing the colour.
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE
                && action != MotionEvent.ACTION_UP) {
            return true;
        }
        // Screen y grows downward, so atan2 angles increase clockwise; a touch straight below the
        // centre gives 90.
        int angle = (int) Math.round(Math.toDegrees(Math.atan2(event.getY() - centerY, event.getX() - centerX)));
        // Moves atan2's range of -180 to 180 into 0 to 359: -90 becomes 270 and 180 stays 180.
        angle = (angle + 360) % 360;
        int color = Color.HSVToColor(new float[]{angle, 1f, 1f});
        // The thumb snaps to the midline at the touch angle, however near or far from the centre
        // the touch was.
        resetThumview(calculateXCordinate(angle), calculateYCordinate(angle), color);
        if (mListener != null) {
            mListener.colorXCordinate(thumbX);
            mListener.colorYCordinate(thumbY);
            mListener.colorAngle(angle);
            mListener.colorValue(color);
            // UP reports a final choice; DOWN and MOVE report the colour while it moves.
            if (action == MotionEvent.ACTION_UP) {
                mListener.onColorSelected(color);
            } else {
                mListener.onColorMoved(color);
            }
        }
        return true;
    }
}
