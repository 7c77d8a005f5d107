package com.dalriza.zevo.interfaces;

/**
 * Color picker callbacks; color, angle and coordinates are reported through separate methods.
 */
public interface OnColorPositionChangedListener {
    public void onColorSelected(int color);
    public void onColorMoved(int color);
    public void colorValue(int color);
    public void colorAngle(int angle);
    public void colorXCordinate(float xCordinate);
    public void colorYCordinate(float yCordinate);

}
