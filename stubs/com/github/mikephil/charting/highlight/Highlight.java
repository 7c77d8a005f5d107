/*
 * Stand-in for MPAndroidChart's Highlight (v2 API), which no registry here serves: the x index
 * and data set of a tapped value.
 */
package com.github.mikephil.charting.highlight;

public class Highlight {
    private final int mXIndex;
    private final int mDataSetIndex;

    public Highlight(int xIndex, int dataSetIndex) {
        mXIndex = xIndex;
        mDataSetIndex = dataSetIndex;
    }
}
