// Stand-in for the shrinker's API-level outlines that landed in androidx.lifecycle (shrunk name
// o_2): each wraps one platform call that needs API 29, so callers test SDK_INT first.
package androidx.lifecycle;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ShortcutInfo;
import android.webkit.WebSettings;
import android.webkit.WebView;

public final class o_2 {
    private o_2() {}

    public static ShortcutInfo.Builder b(ShortcutInfo.Builder builder) {
        return builder.setLongLived(true);
    }

    public static void k(WebSettings settings) {
        settings.setForceDark(WebSettings.FORCE_DARK_OFF);
    }

    public static void l(WebView view) {
        view.setForceDarkAllowed(false);
    }

    /** Starts the service in the foreground with its notification id 1001 and the given types. */
    public static void n(Service service, Notification notification, int serviceTypes) {
        service.startForeground(1001, notification, serviceTypes);
    }
}
