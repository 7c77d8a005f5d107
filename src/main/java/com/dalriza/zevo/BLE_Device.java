/*
 * Manages one Bluetooth LE light: it connects to the device's GATT server with a retry timer,
 * finds a write characteristic after service discovery, and writes RGB byte arrays to it. The
 * constructor can start connectDevice, which posts a main-thread runnable. That runnable calls
 * connectGatt the first time and connect afterwards, every 3 s, until the callback reports a
 * connection. On connect the callback starts service discovery; after discovery it stores the
 * characteristic, restores the saved color from shared preferences and reports deviceStatus to the
 * ConnectionListener. The Context must implement OnBluetoothDisConnectionListener and
 * OnDeviceConnectedListener, because it is cast to both.
 */
package com.dalriza.zevo;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.dalriza.zevo.Utils.Constants;
import com.dalriza.zevo.interfaces.ConnectionListener;
import com.dalriza.zevo.interfaces.OnBluetoothDisConnectionListener;
import com.dalriza.zevo.interfaces.OnDeviceConnectedListener;
import com.dalriza.zevo.logger.LogCreator;
import com.dalriza.zevo.logger.Logger;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class BLE_Device {
    /**
     * Service and characteristic looked up after discovery to get the characteristic that color
     * bytes are written to.
     */
    private final static UUID UART_UUID = UUID.fromString("00002220-0000-1000-8000-00805f9b34fb");
    private final static UUID TX_UUID = UUID.fromString("00002222-0000-1000-8000-00805f9b34fb");

    private BluetoothDevice bluetoothDevice;
    private BluetoothGatt bluetoothGatt;
    /**
     * Null until services are discovered; sendData does nothing while it is null.
     */
    private BluetoothGattCharacteristic bluetoothGattCharacteristic_tx;

    /**
     * 0 while not ready, 1 after successful discovery, −1 after dispose; this value is what
     * listeners receive.
     */
    private int deviceStatus = 0;
    private String deviceName = "";
    private boolean isActive = true;

    //flag to reduces gatt connection call
    private boolean connectionTimerRunning = false;

    private ConnectionListener mConnectionListener;
    private Context mContext = null;
    /**
     * When true, the retry runnable removes its pending post and stops repeating.
     */
    private boolean stopTimer = false;
    private boolean isConnected = false;

    private Handler handler;
    private Runnable runnable;

    /**
     * Set when STATE_CONNECTED is reported and cleared on a disconnect; the retry runnable stops
     * posting itself when it sees true.
     */
    private boolean bleDeviceConnected = false;

    private final BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            // Reset on every state change, so a disconnect reports 0 to the listener.
            deviceStatus = 0;

            if(newState == BluetoothProfile.STATE_CONNECTED){
                // The connection is successful
                stopTimer = true;
                bleDeviceConnected = true;

                // The characteristic can only be looked up after discovery, which ends in
                // onServicesDiscovered.
                gatt.discoverServices();
            } else {
                // A light that was connected starts a new retry chain; a chain that is still
                // retrying goes on.
                connectionTimerRunning = !bleDeviceConnected;
                stopTimer = false;
                bleDeviceConnected = false;
                connectDevice();
                // Listeners learn of the disconnect through status 0.
                if (mConnectionListener != null) {
                    mConnectionListener.onEvent(deviceStatus);
                }
                // The activity stops a running preset on a disconnect.
                mDisListner.onEvent();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            if(status == BluetoothGatt.GATT_SUCCESS){
                // Looks up the write characteristic inside the service found by discovery.
                bluetoothGattCharacteristic_tx = gatt.getService(UART_UUID).getCharacteristic(TX_UUID);
                bluetoothGattCharacteristic_tx.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                bluetoothGatt.setCharacteristicNotification(bluetoothGattCharacteristic_tx, false);
                // Status 1 marks the device ready, so sendData writes from now on.
                deviceStatus = 1;
                Logger.i(LogCreator.TAG + LogCreator.EMPTY, "Device: " + getAddress() + " connected");

                //send color related data to device once connected
                BLE_Manager.getInstance(mContext).setCurrentDevice(BLE_Device.this);
                sendColorToDevice();
            } else if(status == BluetoothGatt.GATT_FAILURE) {
                Logger.i(LogCreator.TAG + LogCreator.EMPTY, "Device: " + getAddress() + " connection failed");
            } else if(status == BluetoothGatt.GATT_CONNECTION_CONGESTED) {
                Logger.i(LogCreator.TAG + LogCreator.EMPTY, "Device: " + getAddress() + " connection failed due to congestion.");
            }

            // Called for every discovery outcome; a failed discovery reports 0.
            if (mConnectionListener != null) {
                mConnectionListener.onEvent(deviceStatus);
                System.out.println("mConnectionLister is not null, device status:" + deviceStatus);
            }
        }
    };

    private OnBluetoothDisConnectionListener mDisListner;
    /**
     * The Context is cast to OnBluetoothDisConnectionListener, so one that does not implement it
     * throws ClassCastException here. An empty or null name falls back to a default chosen by
     * BandCheck, and isScanned true starts connecting at once.
     */
    public BLE_Device(BluetoothDevice device, Context context, String name, boolean isScanned) {
        this.mContext = context;
        mDisListner = (OnBluetoothDisConnectionListener) mContext;
        this.bluetoothDevice = device;

        if (!TextUtils.isEmpty(name)) {
            deviceName = name;
        } else {
            if (BandCheck.isOSRAM()) {
                deviceName = "LEDambient";
            } else {
                deviceName = "ZEVO";
            }
        }

        if (isScanned) {
            connectDevice();
        }
    }

    public void connectDevice() {
        // Guards against starting a second retry chain for the same device.
        if (!connectionTimerRunning) {
            connectionTimerRunning = true;
            // Start connecting after 1 s and retry every 3 s until the device is connected
            handler = new Handler(Looper.getMainLooper());
            runnable = new Runnable() {
                @Override
                public void run() {
                    if (!bleDeviceConnected) {
                        System.out.println("bluetoothDevice.getAddress() start to connect");
                        if (bluetoothGatt != null) {
                            bluetoothGatt.connect();
                            System.out.println("Connect again to use connect method" +bluetoothDevice.getAddress());
                        } else {
                            // The first attempt creates the BluetoothGatt with autoConnect false;
                            // later attempts reuse it through connect.
                            bluetoothGatt = bluetoothDevice.connectGatt(mContext,
                                    false, bluetoothGattCallback);
                            System.out.println("First time to connect bluetoothGatt" +bluetoothDevice.getAddress());
                        }
                        handler.postDelayed(this, 3000);
                    } else {
                        stopTimer = true;
                        System.out.println("Stop the Gatt connection");
                    }
                    if (stopTimer) {
                        System.out.println("Remove the loop Gatt connection");
                        // Also drops a post just made above, so the chain ends in the pass where
                        // stopTimer is seen.
                        handler.removeCallbacks(runnable);
                    }
                }
            };

            handler.postDelayed(runnable, 1000);
        }
    }

    public void setConnectionListener(ConnectionListener connectionListener) {
        mConnectionListener = connectionListener;
    }

    public boolean getIsActive() {
        return isActive;
    }

    public void setIsActive(boolean val) {
        isActive = val;
    }

    public int getDeviceStatus() {
        return deviceStatus;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String name) {
        this.deviceName = name;
    }

    public String getAddress() {
        return bluetoothDevice.getAddress();
    }

    /**
     * Stops the retry timer and releases the GATT client but leaves isActive and deviceStatus
     * unchanged, unlike dispose.
     */
    public void close() {
        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
        }
    }

    public void dispose() {
        isActive = false;
        deviceStatus = -1;
        close();
    }

    private OnDeviceConnectedListener mListner;
    // If stored values exist for this device, apply its stored color and brightness settings.
    private void sendColorToDevice() {
        SharedPreferences settings = mContext.getSharedPreferences(Constants.KEY_SHARED_PREFRENCE, Context.MODE_PRIVATE);
        // Each entry is a semicolon-separated string. Field 0 is the device address and fields 2
        // to 4 are red, green and blue. Fields 5 and 6 are floats, field 7 is an int, and field 8
        // is the color percentage.
        Set<String> devices = settings.getStringSet(Constants.KEY_DEVICES_SET, new HashSet<String>());

        String[] str = null;
        for (String item : devices) {
            str = item.split(";");
            // The first entry with this address wins; if it has fewer than nine fields or
            // non-numeric ones, it throws here.
            if(str[0].equals(bluetoothDevice.getAddress())) {
                mListner = (OnDeviceConnectedListener) mContext;
                mListner.setCrossHairAndBrightnessPosition(Float.parseFloat(str[5]), Float.parseFloat(str[6]), Integer.parseInt(str[7]), Integer.parseInt(str[2]), Integer.parseInt(str[3]), Integer.parseInt(str[4]), Integer.parseInt(str[8]));
                setColorChanges(Integer.parseInt(str[2]), Integer.parseInt(str[3]), Integer.parseInt(str[4]), Integer.parseInt(str[8]));
                break;
            }
        }

    }

    /**
     * Scales the stored color by colorProgress percent, e.g. 200 at 50 gives 100, then caps the
     * total and writes three bytes.
     */
    private void setColorChanges(int r, int g, int b, int colorProgress) {
        int red = (int)((r*colorProgress)/100.0);
        int green = (int)((g*colorProgress)/100.0);
        int blue = (int)((b*colorProgress)/100.0);

        // Scale the colors down proportionally when their sum exceeds 70% of the maximum
        double maxLimit = 765 * 0.70;
        double totalCurrentValue = red + green + blue;
        double amountToReduce = totalCurrentValue - maxLimit;
        if (amountToReduce > 0) {
            // For r = g = b = 255 at 100 %, the total is 765 and the limit is 535.5, so the ratio
            // is 229.5/765 = 0.3. Each channel becomes 255 − 76.5 = 178.5, truncated to 178.
            double reduceRatio = amountToReduce/totalCurrentValue;
            red = (int)(red - (red * reduceRatio));
            green = (int) (green - (green * reduceRatio));
            blue = (int) (blue - (blue * reduceRatio));
        }

        // Values up to 255 keep their low eight bits in the byte cast.
        byte[] data = {(byte)red, (byte)green, (byte)blue};
        sendData(data);
    }

    /**
     * Calls made before service discovery are dropped without notice.
     */
    public void sendData(byte[] bytes) {
        if (bluetoothGattCharacteristic_tx != null) {
            bluetoothGattCharacteristic_tx.setValue(bytes);
            bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic_tx);
        }
    }
}
