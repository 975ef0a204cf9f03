package dev.lannotia.mobile;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

/**
 * Companion outbound transport plugin.
 *
 * Control and event fetches to the desktop host run through this plugin's own `java.net` stack
 * with a `PinningTrustManager`, so the host's certificate chain is pinned to the paired root.
 *
 * Methods:
 *   - probe  — raw TCP reachability against a candidate `host:port` within a timeout.
 *   - request — pinned HTTP request to `https://host:port<path>`; returns `{status, text}`.
 *   - startNetworkWatch / stopNetworkWatch — `ConnectivityManager.NetworkCallback` registration.
 *     Connectivity changes are delivered as a `networkChange` event (`{ hasConnectivity, localIp }`,
 *     `localIp` may be null).
 *
 * Error prefixes:
 *   - trust-manager failures (chain / signature / validity) → `pin-*`
 *   - empty TLS chain                        → `pin-empty-chain`
 *   - leaf/chain validity window             → `pin-validity`
 *   - missing pin or root certificate        → `pin-anchor`
 *   - timeout                                → `timeout`
 *   - connect refused                        → `connect-failed`
 *   - TLS failure without a typed cause      → `tls-failed`
 *   - anything else                          → `io-error`
 *   - HTTP status                            → surfaced as a resolved `{status, text}`
 *
 * `request` requires a pin AND a root cert (`pin-anchor`): the companion never connects
 * unverified.
 */
@CapacitorPlugin(name = "CompanionTransport")
public class CompanionTransportPlugin extends Plugin {

    /** Response bodies are bounded before the text reaches JS. */
    private static final int MAX_RESPONSE_BYTES = 4 * 1024 * 1024;

    /**
     * One worker thread runs every probe and request in submission order. A request can wait up to
     * 180 s, so it delays every probe and request queued behind it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;

    @Override
    public void load() {
        // This can be null if the service lookup returns nothing. startNetworkWatch rejects in
        // that case, and stopNetworkCallback does nothing.
        connectivityManager = (ConnectivityManager) bridge.getContext()
            .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Override
    protected void handleOnDestroy() {
        // A destroyed plugin keeps neither its network watch nor its worker thread.
        stopNetworkCallback();
        executor.shutdown();
    }

    // ── probe ────────────────────────────────────────────────────────────────────

    /**
     * probe({host, port, timeoutMs}) → { reachable: boolean, localIp: string|null }
     *
     * Raw TCP connect against one candidate address. `reachable` is true iff a socket connect to
     * `host:port` succeeded within `timeoutMs`; the candidate itself is never echoed back —
     * `localIp` only names one of this device's own interfaces.
     */
    @PluginMethod
    public void probe(PluginCall call) {
        final String host = call.getString("host", "");
        final Integer port = call.getInt("port");
        final Integer timeoutMs = call.getInt("timeoutMs", 1500);
        // The port must be 1..65535. A bad target rejects on the calling thread, before any work
        // is queued.
        if (host == null || host.trim().isEmpty() || port == null || port < 1 || port > 65535) {
            call.reject("io-error: invalid probe target");
            return;
        }
        // Clamped to 200..10,000 ms: 50 → 200, 30000 → 10000, 1500 stays 1500. An absent value
        // uses 1500.
        final int timeout = timeoutMs != null ? Math.max(200, Math.min(timeoutMs, 10_000)) : 1500;

        executor.execute(() -> {
            boolean reachable = false;
            try {
                Socket socket = new Socket();
                try {
                    // The host name is resolved here, on the worker thread. A failed lookup makes
                    // connect throw, and the catch below turns that into reachable = false.
                    socket.connect(new InetSocketAddress(host, port), timeout);
                    reachable = true;
                } finally {
                    // The socket is closed on both outcomes; only whether connect succeeded is
                    // kept.
                    try { socket.close(); } catch (Exception ignored) {}
                }
            } catch (Exception ignored) {
                // connect refused / timed out → not reachable (no detail leaked to the UI).
            }
            JSObject out = new JSObject();
            out.put("reachable", reachable);
            // Never echo `host` back — report only the device's own chosen IP.
            out.put("localIp", pickLocalIpv4());
            call.resolve(out);
        });
    }

    // ── request ──────────────────────────────────────────────────────────────────

