package dev.lannotia.stubs;

import android.content.pm.PackageInfo;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowWebView;

import java.security.Security;

/**
 * Stand-in for the parts of the device that every Robolectric run of the app needs, set up before
 * each run (registered in META-INF/services): the WebView provider's current package, which
 * Capacitor's Bridge reads to check the WebView version (part 2 of 2 of the WebView stand-in, with
 * ServiceWorkerControllerShadow), and the Android Keystore, as the "AndroidKeyStore" provider.
 */
public class DeviceHostSetup implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        if (Security.getProvider(AndroidKeyStoreProvider.NAME) == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
    }
}
