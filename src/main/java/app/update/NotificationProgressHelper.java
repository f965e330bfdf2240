/*
 * Thin static wrappers over Notification.ProgressStyle, its segments and Notification.Builder's
 * short critical text, so callers reach these platform calls through single methods. Each either
 * returns a new object or changes the one passed in.
 */
package app.update;

import android.app.Notification;

/**
 * Helpers for {@link Notification.ProgressStyle} notifications.
 */
public abstract class NotificationProgressHelper {

    public static Notification.ProgressStyle.Segment createSegment(int length) {
        return new Notification.ProgressStyle.Segment(length);
    }

    public static Notification.ProgressStyle createProgressStyle() {
        return new Notification.ProgressStyle();
    }

    public static void applyShortCriticalText(Notification.Builder builder, String text) {
        builder.setShortCriticalText(text);
    }

    public static void applyIndeterminateProgress(Notification.ProgressStyle style) {
        style.setProgressIndeterminate(true);
    }

    public static void applyStyledByProgress(Notification.ProgressStyle style) {
        style.setStyledByProgress(true);
    }
}
