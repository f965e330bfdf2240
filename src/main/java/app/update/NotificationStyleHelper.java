/*
 * Static wrappers that create a messaging style for a given user and start Person builders. They
 * also give a builder a fixed default name, mark an action as a reply, and let a window lay out
 * into the display cutout on the short edges.
 */
package app.update;

import android.app.Notification;
import android.app.Person;
import android.view.WindowManager;

/**
 * Helpers for {@link Notification.MessagingStyle}, {@link Person},
 * {@link Notification.Action.Builder#setSemanticAction} and
 * {@link WindowManager.LayoutParams#layoutInDisplayCutoutMode}.
 */
public abstract class NotificationStyleHelper {

    public static Notification.MessagingStyle createMessagingStyle(Person user) {
        return new Notification.MessagingStyle(user);
    }

    public static Person.Builder newPersonBuilder() {
        return new Person.Builder();
    }

    /**
     * Returns the builder from setName, so the call can be chained before build().
     */
    public static Person.Builder setDefaultName(Person.Builder builder) {
        return builder.setName("我");
    }

    public static void setReplyAction(Notification.Action.Builder builder) {
        builder.setSemanticAction(Notification.Action.SEMANTIC_ACTION_REPLY);
    }

    public static void enableShortEdgesCutout(WindowManager.LayoutParams attributes) {
        attributes.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }
}
