/*
 * Keeps one GATT link for the whole process and reports on it through LocalBroadcastManager. The
 * call order is init, initialize, then connect. On connect, the GATT callback starts service
 * discovery and then announces ACTION_GATT_SERVICES_DISCOVERED. After enableTXNotification, each
 * TX notification becomes an ACTION_DATA_AVAILABLE broadcast carrying its bytes, and
 * writeRXCharacteristic sends bytes the other way. Because the instance is shared, every caller
 * sees the same gatt, address and context.
 */
package com.syveto.app.plugin.dbcz.ble.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.UUID;

/**
 * 低功耗蓝牙服务：连接设备的 UART 服务，打开 TX 通知，向 RX 写数据，以本地广播告知状态和数据
 */
public class BluetoothLeService {
    private static final String TAG = "BluetoothLeService";
    public static final String ACTION_GATT_CONNECTED = "com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.nordicsemi.nrfUART.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = "com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE";
    public static final String EXTRA_DATA = "com.nordicsemi.nrfUART.EXTRA_DATA";
    /**
     * The three UART UUIDs share one base and differ only in the first group: the service, RX
     * (written by writeRXCharacteristic) and TX (delivered by notification).
     */
    public static final UUID RX_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID RX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * The standard Bluetooth client characteristic configuration descriptor; writing
     * ENABLE_NOTIFICATION_VALUE to it asks the device to send notifications.
     */
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static BluetoothLeService instance;
    private Context mContext;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    /**
     * Kept after close(), but close() nulls mBluetoothGatt, so a later connect() to the same
     * address still builds a new GATT.
     */
    private String mBluetoothDeviceAddress;

    public static synchronized BluetoothLeService getInstance() {
        if (instance == null) {
            instance = new BluetoothLeService();
        }
        return instance;
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Connecting and disconnecting states broadcast nothing.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcastUpdate(new Intent(ACTION_GATT_CONNECTED));
                // discoverServices() only starts discovery; the outcome arrives in
                // onServicesDiscovered.
                Log.i(TAG, "Attempting to start service discovery:" + gatt.discoverServices());
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                broadcastUpdate(new Intent(ACTION_GATT_DISCONNECTED));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery broadcasts nothing, so BluetoothControl never switches on TX
            // notifications for it.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (TX_CHAR_UUID.equals(characteristic.getUuid())) {
                broadcastUpdate(new Intent(ACTION_DATA_AVAILABLE).putExtra(EXTRA_DATA, characteristic.getValue()));
            }
        }
    };

    private void broadcastUpdate(Intent intent) {
        // Uses mContext, so init() must have run before any GATT callback fires.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * 设定服务使用的 Context，丢弃上一次的连接
     */
    public void init(Context context) {
        // Closing first means a repeated init never leaves the previous GATT open.
        close();
        mContext = context.getApplicationContext();
    }

    /**
     * @return 是否有蓝牙适配器
     */
    public boolean initialize() {
        BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        return mBluetoothAdapter != null;
    }

    /**
     * 连接设备，同一地址则重连上一次的 GATT
     */
    public boolean connect(String address) {
        // False means nothing was attempted: either initialize() found no adapter or no address
        // was given.
        if (mBluetoothAdapter == null || address == null) {
            return false;
        }
        // Same address with a GATT still held: reuse that object and return whether the reconnect
        // started. For example, two connect("AA:BB:CC:DD:EE:01") calls without close() share one
        // GATT.
        if (address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
            return mBluetoothGatt.connect();
        }
        // autoConnect false makes a direct attempt. getRemoteDevice throws
        // IllegalArgumentException for a malformed address, such as one with lower-case hex.
        mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(mContext, false, mGattCallback);
        mBluetoothDeviceAddress = address;
        // True only means the GATT object exists; the outcome arrives later as a CONNECTED or
        // DISCONNECTED broadcast.
        return true;
    }

    public void disconnect() {
        if (mBluetoothGatt != null) {
            // Keeps the GATT object so that connect() to the same address can reuse it.
            mBluetoothGatt.disconnect();
        }
    }

    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            // With the field null, the next connect() builds a fresh GATT and
            // getUartCharacteristic returns null.
            mBluetoothGatt = null;
        }
    }

    /**
     * 打开 TX 通知，设备的数据由 onCharacteristicChanged 收到
     */
    public boolean enableTXNotification() {
        BluetoothGattCharacteristic txChar = getUartCharacteristic(TX_CHAR_UUID);
        // setCharacteristicNotification only enables local delivery to onCharacteristicChanged;
        // the descriptor write below is what tells the device to notify.
        if (txChar == null || !mBluetoothGatt.setCharacteristicNotification(txChar, true)) {
            return false;
        }
        BluetoothGattDescriptor descriptor = txChar.getDescriptor(CCCD);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // True means the write was started, not that the device accepted it.
        return mBluetoothGatt.writeDescriptor(descriptor);
    }

    /**
     * 向 RX 写数据
     */
    public boolean writeRXCharacteristic(byte[] value) {
        BluetoothGattCharacteristic rxChar = getUartCharacteristic(RX_CHAR_UUID);
        if (rxChar == null) {
            return false;
        }
        rxChar.setValue(value);
        return mBluetoothGatt.writeCharacteristic(rxChar);
    }

    /**
     * 已发现的 UART 服务中的特征，未连接或未发现时为 null
     */
    private BluetoothGattCharacteristic getUartCharacteristic(UUID uuid) {
        // Null before connect, after close, and until discovery has found the UART service.
        BluetoothGattService rxService = mBluetoothGatt == null ? null : mBluetoothGatt.getService(RX_SERVICE_UUID);
        return rxService == null ? null : rxService.getCharacteristic(uuid);
    }
}
