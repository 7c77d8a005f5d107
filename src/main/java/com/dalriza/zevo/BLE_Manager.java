package com.dalriza.zevo;

import android.content.Context;

import java.util.ArrayList;

/**
 * Holds the lights of this process: every BLE_Device the list shows, and the one connected last,
 * whose colour changes are stored as "<address>;<name>;r;g;b;x;y;color;brightness".
 */
public class BLE_Manager {
    private static BLE_Manager instance;

    public final ArrayList<BLE_Device> bleDevices = new ArrayList<BLE_Device>();
    private String currentDevice = null;

    public static synchronized BLE_Manager getInstance(Context context) {
        if (instance == null) {
            instance = new BLE_Manager();
        }
        return instance;
    }

    /**
     * "<address>;<name>" of the light connected last, or null before any light is ready.
     */
    public String getCurrentDevice() {
        return currentDevice;
    }

    public void setCurrentDevice(BLE_Device device) {
        currentDevice = device.getAddress() + ";" + device.getDeviceName();
    }

    /**
     * Writes one colour frame to every light that is ready and active.
     */
    public void sendData(byte[] data) {
        for (BLE_Device device : bleDevices) {
            if (device.getDeviceStatus() == 1 && device.getIsActive()) {
                device.sendData(data);
            }
        }
    }
}
