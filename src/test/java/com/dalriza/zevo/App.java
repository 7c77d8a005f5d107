/*
 * start clears static state by reflection so each test begins with the same manager, colour and
 * theme, then builds MainActivity. The other helpers follow a light through its life in order:
 * find hands a scan result to each registered scan callback, connect waits for the device to open
 * a GATT and then reports a connection with a service holding the TX characteristic, and written
 * or record read back what the app wrote. Each step advances the main looper, so posted work has
 * run before the next assertion.
 */
package com.dalriza.zevo;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.PopupWindow;


import com.dalriza.zevo.adapter.FancyCoverFlowSampleAdapter;
import com.dalriza.zevo.Utils.PresetUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Test helper: starts MainActivity as the app starts (Bluetooth LE on), and plays the host's
 * radio and lights through Robolectric's Bluetooth shadows.
 */
final class App {
    /**
     * The service and the write-without-response characteristic that connect adds to each fake
     * light.
     */
    static final UUID SERVICE = UUID.fromString("00002220-0000-1000-8000-00805f9b34fb");
    static final UUID TX = UUID.fromString("00002222-0000-1000-8000-00805f9b34fb");

    /**
     * Controller of the activity started last; tests take the activity from it or destroy it.
     */
    static ActivityController<MainActivity> controller;

    private App() {
    }

    /** Resets the process-wide state a run leaves behind, then starts the activity. */
    static MainActivity start(boolean bluetoothLe) throws Exception {
        // With the singleton cleared, the next getInstance builds an empty manager, so no light
        // carries over from an earlier test.
        setStatic(BLE_Manager.class, "instance", null);
        setStatic(MainActivity.class, "lastColorCode", "255;255;255;0;0;0;100");
        // r, g and b are set to 255 and brightness to 100; these fields are reached by name, so a
        // renamed field makes start throw.
        for (String name : new String[]{"r", "g", "b", "brightness"}) {
            setStatic(MainActivity.class, name, name.equals("brightness") ? 100 : 255);
        }
        setStatic(MainActivity.class, "xCordPicker", 0f);
        setStatic(MainActivity.class, "yCordPicker", 0f);
        MainActivity.redSliderValue = MainActivity.greenSliderValue = MainActivity.blueSliderValue = 100;
        FancyCoverFlowSampleAdapter.themeType = 3;
        PresetUtils.isStopped = false;
        // The LE feature is the one switch a caller chooses: false makes ListViewAdapter.initBLE
        // return false.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, bluetoothLe);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // setup takes the activity through create, start, resume and visible; the idle after it
        // lets posted start-up work run.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle(100);
        return controller.get();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static ListViewAdapter adapter(MainActivity activity) throws Exception {
        Field field = MainActivity.class.getDeclaredField("mAdapter");
        field.setAccessible(true);
        return (ListViewAdapter) field.get(activity);
    }

    static void idle(long millis) {
        // Advances the paused main looper's clock, running each task due in that time, such as a
        // scan timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static PopupWindow warning() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Taps "I agree", which starts a scan. */
    static void agree() {
        warning().getContentView().findViewById(R.id.iagree_button).performClick();
        idle(100);
    }

    /** A light that the running scan finds. */
    static BluetoothDevice find(String address, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        // Hands the result to each callback registered now, as a running scan would; with no scan
        // registered, nothing is delivered and the light is not listed.
        for (BluetoothAdapter.LeScanCallback callback
                : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            callback.onLeScan(device, -50, new byte[0]);
        }
        idle(100);
        return device;
    }

    /** Lets the device's retry timer connect, then plays the light: connected, service found. */
    static BluetoothGatt connect(BluetoothDevice device) {
        // One second lets the device open its GATT; get(0) throws when no GATT was opened in that
        // time.
        idle(1000);
        BluetoothGatt gatt = ((ShadowBluetoothDevice) shadowOf(device)).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(TX,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(service);
        // The connection is reported after the service is added, so the service is there to be
        // found.
        shadowOf(gatt).notifyConnection(device.getAddress());
        idle(100);
        return gatt;
    }

    /** A light found by a scan and made ready. */
    static BluetoothGatt readyLight(String address, String name) {
        return connect(find(address, name));
    }

    /** Records every frame written to the light from now on. */
    static List<int[]> record(BluetoothGatt gatt) {
        final List<int[]> frames = new ArrayList<int[]>();
        // Each write the GATT reports is copied into frames as it arrives, so the list grows as
        // the app writes.
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                frames.add(ints(c.getValue()));
            }
        });
        return frames;
    }

    /** Starts the app, agrees to the warning and makes one light, "Desk", ready. */
    static BluetoothGatt startWithLight() throws Exception {
        start(true);
        agree();
        return readyLight("AA:BB:CC:DD:EE:01", "Desk");
    }

    static int[] written(BluetoothGatt gatt) {
        // Only the latest write; null when nothing was written to that GATT.
        return ints(shadowOf(gatt).getLatestWrittenBytes());
    }

    private static int[] ints(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        int[] frame = new int[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF turns signed bytes into 0 to 255, so 255 reads back as 255 and not
            // -1.
            frame[i] = bytes[i] & 0xFF;
        }
        return frame;
    }
}
