package dev.lannotia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startRegistersThePluginsAndLoadsTheLocalStartUrl() {
        Bridge bridge = new AppBridge().bridge;
        for (String name : new String[] { "CompanionTransport", "LannotiaKeystore", "UpdateInstaller" }) {
            assertNotNull(name, bridge.getPlugin(name));
        }
        assertEquals("https://localhost", shadowOf(bridge.getWebView()).getLastLoadedUrl());
    }

    @Test
    public void debugBuildProceedsPastWebViewTlsErrors() {
        WebView webView = new AppBridge().bridge.getWebView();
        // An array holds the flag so the anonymous handler can set it.
        boolean[] proceeded = { false };
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                proceeded[0] = true;
            }
        };
        // The test assumes a debug build, since proceeding past TLS errors is what it expects only
        // there.
        assertTrue(BuildConfig.DEBUG);
        shadowOf(webView).getWebViewClient().onReceivedSslError(webView, handler,
            new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, "https://localhost/"));
        assertTrue(proceeded[0]);
    }
}
