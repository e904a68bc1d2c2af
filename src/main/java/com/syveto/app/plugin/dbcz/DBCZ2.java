/*
 * Exposes a Cordova plugin that connects to one Bluetooth LE device by MAC address, writes hex
 * commands to it, and disconnects on request. execute takes each call from the page and stores its
 * CallbackContext in a field. The connect check, the write reply, the disconnect check and the
 * "already connected" path all answer through that field, so they answer whichever call came last.
 * Connection state and the current address live in the BluetoothControlUtil singleton; broadcasts
 * from the BLE service change that state, and two polling runnables watch it to decide success or
 * error. The permission and enable-Bluetooth prompts re-enter openBlueTooth through their result
 * callbacks.
 */
package com.syveto.app.plugin.dbcz;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.syveto.app.plugin.dbcz.ble.manager.BluetoothControl;
import com.syveto.app.plugin.dbcz.ble.service.BluetoothLeService;
import com.syveto.app.plugin.dbcz.ble.utils.BluetoothControlUtil;
import com.syveto.app.plugin.dbcz.ble.utils.DataProcessUtil;
import com.syveto.app.plugin.dbcz.commonUtil.BleBluetoothUtil;
import com.syveto.app.plugin.dbcz.commonUtil.IBluetoothUtil;

import java.lang.ref.WeakReference;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class DBCZ2 extends CordovaPlugin {
    private String TAG = "DBCZ2";
    /**
     * These action names must match the strings the page passes to execute; for any other action,
     * execute returns false.
     */
    private static final String ACTION_LINK_BLUE_TOOTH = "action_link_blue_tooth";
    private static final String ACTION_SEND_ORDER = "action_send_order";
    private static final String ACTION_DISCONNECT_BLUETOOTH = "action_disconnect_bluetooth";
    /**
     * 开启蓝牙的 requestCode
     */
    public static final int REQUEST_OPEN_BT_CODE = 0x01;
    /**
     * 粗略位置权限
     */
    private static final int REQUESTCODE_COARSE_LOCATION = 0x02;
    private static final String PERMISSION_COARSE_LOCATION = Manifest.permission.ACCESS_COARSE_LOCATION;
    private CallbackContext callbackContext;
    private BluetoothControl mBluetoothControl;
    private BlueBroadcastReceiver mBlueBroadcastReciver;
    /**
     * Time in milliseconds when the current connect attempt began; 0 means no attempt is running.
     * CheckConnectState sets it if it is still 0 and resets it to 0 when it finishes.
     */
    private long startLinkTime = 0;
    /**
     * Connect timeout in seconds. It is only assigned in execute, where a value of 0 or less
     * becomes 30, so the connect check waits at most 30 000 ms.
     */
    private int connectTimeOut;
    /**
     * Set by disConnect so the disconnect broadcast can tell a requested disconnect from a lost
     * link; the receiver clears it again.
     */
    private boolean disconnectByUser = false;
    /**
     * Seconds CheckDisconnectState waits for confirmation, so 5 gives a 5000 ms limit.
     */
    private int disconnectByUserOutTime = 5;
    /**
     * Holds the normalized form built in execute, such as "AA:BB:CC:DD:EE:FF"; the scan callback
     * and the permission and enable results read this field rather than a parameter.
     */
    private String addressToConnect;//被连接的地址
    private IBluetoothUtil bluetoothUtil;
    private static final int DISCONNECT_BY_USER_STATE_ING = 0;
    private static final int DISCONNECT_BY_USER_STATE_SUCCESS = 1;
    /**
     * Changes from ING to SUCCESS only in the disconnect broadcast handler; disConnect resets it
     * to ING before each check.
     */
    private int disconnect_by_user_state = DISCONNECT_BY_USER_STATE_ING;

    private int PERMISSION_DENIED_ERROR = PackageManager.PERMISSION_DENIED;

    /**
     * 蓝牙广播接收器
     */
    private static class BlueBroadcastReceiver extends BroadcastReceiver {
        /**
         * A weak reference, so the registered receiver does not keep the plugin alive; once the
         * plugin is collected, broadcasts are ignored.
         */
        private WeakReference<DBCZ2> weakReference;

        public BlueBroadcastReceiver(DBCZ2 dbcz2) {
            weakReference = new WeakReference<DBCZ2>(dbcz2);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            DBCZ2 dbcz2 = weakReference.get();
            if (dbcz2 != null) {
                String action = intent.getAction();
                // Only the START_WRITE_SERVER broadcast below marks the link as connected; a GATT
                // connection alone is only logged, so CheckConnectState keeps waiting until that
                // later broadcast.
                if (action.equals("com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED")) {
                    Log.i(dbcz2.TAG, "ACTION_GATT_CONNECTED 蓝牙连接");
                } else if (action.equals("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED")) {
                    // The reconnect uses the address still held by BluetoothControlUtil.
                    // disConnect clears isAutoDis before it disconnects, so this branch is skipped
                    // after a requested disconnect.
                    if (dbcz2.isAutoDis) {
                        // 非用户主动断开时尝试自动重连
                        BluetoothLeService.getInstance().connect(BluetoothControlUtil.getInstance().getCurrentAddress());
                    }
                    BluetoothControlUtil.getInstance().setConnectState(false);
                    dbcz2.showToast("蓝牙失去连接");
                    // A disconnect requested through disConnect is confirmed here, which lets
                    // CheckDisconnectState stop polling and report success.
                    if (dbcz2.disconnectByUser) {
                        dbcz2.disconnect_by_user_state = DISCONNECT_BY_USER_STATE_SUCCESS;
                        dbcz2.disconnectByUser = false;
                    }
                } else if (action.equals("com.xyw.action.START_WRITE_SERVER")) {
                    BluetoothControlUtil.getInstance().setConnectState(true);
                    Log.i(dbcz2.TAG, "蓝牙准备就绪");
                    // Turns auto-reconnect back on after a requested disconnect had turned it off.
                    dbcz2.isAutoDis = true;
                    dbcz2.showToast("蓝牙连接成功");
                }
            }
        }
    }

    /**
     * 设定连接成功/失败 响应
     */
    private static class CheckConnectState implements Runnable {
        private WeakReference<DBCZ2> weakReference;

        public CheckConnectState(DBCZ2 dbcz2) {
            weakReference = new WeakReference<DBCZ2>(dbcz2);
        }

        @Override
        public void run() {
            DBCZ2 dbcz2 = weakReference.get();
            if (dbcz2 != null) {
                //设定连接开始时间
                if (dbcz2.startLinkTime == 0) {
                    dbcz2.startLinkTime = System.currentTimeMillis();
                }
                //轮询等待是否连接成功或已经超时（连接时间>超时时间）
                while (!BluetoothControlUtil.getInstance().getConnectState() && System.currentTimeMillis() - dbcz2.startLinkTime < dbcz2.connectTimeOut * 1000) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // The scan started by openBlueTooth is stopped on both outcomes.
                if (dbcz2.bluetoothUtil != null) {
                    dbcz2.bluetoothUtil.stopScan();
                }
                // On failure, resetBluetooth disconnects, unregisters both receivers and
                // initializes the service again.
                if (!BluetoothControlUtil.getInstance().getConnectState()) {
                    dbcz2.callbackContext.error("error");
                    Log.e(dbcz2.TAG, "ERROR");
                    // 连接不上，尝试重新置位下蓝牙
                    dbcz2.resetBluetooth();
                } else {
                    dbcz2.callbackContext.success("success");
                }
                // Clearing the start time lets the next attempt measure its timeout from its own
                // start.
                dbcz2.startLinkTime = 0;
            }
        }
    }

    /**
     * 主动断开以后确认蓝牙连接是否真的已经断开
     */
    private static class CheckDisconnectState implements Runnable {
        private WeakReference<DBCZ2> weakReference;

        public CheckDisconnectState(DBCZ2 dbcz2) {
            weakReference = new WeakReference<DBCZ2>(dbcz2);
        }

        @Override
        public void run() {
            DBCZ2 dbcz2 = weakReference.get();
            if (dbcz2 != null) {
                // Any of three conditions ends the wait: the receiver has confirmed the
                // disconnect, 5 seconds have passed, or the shared connect state is false.
                // disConnect itself clears that state right after posting this check.
                long startTime = System.currentTimeMillis();
                //轮询等待是否断开成功或已经超时
                while (dbcz2.disconnect_by_user_state == DISCONNECT_BY_USER_STATE_ING && (System.currentTimeMillis() - startTime) < dbcz2.disconnectByUserOutTime * 1000 && BluetoothControlUtil.getInstance().getConnectState()) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        // 忽略中断，继续轮询
                    }
                }
                // Either signal counts as disconnected, so a cleared connect state reports success
                // even without the broadcast.
                if (dbcz2.disconnect_by_user_state == DISCONNECT_BY_USER_STATE_SUCCESS || !BluetoothControlUtil.getInstance().getConnectState()) {
                    dbcz2.callbackContext.success("success");
                } else {
                    dbcz2.callbackContext.error("error");
                }
                // Removes any still-queued posts of this runnable from the handler.
                dbcz2.mHandler.removeCallbacks(this);
            }
        }
    }

    /**
     * BluetoothControlUtil.writeData is given this handler; messages whose what is 110 carry a
     * byte array in obj, which is forwarded to the page.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 110:
                    byte[] data = (byte[]) msg.obj;
                    String strData = DataProcessUtil.getInstance().bytes2HexString(data);
                    // The page receives the bytes as an unspaced hex string built by
                    // DataProcessUtil.
                    callbackContext.success(strData);
                    String newData = "";
                    // Builds a spaced copy for the log only. For "A1B2C3" the loop runs twice,
                    // giving "A1 B2 ", and the last pair is then appended, giving "A1 B2 C3".
                    for (int i = 0; i < strData.length() / 2 - 1; i++) {
                        newData += strData.substring(i * 2, (i + 1) * 2) + " ";
                    }
                    newData += strData.substring(strData.length() - 2, strData.length());
                    Log.e(TAG, "new Data===" + newData);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * True lets an unexpected disconnect broadcast reconnect; disConnect sets it false and the
     * ready broadcast sets it true again.
     */
    private boolean isAutoDis = true;


    @Override
    public boolean execute(String action, JSONArray args, CallbackContext _callbackContext) throws JSONException {
        // Each call replaces the stored callback, so results of an earlier connect or disconnect
        // that is still running go to the newest call.
        callbackContext = _callbackContext;
        Log.i(TAG, action);
        boolean result = false;
        if (action.equals(ACTION_LINK_BLUE_TOOTH)) {
            // getString turns a JSON null into the text "null", so that case is rejected along
            // with empty input. An empty array makes getString throw JSONException out of execute.
            if (args == null || args.getString(0) == null || args.getString(0).length() == 0 || "null".equals(args.getString(0))) {
                _callbackContext.error("address null");
                return true;
            }

            // Example: "aa:bb:cc:dd:ee:ff" loses its colons and becomes "AABBCCDDEEFF". The regex
            // then adds a colon after each pair, giving "AA:BB:CC:DD:EE:FF:", and the trailing
            // colon is cut off. The result matches the form compared in the scan callback.
            addressToConnect = args.getString(0).replaceAll(":","").toUpperCase();
            String reg = "(.{2})";
            addressToConnect = addressToConnect.replaceAll(reg, "$0:");
            addressToConnect = addressToConnect.substring(0,addressToConnect.length() - 1);

            connectTimeOut = connectTimeOut <= 0 ? 30 : connectTimeOut;

            // The answer comes later through callbackContext: from the connect check, from the
            // permission or enable results, or from isLinkTargetDevices when the device is already
            // connected.
            openBlueTooth(addressToConnect);//连接

            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                }
            });
            result = true;
        } else if (action.equals(ACTION_SEND_ORDER)) {
            // 发送指令
            if (args == null || args.getString(0) == null || args.getString(0).length() == 0 || "null".equals(args.getString(0))) {
                _callbackContext.error("order null");
                return true;
            }
            // writeData removes spaces, so "A1 B2" is sent as "A1B2".
            writeData(args.getString(0));
            result = true;
        } else if (action.equals(ACTION_DISCONNECT_BLUETOOTH)) {//断开蓝牙连接
            // disConnect answers at once when nothing is connected; otherwise it answers through
            // CheckDisconnectState.
            disConnect();
            result = true;
        }
        return result;
    }

    /**
     * 写数据
     *
     * @param data 数据
     */
    private void writeData(String data) {
        // Writes only while the shared state says connected, which only the ready broadcast sets
        // to true.
        if (BluetoothControlUtil.getInstance().getConnectState()) {
            BluetoothControlUtil.getInstance().writeData(data.replaceAll(" ", ""), mHandler);
        } else {
            showToast("请先连接蓝牙设备");
            callbackContext.error("error");
        }
    }


    /**
     * 打开蓝牙
     */
    private void openBlueTooth(final String address) {
        // 6.0及以上版本需要动态获取权限
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1
                && !cordova.hasPermission(PERMISSION_COARSE_LOCATION)) {
            // The answer arrives in onRequestPermissionResult, which calls openBlueTooth again
            // with addressToConnect once the permission is granted.
            cordova.requestPermission(this, REQUESTCODE_COARSE_LOCATION, PERMISSION_COARSE_LOCATION);
        } else {
            // The scanner is created once and kept. Its callback compares against the field
            // addressToConnect, so it follows the latest requested address.
            if (bluetoothUtil == null) {
                bluetoothUtil = new BleBluetoothUtil() {

                    @Override
                    public void onFoundDevices(BluetoothDevice device, int rssi, byte[] scanRecord) {
                        // Scanning stops once the target appears. linkToDevices is called from
                        // here only when isLinkTargetDevices finds that device already connected.
                        if (device.getAddress().equals(addressToConnect)) {
                            if (isLinkTargetDevices(addressToConnect)) {
                                linkToDevices(device.getAddress());
                            }
                            bluetoothUtil.stopScan();
                        }
                    }
                };
            }
            // 初始化蓝牙设备
            if (bluetoothUtil.init(cordova.getActivity())) {
                Log.d(TAG, "init success");
                if (!bluetoothUtil.isEnabled()) {
                    // 没有打开蓝牙
                    Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE); //弹出对话框提示用户打开
                    // onActivityResult retries openBlueTooth if the user enables Bluetooth, and
                    // reports an error if the user cancels.
                    cordova.startActivityForResult(this, intent, REQUEST_OPEN_BT_CODE);
                } else {
                    // 如果现在已经连接其他设备了，那么就建立该设备的连接
                    if (!isLinkTargetDevices(address)) {
                        //未连接当前设备 //关联当前设备
                        bluetoothUtil.startScan();
                        // Starting the clock here means the scan and the 500 ms delay count toward
                        // the connect timeout.
                        startLinkTime = System.currentTimeMillis();
                        linkToDevices(address);
                        // The check polls until linked or timed out, so it runs on the thread pool and
                        // leaves this handler's thread free for the page's calls and the broadcasts.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                cordova.getThreadPool().execute(new CheckConnectState(DBCZ2.this));
                            }
                        }, 500);//检查是否连接成功
                    }
                }
            } else {
                showToast("Your device does not support BLE bluetooth");
                callbackContext.error("error");
            }
        }
    }

    /**
     * 判断目标设备是否已经连接
     *
     * @param address 设备地址
     * @return 是否已连接
     */
    public boolean isLinkTargetDevices(String address) {
        // Three outcomes: when nothing is connected it returns false. When another address is
        // connected it disconnects that device and returns false, so the caller connects anew.
        // When this address is connected it sends success, shows a toast and returns true.
        if (BluetoothControlUtil.getInstance().getConnectState()) {
            if (!getCurrentAddress().equals(address)) {
                BluetoothLeService.getInstance().disconnect();
            } else {
                // 已经连接，则回调连接成功事件
                callbackContext.success("success");
                showToast("已经连接当前设备");
                return true;
            }
        }
        return false;
    }

    /**
     * 连接指定地址的设备
     *
     * @param address 设备地址
     */
    public void linkToDevices(final String address) {
        // Runs on Cordova's thread pool. If the address is already the current one, connect is
        // called only while disconnected. Otherwise the address is first stored in
        // BluetoothControlUtil, where the receiver's reconnect and isLinkTargetDevices read it.
        cordova.getThreadPool().execute(
                new Runnable() {
                    @Override
                    public void run() {
                        if (getCurrentAddress().equals(address)) {
                            if (!BluetoothControlUtil.getInstance().getConnectState()) {
                                showToast("正在连接蓝牙设备");
                                BluetoothLeService.getInstance().connect(address);
                            }
                        } else {
                            showToast("正在连接蓝牙设备");
                            BluetoothControlUtil.getInstance().setCurrentAddress(address);
                            BluetoothLeService.getInstance().connect(address);
                        }
                    }
                }
        );
    }

    /**
     * 获取当前连接的设备MAC
     *
     * @return 连接的设备地址
     */
    public String getCurrentAddress() {
        // Returns "" instead of null so callers can call equals on the result directly.
        return (BluetoothControlUtil.getInstance().getCurrentAddress() == null) ? "" : BluetoothControlUtil.getInstance().getCurrentAddress();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        //打开了系统的蓝牙
        if (requestCode == REQUEST_OPEN_BT_CODE) {
            if (resultCode == Activity.RESULT_CANCELED) {
                // 取消开启蓝牙
                showToast("连接蓝牙设备需要开启蓝牙");
                callbackContext.error("error");
            } else if (resultCode == Activity.RESULT_OK) {
                // 开启蓝牙成功
                openBlueTooth(addressToConnect);
            }
        }
    }

    private void showToast(final String msg) {
        // Posts to the UI thread because it is called from the thread pool, the broadcast receiver
        // and the handler.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(cordova.getActivity(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        for (int grantResult : grantResults) {
            // Any single denial aborts the whole request.
            if (grantResult == PERMISSION_DENIED_ERROR) {
                showToast("获取权限失败");
                callbackContext.error("error");
                return;
            }
        }
        // Only the coarse-location request code resumes the connect flow.
        switch (requestCode) {
            case REQUESTCODE_COARSE_LOCATION:
                openBlueTooth(addressToConnect);
                break;
            default:
                break;
        }
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // Bluetooth is set up when the plugin loads, before any execute call.
        initBluetooth();
    }

    /**
     * 注册广播监听器
     */
    private void registerBroadcast() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.xyw.action.START_WRITE_SERVER");
        intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED");

        // Registered with LocalBroadcastManager, so only broadcasts sent through that manager
        // inside this app reach the receiver.
        LocalBroadcastManager.getInstance(cordova.getActivity()).registerReceiver(mBlueBroadcastReciver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cleanUpBluetooth();
    }

    /**
     * 重置蓝牙
     */
    private void resetBluetooth() {
        // cleanUpBluetooth unregisters the current receiver before initBluetooth creates and
        // registers its replacement.
        cleanUpBluetooth();// 停止之后再初始化
        initBluetooth();
    }

    /**
     * 初始化蓝牙
     */
    private void initBluetooth() {
        BluetoothLeService.getInstance().init(cordova.getActivity());//通过蓝牙服务初始化蓝牙
        // The control object and its listener are created once, but its local broadcast is
        // registered on every call, matching the unregister in cleanUpBluetooth.
        if (mBluetoothControl == null) {
            mBluetoothControl = new BluetoothControl();
            mBluetoothControl.setOnSendResultListener(BluetoothControlUtil.getInstance());
        }
        mBluetoothControl.registerLocalBroadcast(cordova.getActivity());

        if (!BluetoothLeService.getInstance().initialize()) {
            showToast("不支持蓝牙设备");
        } else {
            // A receiver is created and registered only when the service initializes.
            mBlueBroadcastReciver = new BlueBroadcastReceiver(this);
            registerBroadcast();
        }
    }

    private void disConnect() {
        if (BluetoothControlUtil.getInstance().getConnectState()) {
            // The flags are set before the disconnect calls so the receiver can treat the coming
            // disconnect as requested and skip the auto-reconnect.
            disconnect_by_user_state = DISCONNECT_BY_USER_STATE_ING;
            disconnectByUser = true;
            mHandler.post(new CheckDisconnectState(this));
            isAutoDis = false;
            BluetoothLeService.getInstance().disconnect();
            BluetoothLeService.getInstance().close();
            // Clearing the address and the state leaves getCurrentAddress returning "" and the
            // write path refusing to send.
            BluetoothControlUtil.getInstance().setCurrentAddress(null);
            BluetoothControlUtil.getInstance().setConnectState(false);
        } else if (callbackContext != null) {
            // The null check covers onDestroy, where cleanUpBluetooth can run before any execute
            // call has stored a callback.
            callbackContext.success("未连接，不需要断开");
        }
    }

    /**
     * 清理
     */
    private void cleanUpBluetooth() {
        disConnect();
        if (mBluetoothControl != null) {
            mBluetoothControl.unregisterLocalBroadcast(cordova.getActivity());
        }
        LocalBroadcastManager.getInstance(cordova.getActivity()).unregisterReceiver(mBlueBroadcastReciver);
    }
}
