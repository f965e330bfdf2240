/*
 * Host stand-in: the site and the official site, served from this machine.
 * An HTTPS server on 127.0.0.1:443 (certificate made by the build in target/site, with every host
 * name the app uses as an alt name; the test JVM's hosts file maps those names to 127.0.0.1). It
 * answers from the data a run gives it: the origin health probe for the hosts a run marks as up,
 * plus the routes a run adds. Every request is kept so a run can read back what the app sent.
 */
package standin.site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class SiteServer implements Closeable {
    /** One request as it arrived. */
    public static final class Request {
        public final String host;
        public final String method;
        public final String path;
        public final String query;
        public final Map<String, List<String>> headers;
        public final byte[] body;

        Request(String host, String method, String path, String query, Map<String, List<String>> headers, byte[] body) {
            this.host = host;
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        public String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) {
                    return e.getValue().get(0);
                }
            }
            return null;
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /** An answer: status, headers, body. */
    public static final class Response {
        public final int status;
        public final Map<String, String> headers = new ConcurrentHashMap<>();
        public final byte[] body;

        public Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.body = body == null ? new byte[0] : body;
            if (contentType != null) {
                headers.put("Content-Type", contentType);
            }
        }

        public static Response text(int status, String contentType, String body) {
            return new Response(status, contentType, body.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A route computes its answer from the request and the run's data; null passes to the next one. */
    public interface Route {
        Response answer(Request request) throws IOException;
    }

    public static final int PORT = 443;

    /** Hosts whose health probe (GET /) answers 200; every other host answers 503. */
    public final Set<String> upHosts = ConcurrentHashMap.newKeySet();
    public final List<Request> received = new CopyOnWriteArrayList<>();
    private final List<Route> routes = new CopyOnWriteArrayList<>();
    private final HttpsServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private SiteServer(HttpsServer server) {
        this.server = server;
    }

    /** Starts the server with the certificate the build made (system property site.keystore). */
    public static SiteServer start() throws Exception {
        String path = System.getProperty("site.keystore", "target/site/site.p12");
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        SiteServer site = new SiteServer(https);
        https.createContext("/", site::serve);
        https.setExecutor(site.executor);
        https.start();
        return site;
    }

    /** Adds a route, asked before the ones added earlier. */
    public SiteServer route(Route route) {
        routes.add(0, route);
        return this;
    }

    public List<Request> requests(String pathPrefix) {
        List<Request> out = new CopyOnWriteArrayList<>();
        for (Request r : received) {
            if (r.path.startsWith(pathPrefix)) {
                out.add(r);
            }
        }
        return out;
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            if (host != null && host.indexOf(':') > 0) {
                host = host.substring(0, host.indexOf(':'));
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            exchange.getRequestBody().transferTo(body);
            Request request = new Request(host, exchange.getRequestMethod(), exchange.getRequestURI().getRawPath(),
                    exchange.getRequestURI().getRawQuery(), exchange.getRequestHeaders(), body.toByteArray());
            received.add(request);
            Response response = null;
            for (Route route : routes) {
                response = route.answer(request);
                if (response != null) {
                    break;
                }
            }
            if (response == null) {
                response = health(request);
            }
            for (Map.Entry<String, String> h : response.headers.entrySet()) {
                exchange.getResponseHeaders().set(h.getKey(), h.getValue());
            }
            boolean empty = response.body.length == 0 || "HEAD".equals(request.method);
            exchange.sendResponseHeaders(response.status, empty ? -1 : response.body.length);
            if (!empty) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(response.body);
                }
            }
        } finally {
            exchange.close();
        }
    }

    /** The origin health probe and the site's pages: up hosts answer 200, others 503. */
    private Response health(Request request) {
        if (request.host != null && upHosts.contains(request.host)) {
            return Response.text(200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><title>" + request.host + "</title></head><body></body></html>");
        }
        return Response.text(503, "text/plain", "down");
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }
}
