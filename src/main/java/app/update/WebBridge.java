/*
 * Holds the callbacks for the web page's message channels along with the current WebMessagePort.
 * It also offers a pattern for the channel name, a pattern for the message id, and a URL helper.
 * reset advances the generation counter, clears the ready flag, and closes and drops any open
 * port, so each new generation starts with no port.
 */
package app.update;

import android.net.Uri;
import android.webkit.WebMessagePort;

import java.util.regex.Pattern;

import land.deepseek.app.MainActivity;

public final class WebBridge {
    /**
     * Matches a "channel" key whose value is exactly one of five names, allowing whitespace around
     * the colon. Group 1 captures the name.
     */
    public static final Pattern CHANNEL_PATTERN =
        Pattern.compile("\"channel\"\\s*:\\s*\"(LandNative|LandNotify|LandPhone|LandHistory|LandDevice)\"");
    /**
     * Matches an id key whose quotes are backslash-escaped, as in JSON nested inside a JSON
     * string. Group 1 captures a signed integer id, and group 2 captures a quoted id of 1 to 80
     * characters with no backslash or quote.
     */
    public static final Pattern ID_PATTERN =
        Pattern.compile("\\\\\"id\\\\\"\\s*:\\s*(?:(-?\\d+)|\\\\\"([^\\\\\"]{1,80})\\\\\")");

    public final MainActivityCallback nativeHandler;
    public final MainActivityCallback notifyHandler;
    public final MainActivityCallback phoneHandler;
    public final ActivityEventConsumer mainConsumer;
    public final MainActivityCallback historyHandler;
    public final MainActivityCallback deviceHandler;
    public WebMessagePort port;
    public boolean ready;
    public int generation;

    public WebBridge(
        MainActivityCallback nativeHandler,
        MainActivityCallback notifyHandler,
        MainActivityCallback phoneHandler,
        NetworkSwitchTask task,
        ActivityEventConsumer mainConsumer,
        MainActivityCallback historyHandler,
        MainActivityCallback deviceHandler
    ) {
        this.nativeHandler = nativeHandler;
        this.notifyHandler = notifyHandler;
        this.phoneHandler = phoneHandler;
        this.mainConsumer = mainConsumer;
        this.historyHandler = historyHandler;
        this.deviceHandler = deviceHandler;
    }

    /**
     * Returns null for null or empty input and for URLs that MainActivity.isAppUrl rejects.
     * Otherwise it returns what SiteOriginPolicy.normalizeHttpsOrigin makes of the original
     * string.
     */
    public static String sanitizeUrl(String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        Uri uri = Uri.parse(value);
        if (!MainActivity.isAppUrl(uri)) {
            return null;
        }
        return SiteOriginPolicy.normalizeHttpsOrigin(value);
    }

    public final void reset() {
        this.generation++;
        this.ready = false;
        if (this.port != null) {
            // Exceptions from close are ignored so that the port field is still cleared.
            try {
                this.port.close();
            } catch (Exception ignored) {
            }
            this.port = null;
        }
    }
}
