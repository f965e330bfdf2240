/*
 * Posts and removes the app's status-bar alerts and the conversation shortcuts tied to them.
 * showReplyNotification checks permission, registers the five channels, picks a channel from the
 * category, and builds a private notification with a generic public version. Reply alerts also get
 * a messaging style, a pushed shortcut and actions whose PendingIntents target the launcher
 * activity or BackgroundTaskService. Every alert is posted with id 2000 under a per-session tag
 * that is recorded in activeTags, so cancelNotification and onBrandIdentityChanged can remove it.
 * Pushed shortcut ids are kept in the "app-shortcuts" preferences so clearAppShortcuts and
 * removeReplyShortcut can delete long-lived shortcuts later.
 */
package app.update;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.app.RemoteInput;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import app.web.support.WebAppSupport;
import land.deepseek.app.BackgroundTaskService;
import land.deepseek.app.MainActivity;
import land.deepseek.app.R;

/**
 * Declared abstract and holds only static members, so it is used without creating instances.
 */
public abstract class AppNotifications {

    // Tags of alert notifications that have been posted
    public static final ConcurrentHashMap.KeySetView activeTags = ConcurrentHashMap.newKeySet();

    /**
     * Tint passed to setColor on both the full notification and its public version.
     */
    public static final int accentColor = Color.parseColor("#4D6BFE");

    /**
     * Returns false for a null context, for a missing POST_NOTIFICATIONS grant on Android 13 and
     * later, or when the user has turned off the app's notifications. Earlier versions need no
     * runtime grant, so only the last check applies to them.
     */
    public static boolean canPostNotifications(final Context context) {
        if (context == null) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        final NotificationManager manager = context.getSystemService(NotificationManager.class);
        return manager != null && manager.areNotificationsEnabled();
    }

    /**
     * Null or blank tags are ignored. The tag is trimmed before it is untracked and cancelled, and
     * the fixed id 2000 must match the id used by notify for the cancel to take effect.
     */
    public static void cancelNotification(final ContextWrapper context, final String tag) {
        if (context == null || tag == null || tag.trim().isEmpty()) return;
        final NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        final String id = tag.trim();
        activeTags.remove(id);
        manager.cancel(id, 2000);
    }

