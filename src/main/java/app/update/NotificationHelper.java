package app.update;

import android.app.Notification;

public abstract class NotificationHelper {

    // Show the foreground service notification right away instead of deferring it.
    public static void applyForegroundBehavior(Notification.Builder b) {
        // This method exists only from API level 31, so callers must check the SDK level first.
        b.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
    }

}
