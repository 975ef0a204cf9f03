package dev.lannotia.mobile;

import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register Lannotia-local native plugins BEFORE super so the bridge knows them on start.
        registerPlugin(CompanionTransportPlugin.class);
        registerPlugin(KeystoreVaultPlugin.class);
        registerPlugin(UpdateInstallerPlugin.class);
        super.onCreate(savedInstanceState);

        // Under DEBUG, WebView TLS errors are ignored so self-signed dev origins load. Otherwise the
        // default TLS error handling applies.
        // This runs after super.onCreate, which creates bridge. Subclassing BridgeWebViewClient
        // keeps the bridge's request handling; only the TLS error callback changes.
        bridge.getWebView().setWebViewClient(new BridgeWebViewClient(bridge) {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                if (BuildConfig.DEBUG) {
                    handler.proceed();
                } else {
                    super.onReceivedSslError(view, handler, error);
                }
            }
        });
    }
}
