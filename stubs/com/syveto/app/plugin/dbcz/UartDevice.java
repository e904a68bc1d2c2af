/*
 * Stand-in for the Bluetooth LE device, not part of the plugin: a peripheral at one address on
 * Robolectric's Bluetooth shadows. It accepts each link, offers the UART service, lets TX notify once
 * the central has switched it on, and answers each write to RX on TX with every byte plus one.
 */
package com.syveto.app.plugin.dbcz;

import static com.syveto.app.plugin.dbcz.ble.service.BluetoothLeService.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.Arrays;

public class UartDevice extends BluetoothGattCallback {
    private final String address;
    private final BluetoothGattService service = new BluetoothGattService(RX_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(RX_CHAR_UUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
    private final BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(TX_CHAR_UUID,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
    private final BluetoothGattDescriptor cccd = new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE);
    private BluetoothGatt gatt;
    private BluetoothGattCallback central;

    public UartDevice(String address) {
        this.address = address;
        tx.addDescriptor(cccd);
        service.addCharacteristic(rx);
        service.addCharacteristic(tx);
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)).setGattConnectionInterceptor(newGatt -> {
            gatt = newGatt;
            central = shadowOf(gatt).getGattCallback();
            shadowOf(gatt).setGattCallback(this);
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).allowCharacteristicNotification(tx);
            shadowOf(gatt).notifyConnection(address);
        });
    }

    /** Drops the link, as a device going out of range does. */
    public void drop() {
        shadowOf(gatt).notifyDisconnection(address);
    }

    /** The last bytes written to RX. */
    public byte[] received() {
        return rx.getValue();
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        central.onConnectionStateChange(gatt, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        central.onServicesDiscovered(gatt, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        central.onCharacteristicWrite(gatt, characteristic, status);
        if (characteristic == rx && Arrays.equals(cccd.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            byte[] reply = rx.getValue().clone();
            for (int i = 0; i < reply.length; i++) {
                reply[i]++;
            }
            tx.setValue(reply);
            central.onCharacteristicChanged(gatt, tx);
        }
    }
}
