/*
 * An abstract LE scanner. init stores the Bluetooth adapter and reports whether one exists, and
 * each adapter scan callback is forwarded to onFoundDevices, which subclasses supply. isEnabled,
 * startScan and stopScan all use that adapter, so init must have returned true first.
 */
package com.syveto.app.plugin.dbcz.commonUtil;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

/**
 * 低功耗蓝牙扫描，扫描结果交给 onFoundDevices
 */
public abstract class BleBluetoothUtil implements IBluetoothUtil, BluetoothAdapter.LeScanCallback {
    private BluetoothAdapter mBluetoothAdapter;

    @Override
    public boolean init(Context context) {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        return mBluetoothAdapter != null;
    }

    @Override
    public boolean isEnabled() {
        return mBluetoothAdapter.isEnabled();
    }

    @Override
    public void startScan() {
        // The same instance is passed to startLeScan and stopLeScan, so stopScan ends exactly this
        // scan.
        mBluetoothAdapter.startLeScan(this);
    }

    @Override
    public void stopScan() {
        mBluetoothAdapter.stopLeScan(this);
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        onFoundDevices(device, rssi, scanRecord);
    }
}
