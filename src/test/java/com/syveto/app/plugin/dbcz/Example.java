/*
 * Builds a Cordova web view from plugin.xml on Robolectric, reads the bridge secret, and then
 * plays the page. call posts each exec to a separate JavaBridge thread. reply collects messages
 * that exec returns or that retrieveJsMessages hands over. answerPermission and answerEnable feed
 * the user's choice back through CordovaInterfaceImpl. await ties these together by running the
 * main looper while it polls, because results, toasts and Bluetooth callbacks arrive there. start
 * must run before any other helper, and run shows the order: link, answer the prompts, send,
 * disconnect.
 */
package com.syveto.app.plugin.dbcz;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import java.io.FileReader;
import java.time.Duration;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Supplier;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.ExposedJsApi;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The plugin in its host, Cordova's Android framework, with the page's part played here: it calls
 * the plugin over the JS bridge, answers the system's requests and prints each reply the page gets.
 * mvn test -Dtest=Example -Daddress=AA:BB:CC:DD:EE:FF -Dorder="0A 1B 2C"
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    final Activity activity = Robolectric.setupActivity(Activity.class);
    final CordovaInterfaceImpl cordova = new CordovaInterfaceImpl(activity);
    /**
     * Filled on the JavaBridge thread and drained on the test thread, hence a concurrent queue.
     */
    final ConcurrentLinkedQueue<String> replies = new ConcurrentLinkedQueue<>();
    CordovaWebViewImpl webView;
    ExposedJsApi bridge;
    /**
     * Must accompany every exec and retrieveJsMessages call.
     */
    int secret;
    Handler javaBridge;
    /**
     * Incremented before use, so ids run DBCZ21, DBCZ22 and so on.
     */
    int callbackId;

    @Test
    public void run() throws Exception {
        String address = System.getProperty("address", "AA:BB:CC:DD:EE:FF");
        // Created before start so that its connection hook is in place when the link is made; the
        // object itself needs no reference.
        new UartDevice(address.toUpperCase());
        start();
        call("action_link_blue_tooth", address);
        answerPermission(true);
        // The enable prompt only appears when the adapter is off, while answerPermission always
        // runs because run grants nothing beforehand.
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            answerEnable(Activity.RESULT_OK);
        }
        System.out.println("link: " + reply());
        call("action_send_order", System.getProperty("order", "0A 1B 2C"));
        System.out.println("order: " + reply());
        call("action_disconnect_bluetooth", null);
        System.out.println("disconnect: " + reply());
    }

    /** Builds the host from plugin.xml's entries and takes the bridge secret as cordova.js does. */
    void start() throws Exception {
        XmlPullParser xml = XmlPullParserFactory.newInstance().newPullParser();
        // Read from the working directory, so the run must start in the folder holding plugin.xml.
        xml.setInput(new FileReader("plugin.xml"));
        ConfigXmlParser config = new ConfigXmlParser();
        config.parse(xml);
        SystemWebViewEngine engine = new SystemWebViewEngine(activity, config.getPreferences());
        webView = new CordovaWebViewImpl(engine);
        webView.init(cordova, config.getPluginEntries(), config.getPreferences());
        WebView view = (WebView) engine.getView();
        JsPromptResult prompt = new JsPromptResult(result -> { });
        // A default value starting with "gap_init:" makes Cordova's prompt handler answer with the
        // bridge secret as decimal text.
        shadowOf(view).getWebChromeClient().onJsPrompt(view, "file:///android_asset/www/index.html", "", "gap_init:0", prompt);
        secret = Integer.parseInt(prompt.getStringResult());
        bridge = (ExposedJsApi) shadowOf(view).getJavascriptInterface("_cordovaNative");
        // exec runs on this thread rather than the main one, so the test can keep driving the main
        // looper while a call waits.
        HandlerThread thread = new HandlerThread("JavaBridge");
        thread.start();
        javaBridge = new Handler(thread.getLooper());
    }

    /** cordova.exec(ok, fail, "DBCZ2", action, [arg]) */
    void call(String action, String arg) {
        // Null gives "[]" and a value gives a one-element array; for example, "0A" becomes ["0A"].
        String args = (arg == null ? new JSONArray() : new JSONArray().put(arg)).toString();
        String id = "DBCZ2" + ++callbackId;
        javaBridge.post(() -> {
            try {
                String sent = bridge.exec(secret, "DBCZ2", action, id, args);
                // exec may hand back messages already waiting for the page; they are queued so
                // reply() returns them before pulling more.
                if (sent != null && !sent.isEmpty()) {
                    replies.add(sent);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /** The next messages the page receives, e.g. "19 S01 DBCZ21 ssuccess". */
    String reply() {
        return await(() -> {
            String sent = replies.poll();
            try {
                sent = sent != null ? sent : bridge.retrieveJsMessages(secret, false);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
            // Null or empty means nothing is pending yet, so await keeps polling.
            return sent == null || sent.isEmpty() ? null : sent;
        });
    }

    /** The user's answer to the plugin's permission request, handed back as Android does. */
    void answerPermission(boolean granted) throws Exception {
        ShadowActivity.PermissionsRequest request = await(() -> shadowOf(activity).getLastRequestedPermission());
        if (granted) {
            // Granting on the application makes later permission checks pass too; a denial leaves
            // the grants unchanged.
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        // A single result code answers the request, whatever it asked for.
        cordova.onRequestPermissionResult(request.requestCode, request.requestedPermissions, new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    /** The user's answer to the request to turn Bluetooth on. */
    void answerEnable(int resultCode) {
        ShadowActivity.IntentForResult request = await(() -> {
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            // getNextStartedActivityForResult consumes each started activity, so other requests
            // are skipped and polling continues until an enable request appears.
            return started == null || BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(started.intent.getAction()) ? started : null;
        });
        // The adapter state is set before the result is delivered, so the plugin finds Bluetooth
        // on exactly when the answer is RESULT_OK.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(resultCode == Activity.RESULT_OK);
        cordova.onActivityResult(request.requestCode, resultCode, request.intent);
    }

    /** Runs the main looper, a tenth of a second at a time, for at most 40 s, until there is a value. */
    <T> T await(Supplier<T> value) {
        // The 40 s limit is wall time, while each empty round moves the main looper clock on by
        // 100 ms; for example, a 5 s delay posted there is reached after 50 rounds.
        for (long end = System.currentTimeMillis() + 40000; System.currentTimeMillis() < end; ) {
            T found = value.get();
            if (found != null) {
                return found;
            }
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                // The short real sleep gives the bridge thread time to run between polls.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Null means nothing appeared within 40 s.
        return null;
    }
}
