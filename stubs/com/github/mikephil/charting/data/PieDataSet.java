/*
 * Stand-in for MPAndroidChart's PieDataSet (v2 API), which no registry here serves: the slices'
 * entries, their colours and label colours. The colour list is kept by reference, so a caller
 * that changes it and invalidates the chart recolours the slices.
 */
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class PieDataSet {
    private final List<Entry> mEntries;
    private List<Integer> mColors = new ArrayList<Integer>();
    private List<Integer> mValueTextColors = new ArrayList<Integer>();
    private float mSliceSpace;

    public PieDataSet(List<Entry> entries, String label) {
        mEntries = entries;
    }

    public List<Entry> getEntries() {
        return mEntries;
    }

    public void setSliceSpace(float degrees) {
        mSliceSpace = degrees;
    }

    public float getSliceSpace() {
        return mSliceSpace;
    }

    /** The stand-in draws no selection shift. */
    public void setSelectionShift(float shift) {
    }

    public void setColors(List<Integer> colors) {
        mColors = colors;
    }

    public int getColor(int index) {
        return mColors.get(index % mColors.size());
    }

    public void setValueTextColors(List<Integer> colors) {
        mValueTextColors = colors;
    }

    public void setValueTextColor(int color) {
        mValueTextColors = new ArrayList<Integer>();
        mValueTextColors.add(color);
    }

    public int getValueTextColor(int index) {
        return mValueTextColors.get(index % mValueTextColors.size());
    }
}
