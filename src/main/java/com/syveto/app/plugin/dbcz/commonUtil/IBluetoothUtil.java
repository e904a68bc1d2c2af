/*
 * A contract for a Bluetooth scanner: call init once, check isEnabled, then start or stop scans;
 * each device found is passed to onFoundDevices.
 */
package com.syveto.app.plugin.dbcz.commonUtil;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

/**
 * 蓝牙扫描工具
 */
public interface IBluetoothUtil {
    /**
     * 初始化蓝牙设备
     *
     * @return 设备是否支持
     */
    boolean init(Context context);

    boolean isEnabled();

    void startScan();

    void stopScan();

    /**
     * 扫描到设备
     */
    void onFoundDevices(BluetoothDevice device, int rssi, byte[] scanRecord);
}
