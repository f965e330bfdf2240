package app.update;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * HTTP CONNECT proxy on 127.0.0.1 for the WebView: it resolves the target host through the
 * DoH resolver and tunnels the connection (o_2 kinds 4 and 5 handle one connection).
 */
public final class LocalDnsProxy {
    public final ServerSocket serverSocket;
    public final DohResolver resolver;
    public final ExecutorService executor = Executors.newCachedThreadPool(new NamedThreadFactory(2));
    public volatile boolean running;
    public int retryCount;

    public LocalDnsProxy(SiteOriginStore store) throws IOException {
        this.resolver = new DohResolver(store);
        // The app's own hosts resolve over DoH, with the pinned addresses as the last resort.
        this.resolver.addPinnedHosts(SiteOriginPolicy.createDefault(store).getAllowedHosts());
        this.serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        this.running = true;
        executor.execute(this::acceptLoop);
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket socket = serverSocket.accept();
                executor.execute(new androidx.activity.o_2(this, socket, 4));
            } catch (IOException e) {
                if (serverSocket.isClosed()) {
                    break;
                }
            } catch (RuntimeException e) {
                // the executor was shut down
                break;
            }
        }
        running = false;
    }

    public boolean isOpen() {
        return running && !serverSocket.isClosed();
    }

    public void close() {
        running = false;
        try {
            serverSocket.close();
        } catch (IOException ignored) {
            // already closed
        }
        executor.shutdown();
    }

    /** Connects to the host's addresses in resolver order; null when none answers. */
    public Socket connectTo(int port, String host) {
        List addresses;
        try {
            addresses = (List) resolver.lookup(host).value;
        } catch (IOException | RuntimeException e) {
            return null;
        }
        for (Object address : addresses) {
            Socket socket = new Socket();
            try {
                socket.connect(new InetSocketAddress((InetAddress) address, port), 5000);
                return socket;
            } catch (IOException e) {
                closeQuietly(socket);
            }
        }
        return null;
    }

    /**
     * Reads the request line and the header lines up to the blank line, so that what follows on
     * the stream is the tunnelled data. Null at end of stream or for an empty or oversized head.
     */
    public static String readRequestLine(InputStream in) throws IOException {
        String requestLine = null;
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int total = 0;
        while (true) {
            int b = in.read();
            if (b < 0) {
                return null;
            }
            if (++total > 16384) {
                return null;
            }
            if (b == '\n') {
                String text = line.toString(StandardCharsets.ISO_8859_1.name());
                if (text.endsWith("\r")) {
                    text = text.substring(0, text.length() - 1);
                }
                line.reset();
                if (requestLine == null) {
                    if (text.trim().isEmpty()) {
                        return null;
                    }
                    requestLine = text;
                } else if (text.isEmpty()) {
                    return requestLine;
                }
            } else {
                line.write(b);
            }
        }
    }

    public static void sendErrorResponse(Socket socket, String status) {
        try {
            OutputStream out = socket.getOutputStream();
            out.write(("HTTP/1.1 " + status + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
        } catch (IOException ignored) {
            // the client is gone
        }
    }

    /** "host:port" or "[v6]:port" to (port, host); null when either part is missing or invalid. */
    public static ContentData parseHostPort(String authority) {
        if (authority == null) {
            return null;
        }
        String value = authority.trim();
        String host;
        String portText;
        if (value.startsWith("[")) {
            int end = value.indexOf(']');
            if (end < 0 || end + 1 >= value.length() || value.charAt(end + 1) != ':') {
                return null;
            }
            host = value.substring(1, end);
            portText = value.substring(end + 2);
        } else {
            int colon = value.lastIndexOf(':');
            if (colon <= 0 || value.indexOf(':') != colon) {
                return null;
            }
            host = value.substring(0, colon);
            portText = value.substring(colon + 1);
        }
        int port;
        try {
            port = Integer.parseInt(portText);
        } catch (NumberFormatException e) {
            return null;
        }
        if (host.isEmpty() || port < 1 || port > 65535) {
            return null;
        }
        return new ContentData(port, host);
    }

    /**
     * Copies from one socket to the other until end of stream, then half-closes the target so the
     * other direction ends too. serviceHost and retries are carried for the caller; the bytes are
     * copied the same way for every host.
     */
    public static void relay(Socket from, Socket to, boolean serviceHost, int retries) {
        byte[] buffer = new byte[16384];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                out.flush();
            }
            to.shutdownOutput();
        } catch (IOException e) {
            closeQuietly(from);
            closeQuietly(to);
        }
    }

    public static void closeQuietly(Socket socket) {
        if (socket == null) {
            return;
        }
        try {
            socket.close();
        } catch (IOException ignored) {
            // nothing to release
        }
    }
}
