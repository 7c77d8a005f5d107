/*
 * Bridges Bluetooth LE discovery and the swipe list. Scan results and stored records both go
 * through addDevice, which keeps BLE_Manager's shared bleDevices list free of duplicate addresses
 * and refreshes the rows on every connection event of a device. initBLE must find an adapter
 * first, since scanBLE and loadExistingDevices return at once while bluetoothAdapter is null. Rows
 * read their state straight from the shared list on each fill. forget takes a light out of both
 * that list and the stored set in SharedPreferences, and sendData hands frames to BLE_Manager,
 * which picks the lights to write.
 */
package com.dalriza.zevo;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.dalriza.zevo.Utils.Constants;
import com.dalriza.zevo.interfaces.ConnectionListener;
import com.dalriza.zevo.logger.LogCreator;
import com.dalriza.zevo.logger.Logger;

import java.util.HashSet;
import java.util.Set;

/**
 * The device list: scans for Bluetooth LE lights, keeps one BLE_Device a light in BLE_Manager,
 * shows each as a swipe row (name, state, active check box; the swiped-open part forgets it) and
 * sends colour frames to every ready, active light.
 */
public class ListViewAdapter extends BaseSwipeAdapter {
    /** How long a scan runs before it stops on its own. */
    private static final long SCAN_PERIOD = 6000;

    private final MainActivity mActivity;
    private final BLE_Manager bleManager;
    /**
     * Main-looper handler: scan results are re-posted here so the shared list changes on the UI
     * thread only, and the scan timeout runs on it too.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Null until initBLE finds an adapter; scanBLE and loadExistingDevices check it, and stopScan
     * only runs after scanBLE has passed that check.
     */
    private BluetoothAdapter bluetoothAdapter;

