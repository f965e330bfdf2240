/*
 * Sends a DNS wire-format query as an HTTPS POST and returns the raw response bytes. It separately
 * acts as a window-insets listener that turns the given insets into view padding. The two jobs
 * share no state.
 */
package app.update;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Proxy;
import java.net.URI;

import javax.net.ssl.HttpsURLConnection;

/**
 * Posts DNS queries over HTTPS and applies window insets as padding.
 */
public final class DohTransport implements OnApplyWindowInsetsListener {

    public static byte[] postDnsQuery(String endpoint, byte[] query) throws IOException {
        // Proxy.NO_PROXY bypasses any configured proxy; an endpoint that does not open an HTTPS
        // connection makes the cast throw ClassCastException.
        HttpsURLConnection connection = (HttpsURLConnection) URI.create(endpoint).toURL()
                .openConnection(Proxy.NO_PROXY);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        // Redirects are not followed, so a 3xx answer ends in the non-200 IOException below.
        connection.setInstanceFollowRedirects(false);
        // With both timeouts at 1500 ms, connecting and each read wait at most about 1.5 s.
        connection.setConnectTimeout(1500);
        connection.setReadTimeout(1500);
        connection.setRequestProperty("Content-Type", "application/dns-message");
        connection.setRequestProperty("Accept", "application/dns-message");
        try {
            try (OutputStream out = connection.getOutputStream()) {
                out.write(query);
            }
            if (connection.getResponseCode() != 200) {
                throw new IOException("DoH HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream();
                    ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[1024];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Caps the body at 4096 bytes: after 4000 bytes, a further 1024-byte read
                    // would make 5024 and throws before writing.
                    if (output.size() + count > 4096) throw new IOException("DoH response too large");
                    output.write(buffer, 0, count);
                }
                return output.toByteArray();
            }
        } finally {
            // Runs after a return and after every thrown IOException, so the connection is always
            // released.
            connection.disconnect();
        }
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        // Uses the insets for the type mask 143 as padding; returning CONSUMED keeps child views
        // from receiving these insets.
        Insets bars = insets.getInsets(143);
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return WindowInsetsCompat.CONSUMED;
    }

}
