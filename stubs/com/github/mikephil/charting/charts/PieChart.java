/*
 * Stand-in for MPAndroidChart's PieChart (v2 API), which no registry here serves: a small working
 * pie chart. It draws one slice an entry, sized by its value, in the data set's colours (read
 * again on every draw), with a hole, and the x labels in the label colours. A tap on a slice calls
 * onValueSelected(entry, 0, highlight), a tap beside the slices onNothingSelected().
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.List;

/**
 * This stub extends View directly, unlike MPAndroidChart's PieChart, which builds on the library's
 * chart base classes. Methods those classes provide, such as the animate calls, do not exist on
 * this stub.
 */
public class PieChart extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Legend mLegend = new Legend();
    private PieData mData;
    private OnChartValueSelectedListener mListener;
    private float mHoleRadiusPercent = 50f;
    private int mHoleColor = Color.WHITE;
    private float mRotationAngle = 270f;
    private boolean mHighlightPerTap = true;

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHoleRadius(float percent) {
        mHoleRadiusPercent = percent;
    }

    public void setHoleColor(int color) {
        mHoleColor = color;
    }

    /** The stand-in draws no transparent circle. */
    public void setTransparentCircleRadius(float percent) {
    }

    /** The stand-in draws no description. */
    public void setDescription(String description) {
    }

    public void setRotationAngle(float angle) {
        mRotationAngle = angle;
    }

    /** The stand-in never rotates by touch. */
    public void setRotationEnabled(boolean enabled) {
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        mHighlightPerTap = enabled;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        mListener = listener;
    }

    public void setData(PieData data) {
        mData = data;
        invalidate();
    }

    /** The stand-in keeps no highlight of its own: the slice colours show the selection. */
    public void highlightValues(Highlight[] highlights) {
    }

    public Legend getLegend() {
        return mLegend;
    }

    private float radius() {
        return Math.min(getWidth(), getHeight()) / 2f;
    }

    private float total(List<Entry> entries) {
        float total = 0;
        for (Entry entry : entries) {
            total += entry.getVal();
        }
        return total;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mData == null || radius() == 0) {
            return;
        }
        PieDataSet dataSet = mData.getDataSetByIndex(0);
        List<Entry> entries = dataSet.getEntries();
        float cx = getWidth() / 2f, cy = getHeight() / 2f, radius = radius();
        RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
        float total = total(entries), angle = mRotationAngle, space = dataSet.getSliceSpace();
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTypeface(mData.getValueTypeface());
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                mData.getValueTextSize(), getResources().getDisplayMetrics()));
        for (int i = 0; i < entries.size(); i++) {
            float sweep = entries.get(i).getVal() / total * 360f;
            mPaint.setColor(dataSet.getColor(i));
            canvas.drawArc(oval, angle + space / 2, sweep - space, true, mPaint);
            double middle = Math.toRadians(angle + sweep / 2);
            float labelRadius = radius * (1 + mHoleRadiusPercent / 100f) / 2;
            mPaint.setColor(dataSet.getValueTextColor(i));
            canvas.drawText(mData.getXVals().get(entries.get(i).getXIndex()),
                    cx + labelRadius * (float) Math.cos(middle),
                    cy + labelRadius * (float) Math.sin(middle) + mPaint.getTextSize() / 3, mPaint);
            angle += sweep;
        }
        mPaint.setColor(mHoleColor);
        canvas.drawCircle(cx, cy, radius * mHoleRadiusPercent / 100f, mPaint);
    }

    /**
     * MPAndroidChart's chart highlights the tapped slice itself. This stub only reports the tap to
     * the listener, acts on ACTION_UP alone and returns true for every touch.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_UP || mData == null || mListener == null
                || !mHighlightPerTap) {
            return true;
        }
        float dx = event.getX() - getWidth() / 2f, dy = event.getY() - getHeight() / 2f;
        double distance = Math.hypot(dx, dy);
        if (distance > radius() || distance < radius() * mHoleRadiusPercent / 100f) {
            mListener.onNothingSelected();
            return true;
        }
        List<Entry> entries = mData.getDataSetByIndex(0).getEntries();
        float angle = (float) Math.toDegrees(Math.atan2(dy, dx)) - mRotationAngle;
        angle = ((angle % 360f) + 360f) % 360f;
        float total = total(entries), start = 0;
        for (int i = 0; i < entries.size(); i++) {
            start += entries.get(i).getVal() / total * 360f;
            if (angle < start) {
                mListener.onValueSelected(entries.get(i), 0, new Highlight(entries.get(i).getXIndex(), 0));
                break;
            }
        }
        return true;
    }
}