    /**
     * request({host, port, path, method, headers, body, timeoutMs, pin, rootCertPem}) →
     *   { status: number, text: string }
     *
     * Opens `https://host:port<path>` with a pinning TrustManager + CN-checking hostname verifier
     * and returns the status + body text. Non-2xx responses still RESOLVE with `status` set; only
     * pin/transport/IO failures REJECT.
     */
    @PluginMethod
    public void request(PluginCall call) {
        final String host = call.getString("host", "");
        final Integer port = call.getInt("port");
        final String path = call.getString("path", "/");
        final String method = call.getString("method", "GET");
        final JSObject headers = call.getObject("headers");
        final String body = call.getString("body");
        final Integer timeoutMs = call.getInt("timeoutMs", 5000);
        final String pin = call.getString("pin");
        final String rootCertPem = call.getString("rootCertPem");

        if (host == null || host.trim().isEmpty() || port == null || port < 1 || port > 65535) {
            call.reject("io-error: invalid request target");
            return;
        }
        // The match is case-sensitive, so "get" or "post" is rejected.
        if (!"GET".equals(method) && !"POST".equals(method)) {
            call.reject("io-error: unsupported method");
            return;
        }
        // Anchor absence must NOT be treated as "trust by default" — reject before any socket opens.
        if (pin == null || pin.trim().isEmpty() || rootCertPem == null || rootCertPem.trim().isEmpty()) {
            call.reject("pin-anchor: missing pin or root certificate (refusing to connect unpinned)");
            return;
        }
        // Clamped to 500..180,000 ms: 100 → 500, 600000 → 180000. An absent value uses 5000.
        final int timeout = timeoutMs != null ? Math.max(500, Math.min(timeoutMs, 180_000)) : 5000;

        // Validation runs on the caller's thread; only the network work goes to the single worker.
        executor.execute(() -> performPinnedRequest(call, host, port, path, method, headers, body, timeout, pin, rootCertPem));
    }

