/*
 * Drives the CompanionTransport plugin through AppBridge as the web app would, against
 * DesktopHostServer instances listening on loopback. The tests cover three areas: TCP reachability
 * probes, HTTPS requests pinned to the host's root certificate with their rejection prefixes, and
 * connectivity events from a registered network callback. A test that starts a host keeps it in
 * the host field so that stopHost closes it after the test, even when an assertion fails first.
 */
package dev.lannotia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.getcapacitor.JSObject;

import dev.lannotia.stubs.DesktopHostServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.net.InetAddress;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class CompanionTransportPluginTest {

    private static final String PLUGIN = "CompanionTransport";

    /**
     * JUnit makes a new test instance for each test method, so each test starts its own
     * MainActivity and bridge.
     */
    private final AppBridge app = new AppBridge();
    /**
     * Stays null in tests that start no host, which is why stopHost checks for null.
     */
    private DesktopHostServer host;

    @After
    public void stopHost() {
        if (host != null) host.close();
    }

    /**
     * Binds an ephemeral loopback port and closes it when the try block ends, so the returned port
     * has no listener and a connect to it is refused unless something else binds it in between.
     */
    private static int closedPort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /**
     * Fills every argument a pinned request takes from the target, with host 127.0.0.1. Tests
     * remove or overwrite single keys to provoke each failure.
     */
    private JSObject request(DesktopHostServer target, String method, String path) {
        return new JSObject().put("host", "127.0.0.1").put("port", target.port()).put("path", path)
            .put("method", method).put("pin", target.pin()).put("rootCertPem", target.rootPem());
    }

    @Test
    public void probeReportsWhetherAPortAcceptsAndRejectsAnInvalidTarget() throws Exception {
        // The socket never calls accept, yet a connect succeeds because the system queues it in
        // the backlog of 1, and that is enough for probe to report reachable.
        try (ServerSocket listening = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            JSObject open = new JSObject().put("host", "127.0.0.1").put("port", listening.getLocalPort());
            assertTrue(app.resolve(PLUGIN, "probe", open).getBool("reachable"));
        }
        JSObject closed = new JSObject().put("host", "127.0.0.1").put("port", closedPort());
        assertFalse(app.resolve(PLUGIN, "probe", closed).getBool("reachable"));

        // An empty host and port 0 both give the same rejection as each other, and neither is
        // reported as merely unreachable.
        assertEquals("io-error: invalid probe target",
            app.reject(PLUGIN, "probe", new JSObject().put("host", "").put("port", 80)));
        assertEquals("io-error: invalid probe target",
            app.reject(PLUGIN, "probe", new JSObject().put("host", "127.0.0.1").put("port", 0)));
    }

    @Test
    public void pinnedRequestResolvesWithTheHostsStatusAndText() throws Exception {
        // The leaf's CN is the name the trust manager expects of the host. The impostor further
        // down differs only in this name.
        host = new DesktopHostServer(PinningTrustManager.HOST_CERT_CN);

        JSObject get = app.resolve(PLUGIN, "request", request(host, "GET", DesktopHostServer.ECHO_PATH));
        assertEquals(200, (int) get.getInteger("status"));
        assertEquals("GET /v1/echo", get.getString("text"));

        // The path is given without its leading slash yet reaches /v1/echo, so the plugin supplies
        // the slash. The é checks that the UTF-8 body survives both ways.
        JSObject post = app.resolve(PLUGIN, "request",
            request(host, "POST", "v1/echo").put("body", "{\"pair\":\"é\"}"));
        assertEquals(200, (int) post.getInteger("status"));
        assertEquals("POST /v1/echo {\"pair\":\"é\"}", post.getString("text"));

        // A 404 still resolves, so the status is handed back as data rather than turned into a
        // rejection.
        JSObject missing = app.resolve(PLUGIN, "request", request(host, "GET", "/v1/missing"));
        assertEquals(404, (int) missing.getInteger("status"));
        assertEquals("no route: /v1/missing", missing.getString("text"));
    }

    @Test
    public void requestRefusesMissingOrWrongAnchorsBadMethodsAndUnreachableOrWrongHosts() throws Exception {
        host = new DesktopHostServer(PinningTrustManager.HOST_CERT_CN);
        String path = DesktopHostServer.ECHO_PATH;

        JSObject noPin = request(host, "GET", path);
        noPin.remove("pin");
        assertTrue(app.reject(PLUGIN, "request", noPin).startsWith("pin-anchor:"));
        JSObject noRoot = request(host, "GET", path);
        noRoot.remove("rootCertPem");
        assertTrue(app.reject(PLUGIN, "request", noRoot).startsWith("pin-anchor:"));

        // The request still names this host's own root PEM, but the pin comes from another
        // server's root, so the fingerprint comparison fails.
        try (DesktopHostServer other = new DesktopHostServer(PinningTrustManager.HOST_CERT_CN)) {
            String message = app.reject(PLUGIN, "request", request(host, "GET", path).put("pin", other.pin()));
            assertTrue(message, message.contains("pin-anchor: root certificate SPKI fingerprint mismatch"));
        }

        // Lower-case "get" is refused, so the method is matched case-sensitively.
        assertEquals("io-error: unsupported method", app.reject(PLUGIN, "request", request(host, "get", path)));

        String refused = app.reject(PLUGIN, "request", request(host, "GET", path).put("port", closedPort()));
        assertTrue(refused, refused.startsWith("connect-failed:"));

        // The impostor's chain is consistent and its own root is pinned, so only the leaf CN is
        // wrong. The test asserts only that the call rejects, not which message it gives.
        try (DesktopHostServer impostor = new DesktopHostServer("someone-else")) {
            app.reject(PLUGIN, "request", request(impostor, "GET", path));
        }
    }

    @Test
    public void networkWatchDeliversConnectivityChangesUntilStopped() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.bridge.getContext()
            .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The listener call is sent first and kept open. Each networkChange event then arrives as
        // a further result on this same Call, read in order by next().
        AppBridge.Call events = app.send(PLUGIN, "addListener", new JSObject().put("eventName", "networkChange"));
        app.resolve(PLUGIN, "startNetworkWatch", new JSObject());
        // startNetworkWatch registers exactly one callback, and the test invokes it directly
        // through the shadow.
        assertEquals(1, shadowOf(connectivity).getNetworkCallbacks().size());
        ConnectivityManager.NetworkCallback callback = shadowOf(connectivity).getNetworkCallbacks().iterator().next();

        callback.onAvailable(ShadowNetwork.newInstance(1));
        assertTrue(events.next().getJSObject("data").getBool("hasConnectivity"));
        callback.onLost(ShadowNetwork.newInstance(1));
        assertFalse(events.next().getJSObject("data").getBool("hasConnectivity"));

        // INTERNET alone reports no connectivity, and adding VALIDATED turns it to true, so
        // capability changes need both before hasConnectivity is true.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        callback.onCapabilitiesChanged(ShadowNetwork.newInstance(1), capabilities);
        assertFalse(events.next().getJSObject("data").getBool("hasConnectivity"));
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        callback.onCapabilitiesChanged(ShadowNetwork.newInstance(1), capabilities);
        assertTrue(events.next().getJSObject("data").getBool("hasConnectivity"));

        app.resolve(PLUGIN, "stopNetworkWatch", new JSObject());
        // stopNetworkWatch unregisters the callback, leaving the shadow's list empty.
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
    }
}