    /**
     * Runs only on Android 11 and later, the same versions on which showReplyNotification pushes
     * shortcuts. Dynamic shortcuts are removed wholesale, and long-lived ones are removed
     * separately by the ids stored in preferences. Any RuntimeException from the shortcut service
     * or the preferences is swallowed, so callers never see a failure from this method.
     */
    public static void clearAppShortcuts(final Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
        try {
            final ShortcutManager shortcuts = context.getSystemService(ShortcutManager.class);
            final SharedPreferences prefs = context.getSharedPreferences("app-shortcuts", Context.MODE_PRIVATE);
            // A copy is taken because the set returned by getStringSet must not be modified in
            // place.
            final Set<String> persistedIds = new HashSet<>(prefs.getStringSet("ids", Collections.emptySet()));
            if (shortcuts != null) {
                shortcuts.removeAllDynamicShortcuts();
                if (!persistedIds.isEmpty())
                    shortcuts.removeLongLivedShortcuts(new ArrayList<>(persistedIds));
            }
            // The stored ids are dropped even when no ShortcutManager is available, so later
            // pushes start a fresh set.
            prefs.edit().remove("ids").apply();
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * After a launcher switch: the shortcuts and the posted alerts point at the launcher entry
     * that was just disabled, so both go.
     */
    public static void onBrandIdentityChanged(final Context context) {
        // Shortcuts are cleared first. Then each tracked tag is removed from the set and its alert
        // is cancelled.
        clearAppShortcuts(context);
        final NotificationManager manager = context.getSystemService(NotificationManager.class);
        // The loop iterates over a toArray snapshot while removing entries from the live set. A
        // tag is untracked even when no NotificationManager is available to cancel it.
        for (final Object tag : activeTags.toArray()) {
            activeTags.remove(tag);
            if (manager != null) manager.cancel((String) tag, 2000);
        }
    }

    /**
     * Registers the five channels on every call. Re-registering an existing channel id only
     * refreshes its name and description, so any importance, sound or vibration changes the user
     * made are kept.
     */
    public static void createNotificationChannels(final Context context) {
        if (context == null) return;
        final NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;

        // Low-importance channel for ongoing progress and keep-alive notifications, with badge,
        // sound and vibration all turned off.
        NotificationChannel channel = new NotificationChannel(
                "ongoing_tasks",
                "后台运行与进度",
                NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("AI 生成、历史导入、语音朗读或更新下载进行时的状态栏进度与保活");
        channel.setShowBadge(false);
        channel.setSound(null, null);
        channel.enableVibration(false);
        manager.createNotificationChannel(channel);

        // High importance lets reply alerts play sound and appear as heads-up notifications.
        channel = new NotificationChannel(
                "reply_alerts",
                "AI 回复提醒",
                NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("切后台或查看其他会话时，回复完成或遇到余额不足、异常时提醒");
        manager.createNotificationChannel(channel);

        channel = new NotificationChannel(
                "import_alerts",
                "历史导入提醒",
                NotificationManager.IMPORTANCE_DEFAULT
        );
        channel.setDescription("官网历史或 ZIP 文件导入完成或需要继续同步时提醒");
        manager.createNotificationChannel(channel);

        channel = new NotificationChannel(
                "service_alerts",
                "工单与充值提醒",
                NotificationManager.IMPORTANCE_DEFAULT
        );
        channel.setDescription("客服回复工单或充值确认到账时提醒");
        manager.createNotificationChannel(channel);

        channel = new NotificationChannel(
                "app_updates",
                "应用更新",
                NotificationManager.IMPORTANCE_DEFAULT
        );
        channel.setDescription("应用更新后台下载完成后的安装提醒");
        manager.createNotificationChannel(channel);
    }

    /**
     * Builds the tap action that reopens the launcher activity. SINGLE_TOP together with CLEAR_TOP
     * hands the intent to an existing top instance instead of stacking a new one. The payload type
     * becomes the route kind, and a non-empty value becomes the route id. FLAG_UPDATE_CURRENT
     * rewrites the extras of any pending intent with the same request code, so callers pass a code
     * per notification to keep routes apart.
     */
    public static PendingIntent createContentIntent(final Context context, final BridgeMessage payload, final int requestCode) {
        final Intent intent = new Intent(context, WebAppSupport.resolveLauncherActivity(context))
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (payload != null) {
            final String value = (String) payload.value;
            intent.putExtra("land.deepseek.extra.ROUTE_KIND", (String) payload.type);
            if (!value.isEmpty()) intent.putExtra("land.deepseek.extra.ROUTE_ID", value);
        }
        return PendingIntent.getActivity(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
    }

    /**
     * Posts or replaces the alert for one session. The tag is computed from sessionKey with
     * "alert" as fallback, so a later call yielding the same tag updates that notification, while
     * different tags stack. The method returns quietly when there is no permission or no
     * NotificationManager. iconSpec, readAloud and copyText only take effect for the reply
     * category.
     */
    public static void showReplyNotification(final MainActivity activity, final String category, final String sessionKey, final String title, final String body, final BridgeMessage payload, final IconSpec iconSpec, final String copyText, final String reason, final boolean readAloud) {
        if (activity == null || !canPostNotifications(activity)) return;
        // Channels are registered before notify because, on Android 8 and later, a notification
        // posted to an unregistered channel is not shown.
        createNotificationChannels(activity);
        final NotificationManager manager = activity.getSystemService(NotificationManager.class);
        if (manager == null) return;

        // Resolve Values
        final String tag = AppHelpers.truncateSummary(120, sessionKey, "alert");
        final String appName = "landao".equals(AppHelpers.normalizeTheme(WebAppSupport.getBrandIdentity(activity))) ? "澜岛" : "DeepSeek Land";
        final int smallIconRes = "landao".equals(WebAppSupport.getBrandIdentity(activity)) ? R.drawable.ic_notify_landao : R.drawable.ic_notify_whale;
        final String resolvedTitle = AppHelpers.truncateSummary(120, title, appName);
        final String resolvedBody = AppHelpers.truncateSummary(240, body, "查看详情");
        final String normalizedCategory = category;
        // reply_alerts is the default. Any category other than import, ticket, billing or update,
        // including null, lands on it.
        String channelId = "reply_alerts";
        if (!"reply".equals(normalizedCategory)) {
            if ("import".equals(normalizedCategory)) channelId = "import_alerts";
            else if ("ticket".equals(normalizedCategory) || "billing".equals(normalizedCategory)) channelId = "service_alerts";
            else if ("update".equals(normalizedCategory)) channelId = "app_updates";
        }
        // Base request code; actions use fixed offsets from it
        final int notifyId = Math.abs(tag.hashCode() % 50000) + 1000;
        // A single timestamp is shared by the public version, the full notification and the
        // message, so all three show the same time.
        final long timestamp = System.currentTimeMillis();

        // Avatar icon is only rendered for reply notifications
        Bitmap avatar = "reply".equals(category) ? IconRenderer.renderIcon(activity, iconSpec, true) : null;
        
        // This version is what a secure lock screen shows for a private notification. It carries
        // only the app name and a generic line, never the title or body.
        android.app.Notification publicVersion = new android.app.Notification.Builder(activity, channelId)
                .setSmallIcon(smallIconRes)
                .setColor(accentColor)
                .setContentTitle(appName)
                .setContentText("reply".equals(category) ? "收到一条新回复" : "新提醒")
                .setWhen(timestamp)
                .setShowWhen(true)
                .build();

        // The content intent uses notifyId itself as its request code. notifyId falls in
        // 1000..50999 because Java's remainder keeps the sign of the hash and Math.abs folds it
        // back. For example, a hash of -123456 gives a remainder of -23456, and 23456 + 1000 =
        // 24456. The action codes notifyId + 1 to + 5 therefore never collide with it.
        final Notification.Builder builder = new android.app.Notification.Builder(activity, channelId)
                .setSmallIcon(smallIconRes)
                .setColor(accentColor)
                .setAutoCancel(true)
                .setContentTitle(resolvedTitle)
                .setContentText(resolvedBody)
                .setContentIntent(createContentIntent(activity, payload, notifyId))
                .setVisibility(android.app.Notification.VISIBILITY_PRIVATE)
                .setPublicVersion(publicVersion)
                .setWhen(timestamp)
                .setShowWhen(true);

        // Without an avatar, or below Android 9, the body is shown as expandable big text instead
        // of as a conversation.
        if (avatar != null) {
            builder.setLargeIcon(avatar);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                final Icon icon = Icon.createWithBitmap(avatar);
                // The device user owns the MessagingStyle, and the session appears as a separate
                // Person keyed by the tag, so the message is attributed to that session.
                final Person me = NotificationStyleHelper.setDefaultName(NotificationStyleHelper.newPersonBuilder()).build();
                final Person person = NotificationStyleHelper.newPersonBuilder()
                        .setName(resolvedTitle)
                        .setIcon(icon)
                        .setKey("session:" + tag).build();
                Notification.MessagingStyle style = NotificationStyleHelper.createMessagingStyle(me)
                        .addMessage(resolvedBody, timestamp, person);
                builder.setStyle(style);
                // On Android 11 and later, conversation notifications link to a shortcut, so one
                // is pushed per session and its id is set on the builder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    String shortcutId = null;
                    try {
                        final ShortcutManager shortcuts = activity.getSystemService(ShortcutManager.class);
                        if (shortcuts != null) {
                            // The id is "chat_" plus the unsigned hex of the tag's hash. For
                            // example, a hash of 255 gives chat_ff and -1 gives chat_ffffffff.
                            // Reposting for the same tag therefore replaces the same shortcut, and
                            // removeReplyShortcut rebuilds the id the same way.
                            final String id = "chat_" + Integer.toHexString(tag.hashCode());
                            // A shortcut needs a plain Intent with an action, so the content
                            // PendingIntent cannot be reused. The same route extras are copied
                            // here instead.
                            final Intent intent = new Intent(activity, WebAppSupport.resolveLauncherActivity(activity))
                                    .setAction(Intent.ACTION_VIEW)
                                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            if (payload != null) {
                                final String value = (String) payload.value;
                                intent.putExtra("land.deepseek.extra.ROUTE_KIND", (String) payload.type);
                                if (!value.isEmpty()) intent.putExtra("land.deepseek.extra.ROUTE_ID", value);
                            }
                            final ShortcutInfo shortcut = androidx.lifecycle.o_2.b(new ShortcutInfo.Builder(activity, id)
                                            .setShortLabel(resolvedTitle))
                                    .setPerson(person)
                                    .setIcon(icon)
                                    .setIntent(intent)
                                    .build();
                            shortcuts.pushDynamicShortcut(shortcut);
                            shortcutId = id;
                        }
                    } catch (RuntimeException ignored) {
                        // Any failure while pushing leaves shortcutId null, so the notification is
                        // posted without a shortcut id.
                        shortcutId = null;
                    }
                    if (shortcutId != null) {
                        // Remember the id so the shortcut can be removed later
                        try {
                            final SharedPreferences prefs = activity.getSharedPreferences("app-shortcuts", Context.MODE_PRIVATE);
                            final Set<String> persistedIds = new HashSet<>(prefs.getStringSet("ids", Collections.emptySet()));
                            // The preferences are written only when the id is new, so repeated
                            // alerts for one session cause no extra writes.
                            if (persistedIds.add(shortcutId)) prefs.edit().putStringSet("ids", persistedIds).apply();
                        } catch (RuntimeException ignored) {
                        }
                        // Set only after pushDynamicShortcut has returned and the id has been
                        // recorded for later removal.
                        builder.setShortcutId(shortcutId);
                    }
                }
            } else {
                builder.setStyle(new android.app.Notification.BigTextStyle().bigText(resolvedBody));
            }
        } else {
            builder.setStyle(new android.app.Notification.BigTextStyle().bigText(resolvedBody));
        }

        // Only reply alerts get actions, and the reason selects the set: a recharge route for
        // insufficient balance, a retry for a failed session, and otherwise reply, read-aloud and
        // copy for session payloads. Each action has its own request-code offset.
        if ("reply".equals(normalizedCategory)) {
            if ("insufficient_balance".equals(reason)) {
                // The recharge action opens the launcher activity with route kind recharge and no
                // route id, using request code notifyId + 1.
                final Intent rechargeIntent = new Intent(activity, WebAppSupport.resolveLauncherActivity(activity))
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                rechargeIntent.putExtra("land.deepseek.extra.ROUTE_KIND", "recharge");
                final PendingIntent rechargePi = PendingIntent.getActivity(
                        activity,
                        notifyId + 1,
                        rechargeIntent,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                );
                builder.addAction(new android.app.Notification.Action.Builder(null, "去充值", rechargePi).build());
            } else if ("failed".equals(reason) && payload != null && "session".equals((String) payload.type)) {
                final PendingIntent retryPi = createTaskControlIntent(activity, "retry-chat", (String) payload.value, tag, notifyId + 2);
                builder.addAction(new android.app.Notification.Action.Builder(null, "重试", retryPi).build());
            } else if (payload != null) {
                final String sessionId = (String) payload.value;
                if ("session".equals((String) payload.type)) {
                    // Inline Reply Intent
                    final Intent replyIntentVal = new Intent(activity, BackgroundTaskService.class);
                    replyIntentVal.setAction("land.deepseek.action.TASK_CONTROL");
                    replyIntentVal.putExtra("land.deepseek.extra.CONTROL_ACTION", "inline-reply");
                    replyIntentVal.putExtra("land.deepseek.extra.CONTROL_SESSION_ID", sessionId);
                    if (!tag.isEmpty()) replyIntentVal.putExtra("land.deepseek.extra.NOTIFY_TAG", tag);
                    // On Android 12 and later this pending intent must be explicitly mutable so
                    // the system can add the typed text as RemoteInput results. The other actions
                    // stay immutable.
                    final PendingIntent replyPi = PendingIntent.getService(
                            activity,
                            notifyId + 3,
                            replyIntentVal,
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                                ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                                : PendingIntent.FLAG_UPDATE_CURRENT
                    );
                    // The text the user types reaches the service in its intent under this result
                    // key.
                    final RemoteInput remoteInput = new RemoteInput.Builder("land.deepseek.extra.INLINE_REPLY_TEXT")
                            .setLabel("继续追问…")
                            .build();
                    Notification.Action.Builder replyActionBuilder = new android.app.Notification.Action.Builder(null, "回复", replyPi).addRemoteInput(remoteInput);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) NotificationStyleHelper.setReplyAction(replyActionBuilder);
                    final Notification.Action replyAction = replyActionBuilder.build();
                    builder.addAction(replyAction);

                    // Read Aloud Action
                    if (readAloud) {
                        final PendingIntent readAloudPi = createTaskControlIntent(activity, "read-aloud", sessionId, tag, notifyId + 5);
                        builder.addAction(new android.app.Notification.Action.Builder(null, "朗读", readAloudPi).build());
                    }

                    // Copy Text Action
                    final String textToCopy = copyText == null ? "" : copyText.trim();
                    if (!textToCopy.isEmpty()) {
                        // The text is capped at 4000 characters before it goes into the intent.
                        // For example, a 6500-character reply copies only its first 4000
                        // characters.
                        final String chunk = textToCopy.length() > 4000 ? textToCopy.substring(0, 4000) : textToCopy;
                        final Intent copyIntent = new Intent(activity, BackgroundTaskService.class);
                        copyIntent.setAction("land.deepseek.action.TASK_CONTROL");
                        copyIntent.putExtra("land.deepseek.extra.CONTROL_ACTION", "copy-text");
                        copyIntent.putExtra("land.deepseek.extra.COPY_TEXT", chunk);
                        if (!tag.isEmpty()) copyIntent.putExtra("land.deepseek.extra.NOTIFY_TAG", tag);
                        final PendingIntent copyPi = PendingIntent.getService(
                                activity,
                                notifyId + 4,
                                copyIntent,
                                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                        );
                        builder.addAction(new android.app.Notification.Action.Builder(null, "复制", copyPi).build());
                    }
                }
            }
        }

        // Tracked so that cancelNotification and onBrandIdentityChanged can cancel it later.
        // Notifying with an existing tag and id 2000 replaces that alert in place.
        activeTags.add(tag);
        manager.notify(tag, 2000, builder.build());
    }

    /**
     * Rebuilds the shortcut id from "reply:" plus the session id, which matches what
     * showReplyNotification pushed when its tag had that form. Nothing happens below Android 11 or
     * for an id that BridgeMessage.isValidSessionId rejects. The id is removed from the dynamic
     * and long-lived shortcuts and from the stored list.
     */
    public static void removeReplyShortcut(final MainActivity activity, final String sessionId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || !BridgeMessage.isValidSessionId(sessionId)) return;
        final String shortcutId = "chat_" + Integer.toHexString(("reply:" + sessionId).hashCode());
        try {
            final ShortcutManager shortcuts = activity.getSystemService(ShortcutManager.class);
            if (shortcuts != null) {
                final List<String> id = Collections.singletonList(shortcutId);
                shortcuts.removeDynamicShortcuts(id);
                shortcuts.removeLongLivedShortcuts(id);
            }
            final SharedPreferences prefs = activity.getSharedPreferences("app-shortcuts", Context.MODE_PRIVATE);
            final Set<String> persistedIds = new HashSet<>(prefs.getStringSet("ids", Collections.emptySet()));
            // The stored list is rewritten only when it actually contained the id.
            if (persistedIds.remove(shortcutId)) prefs.edit().putStringSet("ids", persistedIds).apply();
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Builds an immutable PendingIntent for BackgroundTaskService that carries a control action.
     * The session id and tag extras are left out when null or empty. Callers give each action its
     * own request code, because differing extras alone do not make pending intents distinct.
     */
    public static PendingIntent createTaskControlIntent(final Context context, final String action, final String targetId, final String tag, final int requestCode) {
        final Intent intent = new Intent(context, BackgroundTaskService.class);
        intent.setAction("land.deepseek.action.TASK_CONTROL");
        intent.putExtra("land.deepseek.extra.CONTROL_ACTION", action);
        if (targetId != null && !targetId.isEmpty()) intent.putExtra("land.deepseek.extra.CONTROL_SESSION_ID", targetId);
        if (tag != null && !tag.isEmpty()) intent.putExtra("land.deepseek.extra.NOTIFY_TAG", tag);
        return PendingIntent.getService(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
    }
}
