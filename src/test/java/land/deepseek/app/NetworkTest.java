package land.deepseek.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.ProxyInfo;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetwork;

import app.update.ConnectivityCallback;
import app.update.DohResolver;
import app.update.LocalDnsProxy;
import app.update.ProxyOverrideConfig;
import app.update.DnsAnswer;
import app.update.Breadcrumb;
import app.update.SiteOriginPolicy;
import app.update.SiteOriginStore;
import app.update.TaggedValue;
import app.update.TimedList;
import app.update.WebTelemetry;
import app.update.WebViewProxy;

import standin.site.DnsRoutes;
import standin.site.SiteServer;

/** DNS over HTTPS, the local CONNECT proxy, the WebView proxy override, the origin rescue. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    /**
     * The primary host; lookups of it end with the pinned address 127.0.0.1.
     */
    private static final String HOST = "web.mainsite.example";
    private SiteServer site;
    private ActivityController<MainActivity> controller;
    /** Holds the local proxy's start (WebViewProxy.executor) while it is up. */
    private final CountDownLatch proxyStart = new CountDownLatch(1);

    @Before
    public void startSite() throws Exception {
        resetStaticState(); // what earlier tests left
        WebTelemetry.init(RuntimeEnvironment.getApplication());
        site = SiteServer.start();
    }

    @After
    public void stopSite() throws Exception {
        proxyStart.countDown();
        site.close();
        resetStaticState();
    }

    private static void resetStaticState() throws Exception {
        // An empty task that has finished means the work queued ahead of it on this executor has
        // had its turn.
        WebViewProxy.executor.submit(() -> { }).get();
        Page.reset();
    }

    /** Starts the app; its probe and the page stage have run, the local proxy start may still wait. */
    private MainActivity launch() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class);
        // setup drives the activity to resumed; the empty task waits for its probe, and idling
        // runs what the probe posted to the main looper.
        MainActivity activity = controller.setup().get();
        activity.executor.submit(() -> { }).get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    /** Starts the app and lets the local proxy start and the override apply. */
    private MainActivity start() throws Exception {
        MainActivity activity = launch();
        // Same wait as in launch, this time for the proxy start, and then the override it posts.
        WebViewProxy.executor.submit(() -> { }).get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    private static InetAddress ip(String literal) throws IOException {
        return InetAddress.getByName(literal);
    }

    private static List<String> log() {
        List<String> lines = new ArrayList<>();
        for (Breadcrumb crumb : WebTelemetry.instance.copyBreadcrumbs()) lines.add(crumb.message);
        return lines;
    }

    private static String loadedHost(MainActivity activity) {
        return Uri.parse(shadowOf(activity.webView).getLastLoadedUrl()).getHost();
    }

    private static int proxyPort() {
        String url = u.b_2.a.override.proxyUrl;
        return Integer.parseInt(url.substring(url.indexOf(':') + 1));
    }

    /** Sends head to the local proxy and returns its status line. */
    private static String ask(String head) throws IOException {
        try (Socket socket = new Socket("127.0.0.1", proxyPort())) {
            // The 10-second timeout makes a silent proxy fail the test instead of hanging it.
            socket.setSoTimeout(10000);
            socket.getOutputStream().write(head.getBytes(StandardCharsets.US_ASCII));
            // readRequestLine reads the first line of the reply, which is the status line.
            return LocalDnsProxy.readRequestLine(socket.getInputStream());
        }
    }

    // ---- the jobs ----

    @Test
    public void dohLookupOfAnAppHostReturnsTheTableAddressesAndIsCached() throws Exception {
        DnsRoutes dns = DnsRoutes.on(site);
        dns.a.put(HOST, Arrays.asList("1.2.3.4", "5.6.7.8"));
        start();
        DohResolver resolver = WebViewProxy.proxyServer.resolver;

        TaggedValue first = resolver.lookup(HOST);
        // Differs from HOST only in case and a trailing dot, so a cache hit shows the name is
        // normalized.
        TaggedValue again = resolver.lookup("WEB.mainsite.example.");

        List<?> addresses = (List<?>) first.value;
        // Compared as sets because the two table addresses may come back in either order.
        assertEquals(new HashSet<>(Arrays.asList(ip("1.2.3.4"), ip("5.6.7.8"))), new HashSet<>(addresses.subList(0, 2)));
        assertEquals(ip("127.0.0.1"), addresses.get(2)); // the pinned address comes last
        assertFalse(first.flag);
        assertTrue(again.flag);
        assertEquals(addresses, again.value);
        assertEquals(1, site.requests("/dns-query").size());
        assertEquals("application/dns-message", site.requests("/dns-query").get(0).header("Content-Type"));
    }

    @Test
    public void withDohDownThePinnedAddressIsUsedAndTheFallbackLogged() throws Exception {
        start(); // the stand-in has no DoH route: every DoH server answers 503

        TaggedValue answer = WebViewProxy.proxyServer.resolver.lookup(HOST);

        assertEquals(Arrays.asList(ip("127.0.0.1")), answer.value);
        // Each DoH endpoint is asked once before the pinned address is used.
        assertEquals(DohResolver.DOH_ENDPOINTS.size(), site.requests("/dns-query").size());
        assertTrue(log().toString(), log().contains("dns fallback_static DOH_AND_SYS_FAILED"));
    }

    /** Fetches the site's page through a CONNECT to the override's proxy, and checks it arrived. */
    private static void assertPageThroughOverride() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", proxyPort())) {
            socket.setSoTimeout(10000);
            socket.getOutputStream().write(("CONNECT " + HOST + ":443 HTTP/1.1\r\nHost: " + HOST + ":443\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            assertEquals("HTTP/1.1 200 Connection Established", LocalDnsProxy.readRequestLine(socket.getInputStream()));
            // TLS runs inside the tunnel on the same socket; autoClose true closes the raw socket
            // together with it.
            SSLSocket tls = (SSLSocket) SSLContext.getDefault().getSocketFactory().createSocket(socket, HOST, SiteServer.PORT, true);
            // Connection: close makes the server end the stream, so readAllBytes returns once the
            // page is complete.
            tls.getOutputStream().write(("GET / HTTP/1.1\r\nHost: " + HOST + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            String page = new String(tls.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

            assertTrue(page, page.startsWith("HTTP/1.1 200"));
            assertTrue(page, page.contains("<title>" + HOST + "</title>"));
        }
    }

    @Test
    public void connectThroughTheLocalProxyReachesTheSitePage() throws Exception {
        site.upHosts.add(HOST);
        start();

        assertPageThroughOverride();
    }

    @Test
    public void localProxyRefusesWhatItDoesNotTunnel() throws Exception {
        start();

        // In order: a port other than 443 is refused, a plain proxied GET is the wrong method, an
        // empty request cannot be parsed, and an unresolvable host gives a gateway error.
        assertEquals("HTTP/1.1 403 Forbidden", ask("CONNECT " + HOST + ":25 HTTP/1.1\r\n\r\n"));
        assertEquals("HTTP/1.1 405 Method Not Allowed", ask("GET http://" + HOST + "/ HTTP/1.1\r\nHost: " + HOST + "\r\n\r\n"));
        assertEquals("HTTP/1.1 400 Bad Request", ask("\r\n\r\n"));
        assertEquals("HTTP/1.1 502 Bad Gateway", ask("CONNECT nowhere.invalid:443 HTTP/1.1\r\n\r\n"));
    }

    @Test
    public void overrideIsAppliedAndTheRetryQueuedBeforeItRuns() throws Exception {
        // Occupies WebViewProxy.executor so the proxy start queued behind it waits until the latch
        // opens.
        WebViewProxy.executor.execute(() -> {
            try {
                proxyStart.await();
            } catch (InterruptedException ignored) {
            }
        });
        MainActivity activity = launch(); // nothing is up: the start page is the primary origin
        site.upHosts.add("beta.mirror-one.example");

        activity.retryButton.performClick();
        shadowOf(getMainLooper()).idle();
        // With the proxy start held back, no override exists yet and the retry has not moved the
        // page off HOST, even though a mirror is up.
        assertNull(u.b_2.a.override);
        assertEquals(HOST, loadedHost(activity));

        proxyStart.countDown();
        // The order matters: the proxy start finishes and posts the override, then the retry
        // queued on the activity executor runs its probe, and each step's main-looper posts run
        // before the next.
        WebViewProxy.executor.submit(() -> { }).get();
        shadowOf(getMainLooper()).idle();
        activity.executor.submit(() -> { }).get();
        shadowOf(getMainLooper()).idle();

        ProxyOverrideConfig override = u.b_2.a.override;
        // The override's port has to match the live server socket, not a stored value.
        assertEquals("127.0.0.1:" + WebViewProxy.proxyServer.serverSocket.getLocalPort(), override.proxyUrl);
        assertTrue(override.reverseBypass);
        assertTrue(override.bypassRules.containsAll(Arrays.asList(HOST, "beta.mirror-one.example", "files.mainsite.example")));
        assertEquals("beta.mirror-one.example", loadedHost(activity));
        assertTrue(log().toString(), log().stream().anyMatch(l -> l.startsWith("proxy reverse_bypass OK")));
    }

    @Test
    public void whenEveryOriginIsDownTheCloudOriginIsLoadedAndKeptOverARestart() throws Exception {
        DnsRoutes dns = DnsRoutes.on(site);
        dns.txt.put("_origins.mainsite.example", Arrays.asList("origins.mainsite.example"));
        MainActivity first = start();
        site.upHosts.add("origins.mainsite.example");

        // the page's main frame answers 503
        WebView view = first.webView;
        // Reports a 503 for the current main-frame URL, the trigger for failover.
        shadowOf(view).getWebViewClient().onReceivedHttpError(view, mainFrame(first.webView.getUrl()),
                new WebResourceResponse("text/plain", "utf-8", 503, "Service Unavailable", null, null));
        first.executor.submit(() -> { }).get();
        shadowOf(getMainLooper()).idle();

        // Once the failover finds no origin up, it loads the host named in the TXT record.
        assertEquals("origins.mainsite.example", loadedHost(first));
        assertEquals("https://origins.mainsite.example", first.activeOrigin);
        // Destroying the controller ends the first activity; start then replaces controller with a
        // new one.
        controller.pause().stop().destroy();

        MainActivity restarted = start();
        // The restarted activity opens the origin kept from before the restart without another
        // failure.
        assertEquals("origins.mainsite.example", loadedHost(restarted));
    }

    @Test
    public void aSwitchToAnotherNetworkClearsTheDnsCacheAndReprobesAFailedPage() throws Exception {
        MainActivity activity = start();
        WebView view = activity.webView;
        shadowOf(view).getWebViewClient().onReceivedHttpError(view, mainFrame(view.getUrl()),
                new WebResourceResponse("text/plain", "utf-8", 503, "Service Unavailable", null, null));
        activity.executor.submit(() -> { }).get(); // the failover finds nothing up
        shadowOf(getMainLooper()).idle();
        // Fills the DNS cache, so clearing it after the network change is observable.
        WebViewProxy.proxyServer.resolver.lookup(HOST);
        site.upHosts.add("beta.mirror-one.example");

        // Two networks with different ids are reported, which the activity takes as a switch.
        activity.networkCallback.onAvailable(ShadowNetwork.newInstance(100));
        activity.networkCallback.onAvailable(ShadowNetwork.newInstance(101));
        shadowOf(getMainLooper()).idle();
        activity.executor.submit(() -> { }).get();
        shadowOf(getMainLooper()).idle();

        assertTrue(WebViewProxy.proxyServer.resolver.lookupCache.isEmpty());
        assertEquals("beta.mirror-one.example", loadedHost(activity));
    }

    @Test
    public void aSystemProxyDropsTheOverrideAndItsDepartureRestoresIt() throws Exception {
        site.upHosts.add(HOST);
        start();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        ConnectivityCallback tracker = null;
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            // Picks the registered ConnectivityCallback whose kind is 2.
            if (callback instanceof ConnectivityCallback && ((ConnectivityCallback) callback).kind == 2) tracker = (ConnectivityCallback) callback;
        }
        LinkProperties proxied = new LinkProperties();
        proxied.setHttpProxy(ProxyInfo.buildDirectProxy("proxy.invalid", 8080));

        // Link properties that carry an HTTP proxy remove the override.
        tracker.onLinkPropertiesChanged(ShadowNetwork.newInstance(100), proxied);
        shadowOf(getMainLooper()).idle();
        assertNull(u.b_2.a.override);

        tracker.onLinkPropertiesChanged(ShadowNetwork.newInstance(100), new LinkProperties());
        shadowOf(getMainLooper()).idle();
        assertEquals("127.0.0.1:" + WebViewProxy.proxyServer.serverSocket.getLocalPort(), u.b_2.a.override.proxyUrl);
        assertPageThroughOverride();
    }

    private static WebResourceRequest mainFrame(String url) {
        // A minimal main-frame GET with no headers, enough for onReceivedHttpError.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    // ---- the rules ----

    /** Header + the question "a.example" A IN, then the answer records. */
    private static byte[] dnsResponse(int flags, byte[]... answers) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Standard DNS header: id 7, the flags split into two bytes, one question, answers.length
        // answers in a single byte, no other records; then the question a.example, type A, class
        // IN, starting at offset 12.
        out.writeBytes(new byte[] {0, 7, (byte) (flags >> 8), (byte) flags, 0, 1, 0, (byte) answers.length, 0, 0, 0, 0,
                1, 'a', 7, 'e', 'x', 'a', 'm', 'p', 'l', 'e', 0, 0, 1, 0, 1});
        for (byte[] answer : answers) out.writeBytes(answer);
        return out.toByteArray();
    }

    /** A record named by a pointer to the question, class IN. */
    private static byte[] record(int type, int ttl, int... rdata) {
        byte[] out = new byte[12 + rdata.length];
        // The name is the compression pointer 0xC0 12 to the question's name; type and rdata
        // length take only one byte each, the TTL four bytes big-endian.
        byte[] head = {(byte) 0xC0, 12, 0, (byte) type, 0, 1, (byte) (ttl >> 24), (byte) (ttl >> 16), (byte) (ttl >> 8), (byte) ttl, 0, (byte) rdata.length};
        System.arraycopy(head, 0, out, 0, 12);
        for (int i = 0; i < rdata.length; i++) out[12 + i] = (byte) rdata[i];
        return out;
    }

    @Test
    public void dnsWireFormatKeepsPublicAddressesTheirMinimumTtlAndJoinsTxtPieces() throws Exception {
        DnsAnswer answer = DohResolver.parseDnsResponse(dnsResponse(0x8180,
                record(5, 10, 1, 'b', 0xC0, 12),       // CNAME: skipped by its length
                record(1, 5, 10, 0, 0, 1),             // private: dropped, its TTL ignored
                record(1, 120, 1, 2, 3, 4),
                record(1, 90, 5, 6, 7, 8)));
        assertEquals(Arrays.asList(ip("1.2.3.4"), ip("5.6.7.8")), answer.addresses);
        // 90 is the smaller TTL of the two kept records; the dropped record's 5 does not count.
        assertEquals(90L, answer.ttlSeconds);
        assertEquals(60L, DohResolver.parseDnsResponse(dnsResponse(0x8180, record(1, 5, 127, 0, 0, 1))).ttlSeconds);

        // The TXT data holds two length-prefixed strings, 3 "abc" and 2 "de", which are joined
        // into "abcde".
        assertEquals(Arrays.asList("abcde"), DohResolver.parseTxtRecords(dnsResponse(0x8180, record(16, 60, 3, 'a', 'b', 'c', 2, 'd', 'e'))));
        // A length of 9 with only one byte behind it runs past the record and raises IOException.
        assertThrows(IOException.class, () -> DohResolver.parseTxtRecords(dnsResponse(0x8180, record(16, 60, 9, 'a'))));
        assertThrows(IOException.class, () -> DohResolver.parseDnsResponse(dnsResponse(0x8183))); // NXDOMAIN
        // 0x0100 leaves the response bit clear, so the packet is a query.
        assertThrows(IOException.class, () -> DohResolver.parseDnsResponse(dnsResponse(0x0100))); // not a response
        // The empty label between the two dots is rejected while the query is built.
        assertThrows(IllegalArgumentException.class, () -> DohResolver.buildQuery(1, "a..example", 1));
    }

    private DohResolver resolver(SiteOriginStore store) {
        DohResolver resolver = new DohResolver(store);
        // Pins the three hosts the caching tests look up; store may be null, leaving nothing
        // persisted.
        resolver.addPinnedHosts(new HashSet<>(Arrays.asList(HOST, "alpha.mainsite.example", "beta.mainsite.example")));
        return resolver;
    }

    /** Looks host up and checks that the answer is cached for ms from then. */
    private static TaggedValue assertCachedFor(DohResolver resolver, String host, long ms) throws IOException {
        long before = System.currentTimeMillis();
        TaggedValue answer = resolver.lookup(host);
        long after = System.currentTimeMillis();
        long expiry = ((TimedList) resolver.lookupCache.get(host)).timestamp;
        // The cache entry's timestamp is its expiry, which has to fall between before+ms and
        // after+ms, a window that absorbs how long the lookup took.
        assertTrue(host + " cached for " + (expiry - before), expiry >= before + ms && expiry <= after + ms);
        return answer;
    }

    @Test
    public void answersAreCachedForTheirTtlClampedToThirtyToThreeHundredSeconds() throws Exception {
        DnsRoutes dns = DnsRoutes.on(site);
        dns.a.put(HOST, Arrays.asList("1.2.3.4"));
        dns.a.put("alpha.mainsite.example", Arrays.asList("5.6.7.8"));
        dns.a.put("beta.mainsite.example", Arrays.asList("9.9.9.9"));
        DohResolver resolver = resolver(null);

        // TTL 5 is raised to 30 s and 3600 is lowered to 300 s, while 120 stays; each case uses
        // its own host so every lookup goes to DoH.
        dns.ttl = 5;
        assertCachedFor(resolver, HOST, 30000);
        dns.ttl = 3600;
        assertCachedFor(resolver, "alpha.mainsite.example", 300000);
        dns.ttl = 120;
        assertCachedFor(resolver, "beta.mainsite.example", 120000);
    }

    @Test
    public void goodAddressesOutliveARestartAndAFailedDohIsNotAskedAgainForFifteenSeconds() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DnsRoutes dns = DnsRoutes.on(site);
        dns.a.put(HOST, Arrays.asList("1.2.3.4", "10.0.0.9"));
        resolver(new SiteOriginStore(context)).lookup(HOST);
        dns.a.clear(); // from now on DoH answers NXDOMAIN
        site.received.clear();

        DohResolver restarted = resolver(new SiteOriginStore(context));
        // After a failed DoH, the restarted resolver answers with the stored address plus the
        // pinned one, and caches the failure for 15 s with an empty item list.
        TaggedValue answer = assertCachedFor(restarted, HOST, 15000);
        assertEquals(Arrays.asList(ip("1.2.3.4"), ip("127.0.0.1")), answer.value);
        assertTrue(((TimedList) restarted.lookupCache.get(HOST)).items.isEmpty());
        int asked = site.requests("/dns-query").size();
        assertEquals(answer.value, restarted.lookup(HOST).value);
        // The second lookup sends no new DoH request during those 15 seconds.
        assertEquals(asked, site.requests("/dns-query").size());
    }

    @Test
    public void originListsKeepPrimaryCloudFixedDynamicOrderAndRefuseForeignEntries() {
        Context context = RuntimeEnvironment.getApplication();
        StringBuilder stored = new StringBuilder("cloud:origins.mainsite.example\ncloud:https://web.mainsite.example\n"
                + "cloud:https://x.other.example\nhttps://delta.mirror-two.example\nhttps://alpha.mirror-one.example\n"
                + "https://mirror-two.example\nhttp://plain.mainsite.example\nhttps://e.mainsite.example/path");
        // Adds twenty space-separated cloud entries after the newline-separated ones, so both
        // separators are read.
        for (int i = 0; i < 20; i++) stored.append(" cloud:c").append(i).append(".mainsite.example");
        context.getSharedPreferences("deepseek_site_origins", 0).edit().putString("dynamic_site_origins", stored.toString()).commit();

        SiteOriginPolicy policy = SiteOriginPolicy.createDefault(new SiteOriginStore(context));

        List<?> all = policy.getAllOrigins();
        // The primary comes first, then the cloud origins in stored order, with bare hosts given
        // https and the one equal to the primary left out.
        assertEquals(Arrays.asList("https://web.mainsite.example", "https://origins.mainsite.example", "https://c0.mainsite.example"), all.subList(0, 3));
        // Of the cloud entries, sixteen are kept; the foreign x.other.example is not among them.
        assertEquals(16, policy.cloudOrigins.size());
        // From index 17 come the fixed origins, then the dynamic ones; only
        // delta.mirror-two.example is added, as alpha.mirror-one.example is already fixed and the
        // other stored entries are left out.
        assertEquals(Arrays.asList("https://alpha.mirror-one.example", "https://alpha.mainsite.example", "https://beta.mirror-one.example",
                "https://beta.mainsite.example", "https://gamma.mirror-one.example", "https://delta.mirror-two.example"), all.subList(17, all.size()));
        // what serialize writes reads back to the same lists
        assertEquals(all, reread(context, policy));
    }

    private static List<?> reread(Context context, SiteOriginPolicy policy) {
        // Writes serialize output back under the stored key and rebuilds a policy from it, so the
        // comparison checks a full round trip.
        context.getSharedPreferences("deepseek_site_origins", 0).edit().putString("dynamic_site_origins", policy.serialize()).commit();
        return SiteOriginPolicy.createDefault(new SiteOriginStore(context)).getAllOrigins();
    }
}
