package com.valmelor.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Launches MainActivity as Android does and calls the app the way the page does. */
final class AppHarness {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;

    private AppHarness(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    static AppHarness launch() {
        PageWebView.scripts.clear();
        PageWebView.page = script -> "null";
        // The device's part: an installed WebView package, which Capacitor checks at start.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // As on a device, the window shown gets the focus.
        return new AppHarness(Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true));
    }

    WebView webView() {
        return activity.getWebView();
    }

    Object javascriptInterface(String name) {
        return shadowOf(webView()).getJavascriptInterface(name);
    }

    /**
     * Calls a method of the ValmelorAndroid interface on a thread of its own, as the WebView's
     * JavaScript thread does, while the main looper runs.
     */
    Object js(String method, Object... args) throws Exception {
        Object target = javascriptInterface("ValmelorAndroid");
        java.lang.reflect.Method found = null;
        for (java.lang.reflect.Method candidate : target.getClass().getMethods()) if (candidate.getName().equals(method)) found = candidate;
        found.setAccessible(true);
        java.lang.reflect.Method chosen = found;
        java.util.concurrent.FutureTask<Object> task = new java.util.concurrent.FutureTask<>(() -> chosen.invoke(target, args));
        new Thread(task, "JavaBridge").start();
        waitFor(task::isDone, 10_000);
        shadowOf(Looper.getMainLooper()).idle();
        return task.get();
    }

    /** Posts a plugin call as Capacitor's page does and returns the first answer that reaches the page. */
    JSONObject call(String pluginId, String method, JSONObject options) throws Exception {
        return answer(post(pluginId, method, options));
    }

    /** Posts a plugin call as Capacitor's page does; its answers come back under the returned callback id. */
    String post(String pluginId, String method, JSONObject options) throws Exception {
        String callbackId = UUID.randomUUID().toString();
        JSONObject message = new JSONObject().put("type", "message").put("callbackId", callbackId)
            .put("pluginId", pluginId).put("methodName", method).put("options", options);
        ((MessageHandler) javascriptInterface("androidBridge")).postMessage(message.toString());
        return callbackId;
    }

    static JSONObject answer(String callbackId) throws Exception {
        JSONObject[] answer = new JSONObject[1];
        waitFor(() -> (answer[0] = answerTo(callbackId)) != null, 60_000);
        return answer[0];
    }

    /** Every answer that reached the page under the callback id, such as a listener's events. */
    static List<JSONObject> answersTo(String callbackId) {
        List<JSONObject> answers = new ArrayList<>();
        for (String script : PageWebView.scripts) {
            if (!script.startsWith("window.Capacitor.fromNative(")) continue;
            try {
                JSONObject data = new JSONObject(script.substring(28, script.length() - 1));
                if (callbackId.equals(data.optString("callbackId"))) answers.add(data);
            } catch (Exception ignored) {
            }
        }
        return answers;
    }

    static JSONObject answerTo(String callbackId) {
        List<JSONObject> answers = answersTo(callbackId);
        return answers.isEmpty() ? null : answers.get(0);
    }

    /** Runs the main looper until the condition holds, as the device's main thread would. */
    static void waitFor(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(10);
        }
    }

    /** The data of a call that resolved. */
    static JSONObject data(JSONObject answer) throws Exception {
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.optJSONObject("data");
    }

    /** The message of a call that was rejected: the code, where a plugin rejects with one alone. */
    static String code(JSONObject answer) throws Exception {
        assertFalse(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }

    /** The code of a call that was rejected with a message and a code. */
    static String errorCode(JSONObject answer) throws Exception {
        assertFalse(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("code");
    }
}
