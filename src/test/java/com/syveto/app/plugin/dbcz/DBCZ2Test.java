/*
 * Drives the DBCZ2 plugin through the page bridge in Example, with a UartDevice at ADDRESS that
 * answers each byte plus one. It checks reply strings, toasts and BluetoothControlUtil state for
 * these cases: linking, sending, disconnecting, relinking, permission and enable prompts, an
 * absent device, empty arguments, destroy, and a missing adapter. In Cordova's message text a
 * string payload follows " s", so endsWith(" ssuccess") checks for the text success.
 */
package com.syveto.app.plugin.dbcz;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.syveto.app.plugin.dbcz.ble.utils.BluetoothControlUtil;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DBCZ2Test {
    /**
     * Upper case with colons; tests pass lower-case or colon-free forms and expect this form to be
     * stored.
     */
    static final String ADDRESS = "AA:BB:CC:DD:EE:01";
    final Example host = new Example();
    UartDevice device;

    @Before
    public void setUp() throws Exception {
        // Permission is granted and the adapter is on, so a link needs no prompts; the permission
        // test undoes both.
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The device hooks the adapter's connection for this address before any link is made.
        device = new UartDevice(ADDRESS);
        host.start();
    }

    @After
    public void tearDown() {
        host.webView.handleDestroy();
    }

    /**
     * Posts the call, then waits up to 40 s for the next message the page receives.
     */
    String call(String action, String arg) {
        host.call(action, arg);
        return host.reply();
    }

    boolean toasted(String text) {
        // The supplier gives null until the toast has shown, so await keeps running the main
        // looper until then.
        return host.await(() -> ShadowToast.showedToast(text) ? true : null) != null;
    }

    @Test
    public void linkTakesEitherAddressFormAndRepliesAtOnceWhenLinked() {
        assertTrue(call("action_link_blue_tooth", "aa:bb:cc:dd:ee:01").endsWith(" ssuccess"));
        assertEquals(ADDRESS, BluetoothControlUtil.getInstance().getCurrentAddress());
        assertTrue(call("action_link_blue_tooth", "aabbccddee01").endsWith(" ssuccess"));
        assertTrue(toasted("已经连接当前设备"));
    }

    @Test
    public void orderIsWrittenWithoutSpacesAndTheReplyComesBackInHex() {
        call("action_link_blue_tooth", ADDRESS);
        // The device adds one to each byte: 0x0A gives 0x0B, 0x1B gives 0x1C, and 0xFF wraps to
        // 0x00, so the reply reads "0B1C00".
        assertTrue(call("action_send_order", "0a 1B ff").endsWith(" s0B1C00"));
        // received() is RX's last value, so the spaces and lower case of the order never reached
        // the device.
        assertArrayEquals(new byte[]{0x0A, 0x1B, (byte) 0xFF}, device.received());
    }

    @Test
    public void disconnectRepliesOnceTheLinkIsDownAndStaysDown() {
        call("action_link_blue_tooth", ADDRESS);
        assertTrue(call("action_disconnect_bluetooth", null).endsWith(" ssuccess"));
        assertTrue(toasted("蓝牙失去连接"));
        // Lets the pending state change land before the flag is read.
        shadowOf(getMainLooper()).idle();
        assertFalse(BluetoothControlUtil.getInstance().getConnectState());
        assertTrue(call("action_disconnect_bluetooth", null).endsWith(" s未连接，不需要断开"));
    }

    @Test
    public void lostLinkComesBackToTheSameDevice() {
        call("action_link_blue_tooth", ADDRESS);
        device.drop();
        assertTrue(toasted("蓝牙失去连接"));
        // Waits for the flag to become true again, that is, for the link to the same address to be
        // rebuilt without a new link call.
        assertNotNull(host.await(() -> BluetoothControlUtil.getInstance().getConnectState() ? true : null));
        // 0x01 plus one is 0x02, which shows that the rebuilt link carries both writes and
        // notifications.
        assertTrue(call("action_send_order", "01").endsWith(" s02"));
    }

    @Test
    public void linkAsksForPermissionAndBluetoothAndStopsWhenRefused() throws Exception {
        shadowOf(host.activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        host.call("action_link_blue_tooth", ADDRESS);
        host.answerPermission(false);
        assertTrue(toasted("获取权限失败"));
        assertTrue(host.reply().endsWith(" serror"));
        host.call("action_link_blue_tooth", ADDRESS);
        // answerPermission(true) also grants the permission on the application, so the third call
        // below asks only for Bluetooth.
        host.answerPermission(true);
        host.answerEnable(Activity.RESULT_CANCELED);
        assertTrue(toasted("连接蓝牙设备需要开启蓝牙"));
        assertTrue(host.reply().endsWith(" serror"));
        host.call("action_link_blue_tooth", ADDRESS);
        // answerEnable turns the adapter on before handing RESULT_OK back.
        host.answerEnable(Activity.RESULT_OK);
        assertTrue(host.reply().endsWith(" ssuccess"));
    }

    @Test
    public void linkToAnAbsentDeviceFailsAfterTheTimeoutAndLeavesTheBridgeFree() throws Exception {
        // No UartDevice owns this address, so the link never completes.
        host.call("action_link_blue_tooth", "AA:BB:CC:DD:EE:02");
        CountDownLatch linking = new CountDownLatch(1), bridgeFree = new CountDownLatch(1);
        // The bridge thread runs tasks in order, so this countdown runs only after exec for the
        // link has returned.
        host.javaBridge.post(linking::countDown);
        linking.await();
        // This delayed task runs within the 5 s wait only if the pending link is not holding the
        // bridge thread.
        host.javaBridge.postDelayed(bridgeFree::countDown, 1000);
        // Advances the main looper clock by one second; reply() then keeps advancing it until the
        // timeout reply arrives.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(bridgeFree.await(5, TimeUnit.SECONDS));
        assertTrue(host.reply().endsWith(" serror"));
    }

    @Test
    public void emptyArgumentsAndNoLinkAreRefused() {
        // Both the empty string and the text null count as a missing address.
        assertTrue(call("action_link_blue_tooth", "").endsWith(" saddress null"));
        assertTrue(call("action_link_blue_tooth", "null").endsWith(" saddress null"));
        assertTrue(call("action_send_order", "").endsWith(" sorder null"));
        // With no link, the test checks the toast rather than a reply; RX is never written, so
        // received() stays null.
        host.call("action_send_order", "0A");
        assertTrue(toasted("请先连接蓝牙设备"));
        assertNull(device.received());
    }

    @Test
    public void destroyDropsTheLinkAndUnregistersTheReceivers() {
        call("action_link_blue_tooth", ADDRESS);
        host.webView.handleDestroy();
        assertFalse(BluetoothControlUtil.getInstance().getConnectState());
        // Sent by value after destroy; the flag staying false once the looper has run shows that
        // nothing still acts on this action.
        LocalBroadcastManager.getInstance(host.activity).sendBroadcast(new Intent("com.xyw.action.START_WRITE_SERVER"));
        shadowOf(getMainLooper()).idle();
        assertFalse(BluetoothControlUtil.getInstance().getConnectState());
    }

    @Test
    public void initializeWithoutBluetoothToasts() {
        // Takes Bluetooth support away after setUp has run, so no adapter is found when linking.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertTrue(call("action_link_blue_tooth", ADDRESS).endsWith(" serror"));
        assertTrue(toasted("不支持蓝牙设备"));
    }
}
