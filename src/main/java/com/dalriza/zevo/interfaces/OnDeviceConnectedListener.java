package com.dalriza.zevo.interfaces;

/**
 * Passes the full saved picker and brightness state in one call.
 */
public interface OnDeviceConnectedListener {
    public void setCrossHairAndBrightnessPosition(float XCordinate, float YCordinate, int cct, int colorValue, int angle, int wColor, int cColor);
}
