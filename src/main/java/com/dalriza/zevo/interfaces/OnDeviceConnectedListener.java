/*
 * Callback that passes a position pair, a color int, separate r, g, b ints and a brightness in one
 * call.
 */
package com.dalriza.zevo.interfaces;

public interface OnDeviceConnectedListener {
    public void setCrossHairAndBrightnessPosition(float xCordinate, float yCordinate, int color, int r, int g, int b, int brightness);
}
