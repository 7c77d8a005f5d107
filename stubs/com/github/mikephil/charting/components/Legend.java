/*
 * Stand-in for MPAndroidChart's Legend (v2 API), which no registry here serves: the pie chart
 * stand-in draws no legend, so there is nothing to enable.
 */
package com.github.mikephil.charting.components;

public class Legend {
    public void setEnabled(boolean enabled) {
    }
}
