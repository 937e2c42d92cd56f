/*
 * Base for Robolectric tests that start MainActivity and drive its Capacitor plugins through the
 * androidBridge JavaScript interface, the same way the web layer does. post sends a message under
 * a fresh callback id, and settle drains the bridge's plugin thread. answer then steps the main
 * looper and collects each fromNative script the WebView evaluates into a map keyed by callback
 * id. call chains post and answer for calls that finish at once; subclasses use post and answer
 * separately when an answer should come later.
 */
package com.bribeno.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Starts the app and calls its plugins the way the web layer does, through the bridge. */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTest {

    protected ActivityController<MainActivity> app;
    protected MainActivity activity;
    /**
     * Kept across answer calls, so an answer seen while waiting for another id is still found
     * later.
     */
    private final Map<String, JSONObject> answers = new HashMap<>();
    private String lastScript;
    private int nextId = 0;
    private static final String ANSWER = "window.Capacitor.fromNative(";

    @Before
    public void start() {
        // A current WebView package is set on the shadow before setup, so a lookup of it while the
        // activity starts finds one.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.43";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        app = Robolectric.buildActivity(MainActivity.class).setup();
        activity = app.get();
    }

    /** Posts a call to the bridge's androidBridge handler and returns its callback id. */
    protected String post(String plugin, String method, String options) throws Exception {
        // Ids run cb1, cb2 and so on within one test instance, so every posted call has its own.
        String id = "cb" + (++nextId);
        MessageHandler handler = (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        handler.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin
                + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return id;
    }

    /** Waits until the plugins' thread has run the calls posted to it. */
    protected void settle() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        activity.getBridge().execute(done::countDown);
        // The wait is capped at ten seconds and its result is not checked, so a stuck thread lets
        // the test go on rather than hang.
        done.await(10, TimeUnit.SECONDS);
    }

    /** Lets the plugins' thread and the main looper finish, and returns the answer to `id`, or null. */
    protected JSONObject answer(String id) throws Exception {
        // The plugins' thread quits when the app closes.
        if (!activity.isDestroyed()) settle();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (!main.isIdle()) {
            main.runOneTask();
            // Each task sends at most one answer, so none is missed by reading only the last.
            String script = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
            // lastScript skips a script already read when nothing new was evaluated since; only
            // scripts with the fromNative prefix count as answers.
            if (script != null && script != lastScript && script.startsWith(ANSWER)) {
                lastScript = script;
                // Strips the prefix and the closing parenthesis, so
                // window.Capacitor.fromNative({...}) leaves the JSON {...}.
                JSONObject o = new JSONObject(script.substring(ANSWER.length(), script.length() - 1));
                answers.put(o.getString("callbackId"), o);
            }
        }
        return answers.get(id);
    }

    /** The code that a rejected call's answer carries. */
    protected static String error(JSONObject answer) throws Exception {
        return answer.getJSONObject("error").getString("code");
    }

    protected JSONObject call(String plugin, String method, String options) throws Exception {
        return answer(post(plugin, method, options));
    }
}