    private void performPinnedRequest(
        PluginCall call,
        String host,
        int port,
        String path,
        String method,
        JSObject headers,
        String body,
        int timeout,
        String pin,
        String rootCertPem
    ) {
        HttpsURLConnection conn = null;
        // Every path through this try settles the call. Success resolves, and any Throwable,
        // including runtime errors, rejects.
        try {
            // The root is parsed and the pin checked here, before any socket exists. A bad anchor
            // throws, and no connection is attempted.
            PinningTrustManager trustManager = new PinningTrustManager(rootCertPem, pin);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // This trust manager is the only one installed, so the system trust store is not
            // consulted for this connection. The null key managers mean no client certificate is
            // offered.
            sslContext.init(null, new TrustManager[] { trustManager }, new SecureRandom());

            // A path without a leading slash gets one: "api/x" becomes "/api/x".
            String urlString = "https://" + host + ":" + port + (path.startsWith("/") ? path : "/" + path);
            URL url = new URL(urlString);
            conn = (HttpsURLConnection) url.openConnection();
            conn.setSSLSocketFactory(sslContext.getSocketFactory());
            // The requested hostname is ignored; the peer is accepted only if its leaf certificate
            // carries the desktop host CN.
            conn.setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    try {
                        X509Certificate[] peer = (X509Certificate[]) session.getPeerCertificates();
                        if (peer == null || peer.length == 0) return false;
                        // extractCn lowercases, so a leaf CN of "Lannotia-Desktop-Host" also
                        // matches the lowercase HOST_CERT_CN.
                        String cn = extractCn(peer[0].getSubjectX500Principal().getName());
                        return PinningTrustManager.HOST_CERT_CN.equals(cn);
                    } catch (Exception e) {
                        // Any failure while reading the peer certificates returns false, which
                        // fails the connection.
                        return false;
                    }
                }
            });

            // The connect and read timeouts apply separately, and the read timeout applies to each
            // blocking read. The total time can therefore exceed timeout.
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            conn.setRequestMethod(method);
            if (headers != null) {
                Iterator<String> keys = headers.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = headers.optString(key, null);
                    // A forbidden header is dropped silently rather than rejecting the call.
                    // Entries whose value comes back null are skipped.
                    if (key != null && value != null && !isForbiddenHeader(key)) {
                        conn.setRequestProperty(key, value);
                    }
                }
            }

            // A body is ignored for GET. A POST without a body sends none.
            if ("POST".equals(method) && body != null) {
                conn.setDoOutput(true);
                byte[] payload = body.getBytes("UTF-8");
                // Content-Length comes from the UTF-8 byte count, not the character count: "é" is
                // 2 bytes. This is why a caller-supplied content-length is dropped.
                conn.setFixedLengthStreamingMode(payload.length);
                OutputStream os = conn.getOutputStream();
                try {
                    os.write(payload);
                } finally {
                    try { os.close(); } catch (Exception ignored) {}
                }
            }

            int status = conn.getResponseCode();
            // A 4xx/5xx body is read from the error stream, which may be null; text then stays "".
            // The call still resolves with that status.
            InputStream input = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String text = "";
            if (input != null) {
                // Bodies longer than 4,194,304 bytes are cut at that length.
                text = readCapped(input, MAX_RESPONSE_BYTES);
            }

            JSObject out = new JSObject();
            out.put("status", status);
            out.put("text", text);
            call.resolve(out);
        } catch (Throwable t) {
            // Map the throwable to the typed error prefixes, then reject.
            call.reject(typedFailureMessage(t));
        } finally {
            // If a failure happens before openConnection, conn is null and disconnect is skipped.
            if (conn != null) {
                try { conn.disconnect(); } catch (Exception ignored) {}
            }
        }
    }

    // ── network watch ────────────────────────────────────────────────────────────

    /**
     * startNetworkWatch() → void
     *
     * Registers a `ConnectivityManager.NetworkCallback` for networks with the `INTERNET`
     * capability. Each change calls `notifyListeners("networkChange", { hasConnectivity, localIp })`;
     * `hasConnectivity` follows availability / the INTERNET + VALIDATED capabilities and `localIp`
     * is best-effort (may be null). `stopNetworkWatch` unregisters.
     */
    @PluginMethod
    public void startNetworkWatch(PluginCall call) {
        if (connectivityManager == null) {
            call.reject("io-error: connectivity service unavailable");
            return;
        }
        // A second start replaces the previous callback instead of registering another one
        // alongside it.
        stopNetworkCallback();

        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) { emitNetworkChange(true); }
            @Override
            public void onLost(Network network) { emitNetworkChange(false); }
            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                // onAvailable reports true before validation, and this callback can later report
                // false while the network stays up. Events are not deduplicated.
                boolean hasInternet = capabilities != null
                    && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                emitNetworkChange(hasInternet);
            }
        };

        try {
            NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
            connectivityManager.registerNetworkCallback(request, networkCallback);
            call.resolve();
        } catch (Exception e) {
            // After a failed registration no callback is held, so a later stop does nothing.
            networkCallback = null;
            call.reject("io-error: register network callback failed");
        }
    }

    @PluginMethod
    public void stopNetworkWatch(PluginCall call) {
        stopNetworkCallback();
        call.resolve();
    }

    private void stopNetworkCallback() {
        if (networkCallback != null && connectivityManager != null) {
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (Exception ignored) {}
            // This is cleared even if unregistering threw, so the watch always counts as stopped.
            networkCallback = null;
        }
    }

    private void emitNetworkChange(boolean hasConnectivity) {
        JSObject data = new JSObject();
        data.put("hasConnectivity", hasConnectivity);
        // The IP is sampled when each event fires, not when the watch started.
        data.put("localIp", pickLocalIpv4());        // best-effort, may be null
        notifyListeners("networkChange", data);
    }

    // ── helpers ──────────────────────────────────────────────────────────────────

    /**
     * Prefix-classifies a transport/pin failure so the JS side can map it onto its error types.
     * A PinningTrustManager failure arrives as `CertificateException` whose message already carries
     * a `pin-*` prefix and passes through verbatim. Otherwise the exception CLASS decides:
     * `SocketTimeoutException` → `timeout`, `ConnectException` → `connect-failed`, TLS-layer
     * failure without a typed cause → `tls-failed`, else `io-error`.
     */
    private static String typedFailureMessage(Throwable t) {
        // Walk the cause chain: the trust manager's CertificateException may arrive wrapped, so the
        // typed `pin-*` prefix can survive only on a cause.
        for (Throwable cur = t; cur != null; cur = cur.getCause()) {
            if (cur instanceof CertificateException && cur.getMessage() != null) {
                String m = cur.getMessage();
                if (m.startsWith("pin-")) return m;
            }
        }
        // Only the outer throwable's class is tested below. A SocketTimeoutException wrapped in
        // another exception maps to io-error.
        String msg = (t != null && t.getMessage() != null) ? t.getMessage() : "transport failure";
        if (t instanceof SocketTimeoutException) return "timeout: " + msg;
        if (t instanceof ConnectException) return "connect-failed: " + msg;
        if (t instanceof SSLException || t instanceof SSLHandshakeException)
            return "tls-failed: " + msg;
        return "io-error: " + msg;
    }

    /**
     * Best-effort local IPv4 of the device. Iterates up, non-loopback network interfaces for a
     * non-loopback private IPv4. Returns null when none is found.
     *
     * Candidate selection: a 192.168/16 address wins outright, then the first 10/8, then the first
     * 172.16-31 address.
     */
    private static String pickLocalIpv4() {
        String best10 = null;
        String best172 = null;
        try {
            Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
            while (ifaces != null && ifaces.hasMoreElements()) {
                NetworkInterface ni = ifaces.nextElement();
                if (ni == null || !ni.isUp() || ni.isLoopback()) continue;
                Enumeration<InetAddress> addrs = ni.getInetAddresses();
                while (addrs != null && addrs.hasMoreElements()) {
                    InetAddress addr = addrs.nextElement();
                    if (addr.isLoopbackAddress() || !(addr instanceof Inet4Address)) continue;
                    String ip = addr.getHostAddress();
                    if (ip == null) continue;
                    // A 192.168 address returns immediately, even if a 10/8 address was seen
                    // earlier in the iteration.
                    if (ip.startsWith("192.168.")) return ip;        // most-likely-LAN wins outright
                    if (best10 == null && ip.startsWith("10.")) best10 = ip;
                    if (best172 == null && isRfc1918172(ip)) best172 = ip;
                }
            }
        } catch (Exception ignored) {
            // fall through to best-seen / null
        }
        // If the interface walk threw partway, candidates found before the exception are still
        // used.
        if (best10 != null) return best10;
        if (best172 != null) return best172;
        return null;
    }

    /** True iff `ip` is inside RFC1918 172.16.0.0/12 (i.e. 172.16.x.x – 172.31.x.x). */
    private static boolean isRfc1918172(String ip) {
        Matcher m = Pattern.compile("^172\\.(\\d+)\\.").matcher(ip);
        if (!m.find()) return false;
        try {
            // An over-long digit run such as "172.99999999999." overflows int; that lands in the
            // catch and returns false.
            int second = Integer.parseInt(m.group(1));
            return second >= 16 && second <= 31;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** Extracts the lowercased `CN=` value from an RFC2253 subject string, stripping surrounding quotes. */
    private static String extractCn(String rfc2253) {
        if (rfc2253 == null) return null;
        Matcher m = CN_PATTERN.matcher(rfc2253);
        // Only the first CN attribute, found at the start or after a comma, is used.
        if (m.find()) {
            String cn = m.group(1).trim();
            // The length check excludes a lone `"`, which both starts and ends with a quote.
            if (cn.startsWith("\"") && cn.endsWith("\"") && cn.length() >= 2) {
                cn = cn.substring(1, cn.length() - 1);
            }
            return cn.toLowerCase(Locale.US);
        }
        return null;
    }

    /**
     * [^,]+ stops at the first comma, so a CN containing an escaped "\," is cut at that point.
     */
    private static final Pattern CN_PATTERN = Pattern.compile("(?:^|,)\\s*CN=([^,]+)");

    /** Reads up to `maxBytes` from `in` into a UTF-8 string and closes the stream. */
    private static String readCapped(InputStream in, int maxBytes) throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[16_384];
        int total = 0;
        int n;
        // For a non-empty buffer, read blocks until it returns at least one byte or -1. So this
        // loop ends only at end of stream or at the cap.
        while ((n = in.read(chunk)) > 0) {
            if (total + n > maxBytes) {
                // The last chunk is trimmed to the remaining allowance. With total 4,194,000 and n
                // 16,384, only 304 bytes are written. A multi-byte UTF-8 character cut at the cap
                // decodes as U+FFFD.
                buf.write(chunk, 0, Math.max(0, maxBytes - total));
                break;
            }
            buf.write(chunk, 0, n);
            total += n;
        }
        try { in.close(); } catch (Exception ignored) {}
        return new String(buf.toByteArray(), "UTF-8");
    }

    private static boolean isForbiddenHeader(String key) {
        // The match is case-insensitive. HttpURLConnection sets these itself: Host comes from the
        // URL and Content-Length from fixed-length mode.
        String k = key.toLowerCase(Locale.US);
        return k.equals("host")
            || k.equals("content-length")
            || k.equals("connection")
            || k.equals("transfer-encoding")
            || k.equals("upgrade")
            || k.equals("expect");
    }
}
