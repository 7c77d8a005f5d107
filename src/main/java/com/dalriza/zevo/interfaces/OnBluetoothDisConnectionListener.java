/*
 * Callback whose one no-argument method signals only that an event occurred.
 */
package com.dalriza.zevo.interfaces;

public interface OnBluetoothDisConnectionListener {
    public void onEvent();
}
