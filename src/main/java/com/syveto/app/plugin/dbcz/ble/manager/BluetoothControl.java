/*
 * Bridges the service's local broadcasts to the rest of the plugin. Once services are discovered,
 * it switches on TX notifications and, if that descriptor write starts, broadcasts
 * ACTION_START_WRITE_SERVER. Every data broadcast's bytes go to the single listener set here.
 * registerLocalBroadcast must come before connecting, since a local broadcast is not kept for
 * receivers that register later.
 */
package com.syveto.app.plugin.dbcz.ble.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.syveto.app.plugin.dbcz.ble.service.BluetoothLeService;

/**
 * 发现服务后准备写服务并广播 START_WRITE_SERVER，设备的数据交给监听器
 */
public class BluetoothControl {
    public static final String ACTION_START_WRITE_SERVER = "com.xyw.action.START_WRITE_SERVER";
    private OnSendResultListener onSendResultListener;

    /**
     * 设备回复的数据
     */
    public interface OnSendResultListener {
        void onSendResult(byte[] data);
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only two actions are registered, so any intent reaching the else branch is
            // ACTION_DATA_AVAILABLE.
            if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(intent.getAction())) {
                // False means the UART service or TX characteristic is missing, or the descriptor
                // write did not start; in that case no START_WRITE_SERVER is sent.
                if (BluetoothLeService.getInstance().enableTXNotification()) {
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_START_WRITE_SERVER));
                }
            } else if (onSendResultListener != null) {
                // EXTRA_DATA holds the TX value from the notification; with no listener set, the
                // bytes are dropped.
                onSendResultListener.onSendResult(intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA));
            }
        }
    };

    public void setOnSendResultListener(OnSendResultListener listener) {
        onSendResultListener = listener;
    }

    public void registerLocalBroadcast(Context context) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        LocalBroadcastManager.getInstance(context).registerReceiver(mReceiver, intentFilter);
    }

    public void unregisterLocalBroadcast(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mReceiver);
    }
}