    /**
     * Each scan result is posted to the main thread rather than handled in onLeScan, because
     * addDevice changes the shared list and calls notifyDataSetChanged.
     */
    private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The advertised name is passed as it is and may be null; addDevice ignores an
                    // address it already has, so a light reported many times in one scan gets one
                    // row.
                    addDevice(device, device.getName());
                }
            });
        }
    };

    /**
     * Scheduled by scanBLE; it stops the same callback object that started the scan, which is the
     * object stopLeScan matches on.
     */
    private final Runnable stopScan = new Runnable() {
        @Override
        public void run() {
            bluetoothAdapter.stopLeScan(scanCallback);
        }
    };

    public ListViewAdapter(MainActivity activity) {
        mActivity = activity;
        // The list lives in the BLE_Manager singleton, not in this adapter, so an adapter made
        // later in the same process sees the lights already added.
        bleManager = BLE_Manager.getInstance(activity);
    }

    /**
     * False when the phone has no Bluetooth LE.
     */
    public boolean initBLE() {
        // Without the LE feature the method returns before touching bluetoothAdapter, which stays
        // null, so later scans and loads do nothing.
        if (!mActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return false;
        }
        BluetoothManager manager = (BluetoothManager) mActivity.getSystemService(Context.BLUETOOTH_SERVICE);
        // getSystemService may return null; either null leaves the adapter unset and the method
        // reports failure.
        bluetoothAdapter = manager == null ? null : manager.getAdapter();
        return bluetoothAdapter != null;
    }

    public void scanBLE() {
        if (bluetoothAdapter == null) {
            return;
        }
        // The pending timeout and any running scan are cancelled first, so a repeated call, such
        // as a pull-to-refresh during a scan, leaves one registered callback with a fresh timeout
        // instead of stacked ones.
        handler.removeCallbacks(stopScan);
        bluetoothAdapter.stopLeScan(scanCallback);
        bluetoothAdapter.startLeScan(scanCallback);
        handler.postDelayed(stopScan, SCAN_PERIOD);
    }

    /**
     * Connects the lights stored in the "devices" set; one already ready is left as it is.
     */
    public void loadExistingDevices() {
        if (bluetoothAdapter == null) {
            return;
        }
        // Precondition: each record holds at least the address and name as its first two fields;
        // the colour fields after them are not read here.
        for (String record : getStoredDevices()) {
            String[] fields = record.split(";");
            BLE_Device known = findDevice(fields[0]);
            // A light already listed and ready (status 1) keeps its connection; any other is
            // closed and dropped, so that addDevice, which skips known addresses, builds a fresh
            // BLE_Device for it.
            if (known != null) {
                if (known.getDeviceStatus() == 1) {
                    continue;
                }
                known.close();
                bleManager.bleDevices.remove(known);
            }
            // getRemoteDevice makes the device from the stored address alone, so stored lights are
            // added without a scan.
            addDevice(bluetoothAdapter.getRemoteDevice(fields[0]), fields[1]);
        }
    }

    private Set<String> getStoredDevices() {
        // The default is a new empty set, so with nothing stored the callers loop over nothing
        // instead of meeting null.
        return mActivity.getSharedPreferences(Constants.KEY_SHARED_PREFRENCE, Context.MODE_PRIVATE)
                .getStringSet(Constants.KEY_DEVICES_SET, new HashSet<String>());
    }

    /**
     * Linear search by exact address string; null when no listed light has that address.
     */
    private BLE_Device findDevice(String address) {
        for (BLE_Device device : bleManager.bleDevices) {
            if (device.getAddress().equals(address)) {
                return device;
            }
        }
        return null;
    }

    private void addDevice(BluetoothDevice device, String name) {
        // This early return is what keeps one row a light across repeated scan results and stored
        // records.
        if (findDevice(device.getAddress()) != null) {
            return;
        }
        final BLE_Device bleDevice = new BLE_Device(device, mActivity, name, true);
        // Events are handed to the UI thread before the refresh; redrawing every row makes the
        // state text follow the device.
        bleDevice.setConnectionListener(new ConnectionListener() {
            @Override
            public void onEvent(int event) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        notifyDataSetChanged();
                    }
                });
            }
        });
        bleManager.bleDevices.add(bleDevice);
        Logger.i(LogCreator.TAG + LogCreator.EMPTY, "Device: " + device.getAddress() + " added");
        // The new row appears at once, before any connection event arrives.
        notifyDataSetChanged();
    }

    /**
     * Forgets a light: it is disposed, leaves the list and its record leaves the stored set.
     */
    private void forget(BLE_Device device) {
        // The device is disposed before it leaves the shared list that sendData walks, so no frame
        // goes to a light being forgotten.
        device.dispose();
        bleManager.bleDevices.remove(device);
        SharedPreferences settings = mActivity.getSharedPreferences(Constants.KEY_SHARED_PREFRENCE, Context.MODE_PRIVATE);
        Set<String> stored = getStoredDevices();
        // The set returned by getStringSet must not be changed in place, so a copy is edited and
        // written back.
        Set<String> devices = new HashSet<String>(stored);
        for (String record : stored) {
            // Matching on the address plus ";" removes each record of this light whatever name and
            // colour it holds, and leaves a longer address that merely begins with this one.
            if (record.startsWith(device.getAddress() + ";")) {
                devices.remove(record);
            }
        }
        // commit writes synchronously, so the stored set is already current when the list
        // refreshes.
        settings.edit().putStringSet(Constants.KEY_DEVICES_SET, devices).commit();
        // Open swipe rows are closed first, so after the list shrinks no row is left open over the
        // light that moves into that position.
        closeAllItems();
        notifyDataSetChanged();
    }

    public void sendData(byte[] data) {
        bleManager.sendData(data);
    }

    /**
     * Closes each light's GATT connection but leaves every device in the shared list.
     */
    public void closeGatt() {
        for (BLE_Device device : bleManager.bleDevices) {
            device.close();
        }
    }

    @Override
    public int getCount() {
        // Read live from the shared list, which is why that list is changed only on the UI thread,
        // followed by notifyDataSetChanged.
        return bleManager.bleDevices.size();
    }

    @Override
    public BLE_Device getItem(int position) {
        return bleManager.bleDevices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids shift when a light is forgotten.
        return position;
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipe;
    }

    @Override
    public View generateView(int position, ViewGroup parent) {
        return LayoutInflater.from(mActivity).inflate(R.layout.listview_item, parent, false);
    }

    @Override
    public void fillValues(int position, View convertView) {
        // Looked up afresh on each fill; the listeners below capture this device, so a recycled
        // row acts on the light it shows now.
        final BLE_Device device = getItem(position);
        ((TextView) convertView.findViewById(R.id.device_name)).setText(device.getDeviceName());
        ((TextView) convertView.findViewById(R.id.device_state)).setText(
                device.getDeviceStatus() == 1 ? "Ready" : "Not connected");
        CheckBox active = (CheckBox) convertView.findViewById(R.id.device_active);
        // A recycled row still has the listener of its last light, so it goes before the state.
        active.setOnCheckedChangeListener(null);
        active.setChecked(device.getIsActive());
        active.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                device.setIsActive(isChecked);
            }
        });
        // Rebound on every fill, so a recycled row's forget button forgets the light now in that
        // row.
        convertView.findViewById(R.id.forget_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forget(device);
            }
        });
    }
}
