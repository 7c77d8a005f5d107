/*
 * Callback that receives connection events as a single int code.
 */
package com.dalriza.zevo.interfaces;

public interface ConnectionListener {
    public void onEvent(int event);
}
