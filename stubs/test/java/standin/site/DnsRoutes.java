/*
 * Host stand-in: a DNS-over-HTTPS server (POST /dns-query, application/dns-message) on the site
 * stand-in. It parses the query in DNS wire format and answers its A or TXT question from the host
 * table a run gives it; a name outside the table gets NXDOMAIN.
 */
package standin.site;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DnsRoutes {
    /** Name to IPv4 addresses ("1.2.3.4"), answered as A records. */
    public final Map<String, List<String>> a = new ConcurrentHashMap<>();
    /** Name to texts, each answered as one TXT record. */
    public final Map<String, List<String>> txt = new ConcurrentHashMap<>();
    /** The TTL, in seconds, of every answer record. */
    public volatile long ttl = 300;

    /** Adds the DoH route to the site and returns its (empty) host table. */
    public static DnsRoutes on(SiteServer site) {
        DnsRoutes dns = new DnsRoutes();
        site.route(dns::answer);
        return dns;
    }

    private SiteServer.Response answer(SiteServer.Request request) {
        if (!"/dns-query".equals(request.path)) {
            return null;
        }
        if (!"POST".equals(request.method) || !"application/dns-message".equals(request.header("Content-Type"))) {
            return SiteServer.Response.text(415, "text/plain", "dns-message POST only");
        }
        byte[] q = request.body;
        // Header (12 bytes), then exactly one question: labels, a zero byte, QTYPE, QCLASS.
        if (q.length < 17 || (q[2] & 0x80) != 0 || ((q[4] & 255) << 8 | q[5] & 255) != 1) {
            return SiteServer.Response.text(400, "text/plain", "bad query");
        }
        StringBuilder name = new StringBuilder();
        int at = 12;
        while (at < q.length && q[at] != 0) {
            int len = q[at] & 255;
            if (len > 63 || at + 1 + len >= q.length) {
                return SiteServer.Response.text(400, "text/plain", "bad name");
            }
            name.append(name.length() == 0 ? "" : ".").append(new String(q, at + 1, len, StandardCharsets.US_ASCII));
            at += 1 + len;
        }
        int end = at + 5;
        if (end > q.length) {
            return SiteServer.Response.text(400, "text/plain", "bad question");
        }
        int qtype = (q[at + 1] & 255) << 8 | q[at + 2] & 255;
        String host = name.toString().toLowerCase(Locale.ROOT);
        List<String> values = qtype == 1 ? a.get(host) : qtype == 16 ? txt.get(host) : null;
        boolean known = a.containsKey(host) || txt.containsKey(host);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int count = values == null ? 0 : values.size();
        // ID echoed; QR, the query's RD, RA; RCODE 3 (NXDOMAIN) for an unknown name.
        out.write(q[0]);
        out.write(q[1]);
        out.write(0x80 | q[2] & 0x01);
        out.write(0x80 | (known ? 0 : 3));
        out.writeBytes(new byte[] {0, 1, (byte) (count >> 8), (byte) count, 0, 0, 0, 0});
        out.write(q, 12, end - 12);
        for (int i = 0; i < count; i++) {
            byte[] rdata = qtype == 1 ? ipv4(values.get(i)) : characterStrings(values.get(i));
            // The name is a pointer to the question's name at offset 12; class IN.
            out.writeBytes(new byte[] {(byte) 0xC0, 12, 0, (byte) qtype, 0, 1,
                    (byte) (ttl >> 24), (byte) (ttl >> 16), (byte) (ttl >> 8), (byte) ttl,
                    (byte) (rdata.length >> 8), (byte) rdata.length});
            out.writeBytes(rdata);
        }
        return new SiteServer.Response(200, "application/dns-message", out.toByteArray());
    }

    private static byte[] ipv4(String ip) {
        String[] parts = ip.split("\\.");
        byte[] raw = new byte[4];
        for (int i = 0; i < 4; i++) {
            raw[i] = (byte) Integer.parseInt(parts[i]);
        }
        return raw;
    }

    /** TXT rdata: the text in length-prefixed pieces of at most 255 bytes. */
    private static byte[] characterStrings(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int at = 0; at < bytes.length || at == 0; at += 255) {
            int len = Math.min(255, bytes.length - at);
            out.write(len);
            out.write(bytes, at, len);
        }
        return out.toByteArray();
    }
}
