package dev.lannotia.stubs;

import android.content.pm.PackageInfo;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the parts of the device that every Robolectric run of the app needs, set up before
 * each run (registered in META-INF/services): the WebView provider's current package, which
 * Capacitor's Bridge reads to check the WebView version (part 2 of 2 of the WebView stand-in, with
 * ServiceWorkerControllerShadow).
 */
public class DeviceHostSetup implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }
}
