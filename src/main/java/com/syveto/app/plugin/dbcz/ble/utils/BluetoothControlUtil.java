/*
 * Process-wide holder of the linked address and the link flag, both of which are set by callers
 * and never changed here. It also carries one exchange: writeData parses hex into bytes for RX and
 * remembers the Handler. onSendResult, which BluetoothControl calls for each notification, then
 * passes the bytes to that Handler.
 */
package com.syveto.app.plugin.dbcz.ble.utils;

import android.os.Handler;

import com.syveto.app.plugin.dbcz.ble.manager.BluetoothControl;
import com.syveto.app.plugin.dbcz.ble.service.BluetoothLeService;

/**
 * 当前连接的设备、连接状态，写数据并把设备的回复交给写数据时的 Handler
 */
public class BluetoothControlUtil implements BluetoothControl.OnSendResultListener {
    private static BluetoothControlUtil instance;
    private String currentAddress;
    private volatile boolean connectState = false;
    /**
     * Only the latest writeData's Handler is kept, so a reply to an earlier write goes to
     * whichever Handler was passed last.
     */
    private Handler mHandler;

    public static synchronized BluetoothControlUtil getInstance() {
        if (instance == null) {
            instance = new BluetoothControlUtil();
        }
        return instance;
    }

    public String getCurrentAddress() {
        return currentAddress;
    }

    public void setCurrentAddress(String currentAddress) {
        this.currentAddress = currentAddress;
    }

    public boolean getConnectState() {
        return connectState;
    }

    public void setConnectState(boolean connectState) {
        this.connectState = connectState;
    }

    /**
     * 写数据
     *
     * @param hex     十六进制字符串
     * @param handler 接收回复（what = 110, obj = byte[]）
     */
    public void writeData(String hex, Handler handler) {
        mHandler = handler;
        // hex must be pairs with no spaces; for example, "0A1B" becomes {0x0A, 0x1B}.
        BluetoothLeService.getInstance().writeRXCharacteristic(DataProcessUtil.getInstance().hexString2Bytes(hex));
    }

    @Override
    public void onSendResult(byte[] data) {
        if (mHandler != null) {
            // Message what is 110 and obj is the raw bytes; sendToTarget delivers the message on
            // the Handler's own looper.
            mHandler.obtainMessage(110, data).sendToTarget();
        }
    }
}
