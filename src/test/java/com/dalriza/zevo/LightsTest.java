/*
 * Covers the device list through Robolectric's Bluetooth shadows: the no-LE alert, listing and the
 * scan's own stop, which lights get frames, stored lights and their colours, swipe rows and
 * forgetting, and what a disconnect or a destroy does. Each test starts from App.start, which
 * resets shared statics, and builds its lights with App's find, connect and readyLight, so a light
 * must be found or stored before it can connect. Reads of the list idle first, because scan
 * results reach it through posted tasks.
 */
package com.dalriza.zevo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.dalriza.zevo.Utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class LightsTest {
    private static final String DESK = "AA:BB:CC:DD:EE:01";
    private static final String SHELF = "AA:BB:CC:DD:EE:02";

    private static ListView list(MainActivity activity) {
        // The idle lets posted list updates run before the rows are read.
        App.idle(100);
        return (ListView) activity.findViewById(R.id.listview);
    }

    private static String rowText(MainActivity activity, int row, int id) {
        // row + 1 skips the list's first child, which is there even with no lights:
        // rowsOpenCloseAndForget ends with one child.
        return ((TextView) list(activity).getChildAt(row + 1).findViewById(id)).getText().toString();
    }

    private static void storeDevices(String... records) {
        // Replaces the whole stored set; commit writes it before App.start reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences(Constants.KEY_SHARED_PREFRENCE, Context.MODE_PRIVATE)
                .edit().putStringSet(Constants.KEY_DEVICES_SET, new HashSet<String>(Arrays.asList(records))).commit();
    }

    private static Set<String> storedDevices() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(Constants.KEY_SHARED_PREFRENCE, Context.MODE_PRIVATE)
                .getStringSet(Constants.KEY_DEVICES_SET, new HashSet<String>());
    }

    @Test
    public void noBluetoothLeShowsAlertWhoseOkFinishes() throws Exception {
        MainActivity activity = App.start(false);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Unable to start Bluetooth LE.", shadowOf(alert).getMessage().toString());
        // The neutral button of the no-LE alert finishes the activity.
        alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        App.idle(100);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void scanListsEachLightOnceAndConnectsIt() throws Exception {
        MainActivity activity = App.start(true);
        App.agree();
        BluetoothDevice desk = App.find(DESK, "Desk");
        // A second result for the same address must not add a row.
        App.find(DESK, "Desk");
        // A light with no advertised name is listed under the default name, "LEDambient".
        App.find(SHELF, null);

        BLE_Manager manager = BLE_Manager.getInstance(activity);
        assertEquals(2, manager.bleDevices.size());
        assertEquals("Desk", rowText(activity, 0, R.id.device_name));
        assertEquals("LEDambient", rowText(activity, 1, R.id.device_name));
        assertEquals("Not connected", rowText(activity, 0, R.id.device_state));

        App.connect(desk);
        assertEquals(1, manager.bleDevices.get(0).getDeviceStatus());
        assertEquals("Ready", rowText(activity, 0, R.id.device_state));
        // The light that became ready is the current device, as "<address>;<name>".
        assertEquals(DESK + ";Desk", manager.getCurrentDevice());

        // The scan stops on its own.
        App.idle(8000);
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());

        // Pull-to-refresh scans again.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(
                R.id.activity_main_swipe_refresh_layout))).onRefresh();
        // Exactly one callback: a refresh starts a single new scan.
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().size());
    }

    @Test
    public void framesReachOnlyReadyActiveLights() throws Exception {
        MainActivity activity = App.start(true);
        App.agree();
        BluetoothGatt desk = App.readyLight(DESK, "Desk");
        BluetoothGatt shelf = App.readyLight(SHELF, "Shelf");
        BluetoothDevice unready = App.find("AA:BB:CC:DD:EE:03", "Unready");
        // The unready light opens a GATT that is never told it connected, so it stays at status 0.
        App.idle(1000);

        ((CheckBox) list(activity).getChildAt(2).findViewById(R.id.device_active)).performClick();
        assertFalse(BLE_Manager.getInstance(activity).bleDevices.get(1).getIsActive());

        // Only Desk, ready and active, gets the frame; inactive Shelf and the unready light get
        // nothing.
        App.adapter(activity).sendData(new byte[]{1, 2, 3});
        assertArrayEquals(new int[]{1, 2, 3}, App.written(desk));
        assertNull(App.written(shelf));
        assertEquals(0, BLE_Manager.getInstance(activity).bleDevices.get(2).getDeviceStatus());
        assertNull(App.written(((org.robolectric.shadows.ShadowBluetoothDevice) shadowOf(unready))
                .getBluetoothGatts().get(0)));
    }

    @Test
    public void storedLightsReconnectAndGetTheirColourBack() throws Exception {
        // Address, name, r, g and b of 255, 0 and 0, thumb x and y, colour int and brightness 50;
        // start connects this light with no scan.
        storeDevices(DESK + ";Desk;255;0;0;150.0;110.0;-65536;50");
        MainActivity activity = App.start(true);
        BLE_Manager manager = BLE_Manager.getInstance(activity);
        assertEquals("Desk", manager.bleDevices.get(0).getDeviceName());

        BluetoothGatt gatt = App.connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(DESK));
        // On connect the stored colour comes back at brightness 50, 255 becoming 127, and the
        // slider shows 50.
        assertArrayEquals(new int[]{127, 0, 0}, App.written(gatt));
        assertEquals(50, ((SeekBar) activity.findViewById(R.id.seekbar_brightness)).getProgress());

        // Bluetooth turning on connects stored lights that are not ready.
        String desk = DESK + ";Desk;255;0;0;150.0;110.0;-65536;50";
        String shelf = SHELF + ";Shelf;0;200;100;30.0;40.0;-16726940;80";
        storeDevices(desk, shelf);
        // A STATE_ON broadcast loads the stored set again: Desk, already ready, is kept and Shelf
        // is added.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        App.idle(100);
        assertEquals(2, manager.bleDevices.size());
        assertEquals("Shelf", manager.bleDevices.get(1).getDeviceName());

        // Each light gets its own colour back, and each record keeps its own.
        assertArrayEquals(new int[]{0, 160, 80}, App.written(App.connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(SHELF))));
        // Connecting leaves both records as they were stored.
        assertEquals(new HashSet<String>(Arrays.asList(desk, shelf)), storedDevices());
        // A colour chosen afterwards is stored for the light connected last.
        ((SeekBar) activity.findViewById(R.id.seekbar_brightness)).setProgress(30);
        assertEquals(new HashSet<String>(Arrays.asList(desk, shelf.replace(";80", ";30"))), storedDevices());
    }

    /** Plays the frames whose drawing moves a row's swipe. */
    private static void slide(SwipeLayout row) {
        // Sixty frames of 16 ms, about a second; computeScroll advances the swipe each frame,
        // since nothing is drawn here.
        for (int frame = 0; frame < 60; frame++) {
            App.idle(16);
            row.computeScroll();
        }
    }

    @Test
    public void rowsOpenCloseAndForget() throws Exception {
        storeDevices(DESK + ";Desk;255;0;0;150.0;110.0;-65536;50");
        MainActivity activity = App.start(true);
        App.agree();
        App.connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(DESK));
        ListView list = list(activity);
        SwipeLayout row = (SwipeLayout) list.getChildAt(1);

        // A long click opens the row and an item click closes it; position 1 is the first light,
        // after the extra first child.
        list.getOnItemLongClickListener().onItemLongClick(list, row, 1, 0);
        slide(row);
        assertEquals(SwipeLayout.Status.Open, row.getOpenStatus());
        list.performItemClick(row, 1, 0);
        slide(row);
        assertEquals(SwipeLayout.Status.Close, row.getOpenStatus());

        BLE_Device device = BLE_Manager.getInstance(activity).bleDevices.get(0);
        // Forgetting disposes the device (status -1), empties the list and the stored set and
        // leaves only the extra child.
        row.findViewById(R.id.forget_button).performClick();
        assertEquals(-1, device.getDeviceStatus());
        assertTrue(BLE_Manager.getInstance(activity).bleDevices.isEmpty());
        assertTrue(storedDevices().isEmpty());
        assertEquals(1, list(activity).getChildCount());
    }

    @Test
    public void disconnectStopsPresetAndDestroyClosesGatt() throws Exception {
        MainActivity activity = App.start(true);
        App.agree();
        BluetoothGatt desk = App.readyLight(DESK, "Desk");
        BluetoothGatt shelf = App.readyLight(SHELF, "Shelf");
        activity.findViewById(R.id.button_hue).performClick();
        // Preset 0 runs on its own timer; two seconds in, it has written a colour other than
        // black.
        activity.startPresetModes(0);
        App.idle(2000);
        assertFalse(Arrays.equals(new int[]{0, 0, 0}, App.written(desk)));

        // One light dropping out blacks out the others: Desk's last frame is all zero, and five
        // seconds later it still is, so the preset has stopped.
        shadowOf(shelf).notifyDisconnection(SHELF);
        assertArrayEquals(new int[]{0, 0, 0}, App.written(desk));
        BLE_Device shelfLight = BLE_Manager.getInstance(activity).bleDevices.get(1);
        assertEquals(0, shelfLight.getDeviceStatus());
        App.idle(5000);
        assertArrayEquals(new int[]{0, 0, 0}, App.written(desk));
        // The light that dropped out, say switched off and on, is connected again.
        assertEquals(1, shelfLight.getDeviceStatus());

        // One that drops out as the app closes is not dialled again.
        shadowOf(shelf).notifyDisconnection(SHELF);
        // Destroying closes Desk's GATT, and over the next five seconds Shelf is not connected
        // again.
        App.controller.destroy();
        App.idle(5000);
        assertTrue(shadowOf(desk).isClosed());
        assertFalse(shadowOf(shelf).isConnected());
    }
}
