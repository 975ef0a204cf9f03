package dev.lannotia.mobile;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import org.json.JSONException;
import org.robolectric.Robolectric;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Starts MainActivity under Robolectric and calls its plugins through the bridge it created, the way
 * the web app does: {@code bridge.callPluginMethod} with a PluginCall whose MessageHandler keeps
 * each result instead of posting it to the WebView.
 */
final class AppBridge {

    final Bridge bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
    private int nextCallbackId;

    /** One call's results in arrival order; a kept-alive listener call gets one per event. */
    final class Call extends MessageHandler {
        private final BlockingQueue<JSObject> results = new LinkedBlockingQueue<>();

        Call() {
            super(bridge, bridge.getWebView(), null);
        }

        @Override
        public void sendResponseMessage(PluginCall call, PluginResult successResult, PluginResult errorResult) {
            try {
                JSObject result = new JSObject();
                if (errorResult != null) {
                    result.put("error", new JSObject(errorResult.toString()).getString("message"));
                } else {
                    result.put("data", successResult == null ? new JSObject() : new JSObject(successResult.toString()));
                }
                results.add(result);
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
        }

        /** The next result, waited for (bounded) while the main looper idles. */
        JSObject next() throws InterruptedException {
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
            while (System.nanoTime() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                JSObject result = results.poll(10, TimeUnit.MILLISECONDS);
                if (result != null) {
                    return result;
                }
            }
            throw new AssertionError("no plugin result within 30 s");
        }
    }

    Call send(String plugin, String method, JSObject data) {
        Call handler = new Call();
        bridge.callPluginMethod(plugin, method,
            new PluginCall(handler, plugin, "test-" + nextCallbackId++, method, data));
        return handler;
    }

    /** The data the call resolved with; fails when it rejected. */
    JSObject resolve(String plugin, String method, JSObject data) throws InterruptedException {
        JSObject result = send(plugin, method, data).next();
        assertNull("rejected: " + result.getString("error"), result.getString("error"));
        return result.getJSObject("data");
    }

    /** The message the call rejected with; fails when it resolved. */
    String reject(String plugin, String method, JSObject data) throws InterruptedException {
        JSObject result = send(plugin, method, data).next();
        assertNotNull("resolved: " + result.getJSObject("data"), result.getString("error"));
        return result.getString("error");
    }
}
