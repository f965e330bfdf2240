/*
 * Keeps one ongoing foreground notification in line with the app's background work (chat replies,
 * history import, update download and read-aloud speech) and turns notification button taps into
 * actions. The static syncState stores each new PendingState in taskState. It then either posts
 * work to the live instance on mainHandler or starts or stops the service. onStartCommand handles
 * TASK_CONTROL intents and otherwise redraws through updateNotification, which builds the
 * notification, manages the media session and audio focus, and enters or refreshes the foreground
 * state. A state with no work leads to shutdown, which cancels the pending timeout, releases the
 * media session and calls stopSelf.
 */
package land.deepseek.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import androidx.activity.i_2;
import androidx.lifecycle.o_2;

import app.update.ActivityCallbacks;
import app.update.AppHelpers;
import app.update.AudioFocusListener;
import app.update.BridgeMessage;
import app.update.IconRenderer;
import app.update.IconSpec;
import app.update.ImportProgress;
import app.update.MediaControlCallback;
import app.update.NativeActionTask;
import app.update.NoisyAudioReceiver;
import app.update.NotificationHelper;
import app.update.AppNotifications;
import app.update.NotificationProgressHelper;
import app.update.PendingState;
import app.update.ProgressInfo;
import app.update.ReplyStatusInfo;
import app.update.ServiceCleanupTask;
import app.update.TtsReadState;

import app.web.support.WebAppSupport;

public final class BackgroundTaskService extends Service {
    /**
     * Audio focus change listener; it is passed to every AudioFocusRequest together with
     * mainHandler, so focus callbacks arrive on the main thread.
     */
    public final AudioFocusListener focusListener = new AudioFocusListener(this);

    /**
     * Receiver for ACTION_AUDIO_BECOMING_NOISY. updateNotification registers it while speech is
     * shown, and releaseSession unregisters it.
     */
    public final NoisyAudioReceiver noisyReceiver = new NoisyAudioReceiver(this);

    /**
     * Single main-looper handler for action tasks, state sync tasks and timeouts. cancelTimeout
     * can remove pendingTimeout only because it was posted on this same handler.
     */
    public static final Handler mainHandler =
            new Handler(Looper.getMainLooper());

    /**
     * True only after requestAudioFocus returned AUDIOFOCUS_REQUEST_GRANTED. It stops a second
     * request while focus is held and gates releaseAudioFocus.
     */
    public boolean hasAudioFocus;

    /**
     * Guards the noisy receiver so it is registered at most once and unregistered only when it was
     * registered.
     */
    public boolean noisyReceiverRegistered;

    /**
     * Engine that receives notification actions. While it is null, dispatchAction drops actions,
     * and onStartCommand opens the app through openSessionRoute instead.
     */
    public static volatile ActivityCallbacks chatEngine;

    /**
     * Latest state from syncState or from this service's own updates. syncState replaces a null
     * argument with EMPTY, so readers call hasAnyWork on it without a null check.
     */
    public static volatile PendingState taskState =
            PendingState.EMPTY;

    /**
     * The one delayed ServiceCleanupTask that is currently posted, if any. Code that arms a new
     * one calls cancelTimeout first, so at most one stays queued.
     */
    public Runnable pendingTimeout;

    /**
     * Created lazily when speech appears in the state, and set to null again in releaseSession.
     */
    public MediaSession mediaSession;

    /**
     * Kept so that releaseAudioFocus can abandon the exact request that was granted.
     */
    public AudioFocusRequest focusRequest;

    public AudioManager audioManager;

    /**
     * Whether the service has entered the foreground. Together with foregroundType it decides
     * whether a redraw only calls notify or enters the foreground again.
     */
    public boolean foreground;

    /**
     * Service type mask from the last successful foreground start. It is 0 while not in the
     * foreground.
     */
    public int foregroundType;

    /**
     * Running service, set in onCreate and cleared in onDestroy. syncState reads it to post work
     * to the live object instead of sending a start intent.
     */
    public static volatile BackgroundTaskService instance;

    /**
     * Sends a notification action to chatEngine on the main thread as a NativeActionTask. Only the
     * ten listed action strings pass. Any other string, or a missing engine, returns silently, so
     * an unsupported action sent to onStartCommand only reaches the idle check there.
     */
    public static void dispatchAction(
            String action,
            String sessionId,
            String extra
    ) {
        boolean supported =
                "stop-chat".equals(action) ||
                    "pause-import".equals(action) ||
                    "stop-tts".equals(action) ||
                    "pause-tts".equals(action) ||
                    "resume-tts".equals(action) ||
                    "cancel-update".equals(action) ||
                    "inline-reply".equals(action) ||
                    "retry-chat".equals(action) ||
                    "read-aloud".equals(action) ||
                    "copy-text".equals(action);

        // Reads the volatile field once, so the null check and the posted task use the same engine
        // even if another thread clears it in between.
        ActivityCallbacks engine =
                chatEngine;

        if (!supported || engine == null) {
            return;
        }

        mainHandler.post(new NativeActionTask(
                engine,
                action,
                sessionId,
                extra
        ));
    }

    /**
     * Publishes a new state and brings the service in line with it. With no work, a live instance
     * gets an i_2 task posted; otherwise a stopService is attempted. With work, a live instance
     * gets a ServiceCleanupTask in mode 0; otherwise the service is started in the foreground with
     * TASK_SYNC.
     */
    public static void syncState(
            Context context,
            PendingState state
    ) {
        PendingState safe =
                state == null
                    ? PendingState.EMPTY
                    : state;

        // Written before any start intent is sent, so a freshly started service already sees this
        // state when onStartCommand redraws from taskState.
        taskState = safe;

        Context appContext =
                context.getApplicationContext();

        if (!safe.hasAnyWork()) {
            BackgroundTaskService target =
                    instance;

            if (target != null) {
                mainHandler.post(
                        new i_2(
                                3,
                                target
                        )
                );
                return;
            }

            // Nothing is running here, so this only covers a service that is still starting;
            // failures are ignored because there is nothing left to tear down.
            try {
                appContext.stopService(
                        new Intent(
                                appContext,
                                BackgroundTaskService.class
                        )
                );
            } catch (RuntimeException ignored) {
            }
            return;
        }

        BackgroundTaskService target =
                instance;

        if (target != null) {
            mainHandler.post(
                    new ServiceCleanupTask(
                            target,
                            safe,
                            0
                    )
            );
            return;
        }

        // TASK_SYNC is not TASK_CONTROL, so onStartCommand skips the control branch and redraws
        // from taskState, which was set above.
        Intent intent = new Intent(
                appContext,
                BackgroundTaskService.class
        ).setAction(
                "land.deepseek.action.TASK_SYNC"
        );

        // A service started this way has to reach the foreground through updateNotification. If
        // the start throws, the exception is dropped and the state waits in taskState for the next
        // call.
        try {
            appContext
                    .startForegroundService(
                            intent
                    );
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Started-only service; returning null refuses binding.
     */
    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();

        // Published first, so syncState calls from this point on post to this object instead of
        // starting it again.
        instance = this;

        audioManager =
                (AudioManager)
                    getSystemService(
                        AUDIO_SERVICE
                    );

        // Channels exist before updateNotification posts to the ongoing_tasks channel.
        AppNotifications
                .createNotificationChannels(
                        this
                );
    }

    @Override
    public final void onDestroy() {
        // Cleared only if it still points here, so a newer instance that was already published is
        // not erased.
        if (instance == this) {
            instance = null;
        }

        cancelTimeout();
        releaseSession();

        foreground = false;
        foregroundType = 0;

        super.onDestroy();
    }

    /**
     * Called when the system's foreground time limit for a service type runs out; the service
     * gives up its notification and stops.
     */
    @Override
    public final void onTimeout(
            int startId,
            int fgsType
    ) {
        shutdown();
    }

    /**
     * Dispatches by intent action. For TASK_CONTROL the branches copy-text, inline-reply,
     * retry-chat and read-aloud are handled here, and any other control action goes to
     * dispatchAction. Each branch shuts down when taskState has no work. Every other start redraws
     * from taskState. All paths return START_NOT_STICKY, so the system does not restart the
     * service with a null intent after killing it.
     */
    @Override
    public final int onStartCommand(
            Intent intent,
            int flags,
            int startId
    ) {
        // Tolerates a null intent anyway; it falls through to the redraw path.
        String action = intent == null
                ? null
                : intent.getAction();

        if ("land.deepseek.action.TASK_CONTROL"
                .equals(action)
        ) {
            String controlAction =
                    intent.getStringExtra(
                            "land.deepseek.extra.CONTROL_ACTION"
                    );

            String sessionId =
                    intent.getStringExtra(
                            "land.deepseek.extra.CONTROL_SESSION_ID"
                    );

            String notifyTag =
                    intent.getStringExtra(
                            "land.deepseek.extra.NOTIFY_TAG"
                    );

            // Copies the trimmed reply text to the clipboard and confirms with a toast. Null or
            // whitespace-only text skips the copy but still cancels the source notification.
            if ("copy-text".equals(controlAction)) {
                String text =
                        intent.getStringExtra(
                                "land.deepseek.extra.COPY_TEXT"
                        );

                if (text != null &&
                    !text.trim().isEmpty()
                ) {
                    try {
                        ClipboardManager clipboard =
                                getSystemService(
                                        ClipboardManager.class
                                );

                        if (clipboard != null) {
                            clipboard.setPrimaryClip(
                                    ClipData.newPlainText(
                                            "DeepSeek 回复",
                                            text.trim()
                                    )
                            );

                            Toast.makeText(
                                    getApplicationContext(),
                                    "已复制回复",
                                    Toast.LENGTH_SHORT
                            ).show();
                        }
                    } catch (RuntimeException ignored) {
                    }
                }

                // The tag names the notification that carried the button, so that notification is
                // removed once its action has been handled.
                if (notifyTag != null &&
                    !notifyTag.isEmpty()
                ) {
                    AppNotifications
                            .cancelNotification(
                                    this,
                                    notifyTag
                            );
                }

                // The tap may have been the only reason the service started, so it stops unless
                // other work is still shown.
                if (!taskState
                        .hasAnyWork()
                ) {
                    shutdown();
                }

                return START_NOT_STICKY;
            }

            // Reads the typed reply from RemoteInput, trims it and caps it at 2000 characters. A
            // 2500-character reply keeps its first 2000. Missing input leaves the text empty, and
            // the code goes straight to the idle check.
            if ("inline-reply".equals(controlAction)) {
                Bundle remoteInput =
                        RemoteInput.getResultsFromIntent(
                                intent
                        );

                String text = "";

                if (remoteInput != null) {
                    CharSequence value =
                            remoteInput.getCharSequence(
                                    "land.deepseek.extra.INLINE_REPLY_TEXT"
                            );

                    if (value != null) {
                        text = value
                                .toString()
                                .trim();

                        if (text.length() >
                            2000
                        ) {
                            text = text.substring(
                                    0,
                                    2000
                            );
                        }
                    }
                }

                if (notifyTag != null &&
                    !notifyTag.isEmpty()
                ) {
                    AppNotifications
                            .cancelNotification(
                                    this,
                                    notifyTag
                            );
                }

                // A reply needs both non-empty text and a session id that BridgeMessage accepts;
                // otherwise nothing is sent.
                if (!text.isEmpty() &&
                    BridgeMessage
                        .isValidSessionId(
                                sessionId
                        )
                ) {
                    // With a live engine the reply is sent in-process. If nothing else is running,
                    // startReplyTask first shows a reply notification so the service has something
                    // to keep in the foreground.
                    if (chatEngine != null) {
                        if (!taskState
                                .hasAnyWork()
                        ) {
                            startReplyTask(
                                    sessionId,
                                    "正在发送追问…"
                            );
                        }

                        dispatchAction(
                                controlAction,
                                sessionId,
                                text
                        );

                        return START_NOT_STICKY;
                    }

                    // Without an engine, the app is opened on the session, with the action and
                    // text as pending extras for the app to pick up.
                    openSessionRoute(
                            sessionId,
                            controlAction,
                            text
                    );

                    if (!taskState
                            .hasAnyWork()
                    ) {
                        shutdown();
                        return START_NOT_STICKY;
                    }

                    return START_NOT_STICKY;
                }

                if (!taskState
                        .hasAnyWork()
                ) {
                    shutdown();
                    return START_NOT_STICKY;
                }

                return START_NOT_STICKY;
            }

            // Same flow as inline-reply, but with an empty extra and no text requirement; only the
            // session id is checked.
            if ("retry-chat".equals(controlAction)) {
                if (notifyTag != null &&
                    !notifyTag.isEmpty()
                ) {
                    AppNotifications
                            .cancelNotification(
                                    this,
                                    notifyTag
                            );
                }

                if (!BridgeMessage
                        .isValidSessionId(
                                sessionId
                        )
                ) {
                    if (!taskState
                            .hasAnyWork()
                    ) {
                        shutdown();
                    }

                    return START_NOT_STICKY;
                }

                if (chatEngine != null) {
                    if (!taskState
                            .hasAnyWork()
                    ) {
                        startReplyTask(
                                sessionId,
                                "正在重试生成…"
                        );
                    }

                    dispatchAction(
                            controlAction,
                            sessionId,
                            ""
                    );

                    return START_NOT_STICKY;
                }

                openSessionRoute(
                        sessionId,
                        controlAction,
                        ""
                );

                if (!taskState
                        .hasAnyWork()
                ) {
                    shutdown();
                    return START_NOT_STICKY;
                }

                return START_NOT_STICKY;
            }

            // Read-aloud gets an immediate loading speech entry when no speech is shown yet, so
            // feedback appears before the engine responds. An existing speech entry is left as it
            // is.
            if ("read-aloud".equals(controlAction)) {
                if (notifyTag != null &&
                    !notifyTag.isEmpty()
                ) {
                    AppNotifications
                            .cancelNotification(
                                    this,
                                    notifyTag
                            );
                }

                if (!BridgeMessage
                        .isValidSessionId(
                                sessionId
                        )
                ) {
                    if (!taskState
                            .hasAnyWork()
                    ) {
                        shutdown();
                    }

                    return START_NOT_STICKY;
                }

                if (chatEngine != null) {
                    if (
                        taskState
                            .speechState ==
                            null
                    ) {
                        // Neither paused nor active, which the playback mapping in
                        // updateNotification shows as STATE_BUFFERING.
                        TtsReadState loading =
                                new TtsReadState(
                                        "语音朗读",
                                        "准备朗读…",
                                        false,
                                        false,
                                        null
                                );

                        // Keeps active, the reply info and the import state, and only adds the
                        // speech entry.
                        PendingState next =
                                taskState.withSpeechState(
                                        taskState.active,
                                        taskState.sessionInfo,
                                        taskState.importState,
                                        loading
                                );

                        taskState = next;
                        updateNotification(
                                next
                        );

                        // Replaces any earlier timeout, so only the read-aloud guard in mode 1
                        // stays queued, firing 12 s from now.
                        cancelTimeout();

                        Runnable timeout =
                                new ServiceCleanupTask(
                                        this,
                                        next,
                                        1
                                );

                        pendingTimeout =
                                timeout;

                        mainHandler.postDelayed(
                                timeout,
                                12000L
                        );
                    }

                    dispatchAction(
                            controlAction,
                            sessionId,
                            ""
                    );

                    return START_NOT_STICKY;
                }

                openSessionRoute(
                        sessionId,
                        controlAction,
                        ""
                );

                if (!taskState
                        .hasAnyWork()
                ) {
                    shutdown();
                    return START_NOT_STICKY;
                }

                return START_NOT_STICKY;
            }

            // All remaining control actions, such as stop-chat, pause-tts or cancel-update, carry
            // no extra. Unknown ones are dropped by dispatchAction. If work remains, control falls
            // through to the redraw below.
            dispatchAction(
                    controlAction,
                    sessionId,
                    ""
            );

            if (!taskState
                    .hasAnyWork()
            ) {
                shutdown();
                return START_NOT_STICKY;
            }
        }

        // A sync or a remaining control action brings a newer state, so any pending reply or
        // read-aloud timeout is cancelled before redrawing.
        cancelTimeout();

        updateNotification(
                taskState
        );

        return START_NOT_STICKY;
    }

    /**
     * Renders the whole state into one foreground notification. It manages the media session, the
     * noisy receiver and audio focus for speech, picks service types, title, text, content route,
     * large icon, progress and one action, then either refreshes the existing notification or
     * enters the foreground. A null or idle state, or a failed foreground start, ends in shutdown.
     */
    public final void updateNotification(
            PendingState state
    ) {
        if (state == null ||
            !state.hasAnyWork()
        ) {
            shutdown();
            return;
        }

        boolean active =
                state.active;

        ImportProgress importInfo =
                state.importState;

        ProgressInfo updateInfo =
                state.progressState;

        TtsReadState speechInfo =
                state.speechState;

        String title = "DeepSeek Land";

        // A speech entry needs a media session so that system media controls and MediaStyle can
        // attach to it. The session is created once and reused on later redraws.
        if (speechInfo != null) {
            if (mediaSession == null) {
                mediaSession =
                        new MediaSession(
                                this,
                                "DeepSeekLandTTS"
                        );

                mediaSession
                        .setCallback(
                                new MediaControlCallback()
                        );

                mediaSession.setActive(
                        true
                );
            }

            String mediaTitle = "语音朗读";

            if (speechInfo != null) {
                mediaTitle = speechInfo
                        .title;
            }

            String mediaText;

            if (speechInfo != null) {
                mediaText =
                        speechInfo.subtitle;
            } else {
                mediaText =
                        "landao".equals(
                            AppHelpers
                                .normalizeTheme(
                                    WebAppSupport
                                        .getBrandIdentity(
                                            this
                                        )
                                )
                        )
                        ? "澜岛"
                        : "DeepSeek Land";
            }

            // The speech title becomes the media title and its subtitle becomes the artist line.
            MediaMetadata.Builder metadata =
                    new MediaMetadata.Builder()
                            .putString(
                                MediaMetadata
                                    .METADATA_KEY_TITLE,
                                mediaTitle
                            )
                            .putString(
                                MediaMetadata
                                    .METADATA_KEY_ARTIST,
                                mediaText
                            );

            // The speech control icon is rendered with the flag false. When rendering yields null,
            // the metadata simply carries no artwork.
            Bitmap mediaIcon = null;

            if (speechInfo != null) {
                mediaIcon =
                        IconRenderer
                            .renderIcon(
                                this,
                                speechInfo
                                    .control,
                                false
                            );
            }

            if (mediaIcon != null) {
                metadata.putBitmap(
                        MediaMetadata
                            .METADATA_KEY_ALBUM_ART,
                        mediaIcon
                );

                metadata.putBitmap(
                        MediaMetadata
                            .METADATA_KEY_ART,
                        mediaIcon
                );
            }

            mediaSession.setMetadata(
                    metadata.build()
            );

            // Not playing and not paused means the speech is still being prepared.
            int playbackState =
                    speechInfo == null
                        ? PlaybackState
                            .STATE_STOPPED
                        : speechInfo
                            .paused
                            ? PlaybackState
                            .STATE_PAUSED
                            : speechInfo
                            .active
                                ? PlaybackState
                                    .STATE_PLAYING
                                : PlaybackState
                                    .STATE_BUFFERING;

            // Play, pause, stop and play-pause are always advertised. Position is unknown, and
            // speed is 0 while paused and 1 otherwise.
            mediaSession.setPlaybackState(
                    new PlaybackState
                            .Builder()
                            .setActions(
                                PlaybackState
                                    .ACTION_PLAY |
                                PlaybackState
                                    .ACTION_PAUSE |
                                PlaybackState
                                    .ACTION_STOP |
                                PlaybackState
                                    .ACTION_PLAY_PAUSE
                            )
                            .setState(
                                playbackState,
                                PlaybackState
                                    .PLAYBACK_POSITION_UNKNOWN,
                                speechInfo != null &&
                                        speechInfo
                                            .paused
                                    ? 0f
                                    : 1f
                            )
                            .build()
            );

            // Registered once while speech is shown. On Android 13 and later a runtime receiver
            // must declare its export state, hence RECEIVER_NOT_EXPORTED. If registration fails
            // the flag stays false, and the next redraw tries again.
            if (!noisyReceiverRegistered) {
                try {
                    IntentFilter noisy =
                            new IntentFilter(
                                AudioManager
                                    .ACTION_AUDIO_BECOMING_NOISY
                            );

                    if (Build.VERSION.SDK_INT >=
                            Build.VERSION_CODES.TIRAMISU
                    ) {
                        registerReceiver(
                                noisyReceiver,
                                noisy,
                                Context.RECEIVER_NOT_EXPORTED
                        );
                    } else {
                        registerReceiver(
                                noisyReceiver,
                                noisy
                        );
                    }

                    noisyReceiverRegistered =
                            true;
                } catch (RuntimeException ignored) {
                }
            }

            // Focus is requested only for speech that is not paused and only when it is not
            // already held. Paused speech gives focus back through releaseAudioFocus.
            if (
                speechInfo != null &&
                    !speechInfo.paused
            ) {
                if (
                    !hasAudioFocus &&
                        audioManager != null
                ) {
                    try {
                        AudioAttributes attrs =
                                new AudioAttributes
                                    .Builder()
                                    .setUsage(
                                        AudioAttributes
                                            .USAGE_MEDIA
                                    )
                                    .setContentType(
                                        AudioAttributes
                                            .CONTENT_TYPE_SPEECH
                                    )
                                    .build();

                        focusRequest =
                                new AudioFocusRequest
                                    .Builder(
                                        AudioManager
                                            .AUDIOFOCUS_GAIN
                                    )
                                    .setAudioAttributes(
                                        attrs
                                    )
                                    .setOnAudioFocusChangeListener(
                                        focusListener,
                                        mainHandler
                                    )
                                    .build();

                        int result =
                                audioManager
                                    .requestAudioFocus(
                                        focusRequest
                                    );

                        // Any result other than granted, including a delayed grant, leaves
                        // hasAudioFocus false, so a later redraw requests focus again.
                        hasAudioFocus =
                                result ==
                                    AudioManager
                                        .AUDIOFOCUS_REQUEST_GRANTED;
                    } catch (RuntimeException ignored) {
                        hasAudioFocus = false;
                    }
                }
            } else {
                releaseAudioFocus();
            }
        } else {
            // With no speech entry, the receiver, focus and media session are all released.
            releaseSession();
        }

        // One bit per kind of work. An import together with speech gives DATA_SYNC and
        // MEDIA_PLAYBACK. Below Android Q the mask is forced to 0. From Q on it is never 0,
        // because DATA_SYNC is the default.
        int serviceTypes = 0;

        if (state.hasNonSpeechWork()) {
            serviceTypes |=
                    ServiceInfo
                        .FOREGROUND_SERVICE_TYPE_DATA_SYNC;
        }

        if (speechInfo != null) {
            serviceTypes |=
                    ServiceInfo
                        .FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
        }

        if (Build.VERSION.SDK_INT <
                Build.VERSION_CODES.Q
        ) {
            serviceTypes = 0;
        } else if (serviceTypes == 0) {
            serviceTypes =
                    ServiceInfo
                        .FOREGROUND_SERVICE_TYPE_DATA_SYNC;
        }

        // The token is taken after the speech block, so it is null exactly when no session exists.
        // The MediaStyle branches below depend on that.
        MediaSession.Token sessionToken =
                mediaSession == null
                    ? null
                    : mediaSession
                        .getSessionToken();

        AppNotifications
                .createNotificationChannels(
                        this
                );

        int accentColor =
                AppNotifications
                        .accentColor;

        // Ongoing and alert-once, so frequent progress redraws update the notification without
        // sounding again.
        Notification.Builder builder =
                new Notification.Builder(
                    this,
                    "ongoing_tasks"
                )
                .setSmallIcon(
                    "landao".equals(
                        WebAppSupport
                            .getBrandIdentity(
                                this
                            )
                    )
                        ? R.drawable.ic_notify_landao
                        : R.drawable.ic_notify_whale
                )
                .setColor(
                    accentColor
                )
                .setOngoing(true)
                .setOnlyAlertOnce(true);

        ReplyStatusInfo replyInfo =
                state.sessionInfo;

        // With several tasks the title gives the count, for example 3 and the fixed suffix. With
        // one task, speech comes first, then an active import, then the update, then the reply
        // session title. With no active task the default title stays.
        if (state.activeCount() > 0) {
            if (state.activeCount()
                    > 1
            ) {
                title =
                        state
                            .activeCount()
                        + " 项后台任务进行中";
            } else if (speechInfo != null) {
                title = speechInfo.title;
            } else if (
                importInfo != null &&
                    active
            ) {
                title =
                        importInfo.title;
            } else if (updateInfo != null) {
                String version =
                        updateInfo
                            .label;

                // An empty update label gives a generic download title; otherwise the label is
                // appended to the fixed prefix.
                if (version.isEmpty()) {
                    title =
                            "正在下载应用更新";
                } else {
                    title =
                            "正在下载更新 "
                                .concat(version);
                }
            } else if (replyInfo != null) {
                title =
                        replyInfo
                            .sessionTitle;
            }
        }

        builder.setContentTitle(
                title
        );

        String text = "";

        // With several tasks the text is a separated list of labels, e.g. three pending replies
        // give the reply label with (3), and an update at 40 adds 40%. The reply and import labels
        // both require active.
        if (state.activeCount() > 0) {
            if (state.activeCount()
                    > 1
            ) {
                StringBuilder summary =
                        new StringBuilder();

                if (
                    active &&
                        replyInfo != null
                ) {
                    String label;

                    int replyCount =
                            replyInfo.pendingReplyCount;

                    if (replyCount > 1) {
                        label =
                                "生成回复(" + replyCount + ")";
                    } else {
                        label =
                                "生成回复";
                    }

                    PendingState.appendSeparated(
                            summary,
                            label
                    );
                }

                if (
                    active &&
                        importInfo != null
                ) {
                    PendingState.appendSeparated(
                            summary,
                            "历史导入"
                    );
                }

                if (speechInfo != null) {
                    PendingState.appendSeparated(
                            summary,
                            "语音朗读"
                    );
                }

                if (updateInfo != null) {
                    PendingState.appendSeparated(
                            summary,
                            "更新下载 "
                                + updateInfo
                                    .percent
                                + "%"
                    );
                }

                text =
                        summary.toString();
            } else if (speechInfo != null) {
                text =
                        speechInfo.subtitle;
            } else if (
                importInfo != null &&
                    active
            ) {
                text =
                        importInfo.detail;
            } else if (updateInfo != null) {
                text =
                        updateInfo
                            .formatProgress();
            } else if (replyInfo != null) {
                text =
                        replyInfo.summaryLine;
            }
        }

        builder.setContentText(
                text
        );

        // A single active task unlocks the content route, large icon, progress and status chip; a
        // group of tasks gets none of these.
        boolean singleAction =
                state.activeCount() == 1;

        boolean mediaOnly =
                state.isSpeechOnly();

        // A single active reply with a session opens that session, and a single active import
        // opens the import screen. Anything else passes a null route to createContentIntent,
        // always with request code 101.
        BridgeMessage contentRoute = null;

        if (singleAction) {
            if (
                active &&
                    replyInfo != null &&
                    !replyInfo
                        .firstSessionId
                        .isEmpty()
            ) {
                contentRoute =
                        new BridgeMessage(
                            0,
                            "session",
                            replyInfo
                                .firstSessionId
                        );
            } else if (
                active &&
                    importInfo != null
            ) {
                contentRoute =
                        new BridgeMessage(
                                0,
                                "import",
                                ""
                        );
            }
        }

        // Speech-only state is categorised as transport, and everything else as progress.
        builder.setContentIntent(
                AppNotifications
                        .createContentIntent(
                            this,
                            contentRoute,
                            101
                        )
        )
        .setCategory(
            mediaOnly
                ? Notification
                    .CATEGORY_TRANSPORT
                : Notification
                    .CATEGORY_PROGRESS
        );

        // NotificationHelper applies its foreground-service behaviour on Android 12 and later.
        if (Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.S
        ) {
            NotificationHelper
                    .applyForegroundBehavior(
                            builder
                    );
        }

        // The large icon comes from the speech control or the reply icon, and only for a single
        // task. Otherwise a null spec is passed. The third argument is false only for speech-only
        // state.
        IconSpec iconSpec = null;

        if (singleAction) {
            if (speechInfo != null) {
                iconSpec =
                        speechInfo.control;
            } else if (
                active &&
                    replyInfo != null
            ) {
                iconSpec =
                        replyInfo
                            .icon;
            }
        }

        Bitmap icon =
                IconRenderer.renderIcon(
                        this,
                        iconSpec,
                        !mediaOnly
                );

        if (icon != null) {
            builder.setLargeIcon(
                    icon
            );
        }

        // Progress is shown only for a single update, active import or active reply. Speech and
        // groups of tasks get none.
        if (
            singleAction &&
                (updateInfo != null ||
                    active && importInfo != null ||
                    active && replyInfo != null)
        ) {
            // On Android 16 and later, non-speech progress asks for promoted ongoing status and
            // uses ProgressStyle with a short status chip. Older versions use the classic
            // setProgress bar.
            if (
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.BAKLAVA
                && !mediaOnly
            ) {
                Bundle promotion =
                        new Bundle();

                promotion.putBoolean(
                        "android.requestPromotedOngoing",
                        true
                );

                builder.addExtras(
                        promotion
                );

                String statusText = null;

                if (singleAction &&
                    !mediaOnly
                ) {
                    // The chip shows the update percent when the total size is known, otherwise a
                    // downloading word. An import shows its rounded percent when determinate; 37
                    // of 120 pages gives 3700 / 120 = 30.83, which rounds to 31%. More than one
                    // pending reply shows the count after a fixed prefix.
                    if (updateInfo != null) {
                        if (
                            updateInfo
                                .totalBytes > 0L
                        ) {
                            statusText =
                                    updateInfo
                                        .percent +
                                    "%";
                        } else {
                            statusText =
                                    "下载中";
                        }
                    } else if (
                        active &&
                            importInfo != null
                    ) {
                        if (
                            !importInfo
                                .indeterminate &&
                            importInfo
                                .total >
                                0
                        ) {
                            // Clamped to 0..100, so page counts that run past the total still show
                            // 100%.
                            int percent =
                                    Math.max(
                                            0,
                                            Math.min(
                                                100,
                                                (int)
                                                    Math.round(
                                                        importInfo.importedPages *
                                                            100.0 /
                                                            importInfo.total
                                                    )
                                            )
                                    );

                            statusText =
                                    percent
                                        + "%";
                        } else {
                            statusText =
                                    "导入中";
                        }
                    } else if (
                        active &&
                            replyInfo != null
                    ) {
                        if (
                            replyInfo
                                .pendingReplyCount >
                                1
                        ) {
                            statusText =
                                    "生成"
                                    + replyInfo
                                        .pendingReplyCount;
                        } else {
                            statusText =
                                    "生成中";
                        }
                    }
                }

                if (
                    statusText != null &&
                       !statusText.isEmpty()
                ) {
                    NotificationProgressHelper
                            .applyShortCriticalText(
                                    builder,
                                    statusText
                            );
                }

                Notification.ProgressStyle style =
                        NotificationProgressHelper
                                .createProgressStyle();

                // Determinate only when the state allows it and singleProgress() is positive.
                // That value is the bar length, floored at 1. Current is clamped to 0..max, so an
                // update progress of 140 with max 100 shows 100.
                if (!state.isIndeterminate() &&
                    state.singleProgress() > 0
                ) {
                    int max =
                            Math.max(
                                    1,
                                    state.singleProgress()
                            );

                    int current =
                            0;

                    // The update contributes its percent and an import its imported page count. A
                    // reply leaves current at 0.
                    if (singleAction) {
                        if (updateInfo != null) {
                            current =
                                    updateInfo
                                        .percent;
                        } else if (
                            active &&
                                importInfo != null
                        ) {
                            current =
                                    importInfo
                                        .importedPages;
                        }
                    }

                    current =
                            Math.max(
                                    0,
                                    Math.min(
                                        current,
                                        max
                                    )
                            );

                    NotificationProgressHelper
                            .applyStyledByProgress(
                                style
                                        .addProgressSegment(
                                            NotificationProgressHelper
                                                    .createSegment(
                                                        max
                                                    )
                                                    .setColor(
                                                        accentColor
                                                    )
                                        )
                                        .setProgress(
                                            current
                                        )
                            );
                } else {
                    NotificationProgressHelper
                            .applyIndeterminateProgress(
                                    style
                            );
                }

                builder.setStyle(
                        style
                );

            } else {
                // Classic bar, with max from singleProgress and the same current values. A reply
                // therefore shows 0 unless the state marks the bar indeterminate.
                int progressMax =
                        state.singleProgress();

                int current =
                        0;

                if (singleAction) {
                    if (updateInfo != null) {
                        current =
                                updateInfo
                                    .percent;
                    } else if (
                        active &&
                            importInfo != null
                    ) {
                        current =
                                importInfo
                                    .importedPages;
                    }
                }

                builder.setProgress(
                        progressMax,
                        current,
                        state.isIndeterminate()
                );
            }
        }

        // The state names at most one action key. Keys without a label here add no button.
        String actionKey =
                state.singleActionKey();

        String actionLabel;

        if ("pause-tts".equals(actionKey)) {
            actionLabel = "暂停";
        } else if ("resume-tts".equals(actionKey)) {
            actionLabel = "继续";
        } else if ("stop-tts".equals(actionKey)) {
            actionLabel = "停止";
        } else if ("pause-import".equals(actionKey)) {
            actionLabel = "暂停导入";
        } else if ("cancel-update".equals(actionKey)) {
            actionLabel = "取消下载";
        } else if ("stop-chat".equals(actionKey)) {
            actionLabel = "停止生成";
        } else {
            actionLabel = null;
        }

        if (
            actionKey != null &&
                actionLabel != null
        ) {
            String targetSession = "";

            if (singleAction &&
                active &&
                replyInfo !=
                    null
            ) {
                targetSession =
                        replyInfo
                            .firstSessionId;
            }

            // Request code 200 plus the absolute value of the key's hash modulo 50, which lies in
            // 200..249. It therefore never meets 101 for the content intent or 260 for the
            // separate stop intent.
            PendingIntent intent =
                    AppNotifications
                            .createTaskControlIntent(
                                    this,
                                    actionKey,
                                    targetSession,
                                    null,
                                    Math.abs(
                                            actionKey.hashCode() %
                                                50
                                        )
                                        + 200
                            );

            builder.addAction(
                    new Notification.Action
                            .Builder(
                                null,
                                actionLabel,
                                intent
                            )
                            .build()
            );

            // For speech-only state with a session, a stop button joins the first action, and
            // MediaStyle shows both, index 0 and index 1, in compact view.
            if (mediaOnly &&
                sessionToken != null
            ) {
                PendingIntent stop =
                        AppNotifications
                                .createTaskControlIntent(
                                        this,
                                        "stop-tts",
                                        "",
                                        null,
                                        260
                                );

                builder.addAction(
                        new Notification.Action
                                .Builder(
                                    null,
                                    "停止",
                                    stop
                                )
                                .build()
                );

                builder.setStyle(
                        new Notification
                                .MediaStyle()
                                .setMediaSession(
                                    sessionToken
                                )
                                .setShowActionsInCompactView(
                                    0,
                                    1
                                )
                );
            }
        } else if (
            mediaOnly &&
                sessionToken != null
        ) {
            builder.setStyle(
                    new Notification
                            .MediaStyle()
                            .setMediaSession(
                                sessionToken
                            )
            );
        }

        Notification compiled =
                builder.build();

        try {
            // Same service types: only refresh the notification.
            if (foreground &&
                foregroundType ==
                    serviceTypes
            ) {
                NotificationManager manager =
                        getSystemService(
                                NotificationManager.class
                        );

                if (manager != null) {
                    manager.notify(
                            1001,
                            compiled
                    );
                }

                return;
            }

            // Entering the foreground again, or with a new type mask. From Android Q the call
            // passes serviceTypes; older versions use startForeground without types.
            if (Build.VERSION.SDK_INT >=
                    Build.VERSION_CODES.Q
            ) {
                o_2.n(
                    this,
                    compiled,
                    serviceTypes
                );
            } else {
                startForeground(
                        1001,
                        compiled
                );
            }

            // Recorded only after the call succeeded, so a failed start leaves foreground false.
            foreground = true;

            foregroundType =
                    serviceTypes;
        } catch (RuntimeException ignored) {
            // A foreground start that fails leaves no valid notification to hold, so the service
            // stops instead.
            shutdown();
        }
    }

    /**
     * Records one pending reply for sessionId with active true, keeping import and speech. It
     * shows the notification and arms a 12 s ServiceCleanupTask for that state.
     */
    public final void startReplyTask(
            String sessionId,
            String title
    ) {
        ReplyStatusInfo reply =
                new ReplyStatusInfo(
                        1,
                        sessionId,
                        "正在生成回复",
                        title,
                        null
                );

        PendingState next =
                taskState.withSpeechState(
                        true,
                        reply,
                        taskState.importState,
                        taskState.speechState
                );

        taskState = next;

        updateNotification(
                next
        );

        // updateNotification does not touch pendingTimeout, so the previous timeout is still
        // queued here and is removed before the reply guard in mode 2 is armed.
        cancelTimeout();

        Runnable timeout =
                new ServiceCleanupTask(
                        this,
                        next,
                        2
                );

        pendingTimeout =
                timeout;

        mainHandler.postDelayed(
                timeout,
                12000L
        );
    }

    /**
     * Opens the app's launcher activity on a session route and carries the action as a pending
     * extra. NEW_TASK is required when an activity is started from a service context. CLEAR_TOP
     * and SINGLE_TOP let an existing instance take the new route. The text extra is added only
     * when non-empty, and a failed launch is ignored.
     */
    public final void openSessionRoute(
            String sessionId,
            String action,
            String text
    ) {
        try {
            Intent launch =
                    new Intent(
                            this,
                            WebAppSupport
                                .resolveLauncherActivity(
                                    this
                                )
                    )
                    .addFlags(
                            Intent
                                .FLAG_ACTIVITY_NEW_TASK |
                                Intent
                                    .FLAG_ACTIVITY_CLEAR_TOP |
                                Intent
                                    .FLAG_ACTIVITY_SINGLE_TOP
                    )
                    .putExtra(
                            "land.deepseek.extra.ROUTE_KIND",
                            "session"
                    )
                    .putExtra(
                            "land.deepseek.extra.ROUTE_ID",
                            sessionId
                    )
                    .putExtra(
                            "land.deepseek.extra.PENDING_ACTION",
                            action
                    );

            if (!text.isEmpty()) {
                launch.putExtra(
                        "land.deepseek.extra.PENDING_TEXT",
                        text
                );
            }

            startActivity(
                    launch
            );
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Does nothing unless focus is held and a request exists. Both fields are cleared afterwards,
     * so the next speech redraw builds a new request.
     */
    public final void releaseAudioFocus() {
        if (!hasAudioFocus ||
            audioManager == null ||
            focusRequest == null
        ) {
            return;
        }

        try {
            audioManager
                    .abandonAudioFocusRequest(
                            focusRequest
                    );
        } catch (RuntimeException ignored) {
        }

        hasAudioFocus = false;

        focusRequest = null;
    }

    /**
     * Drops the noisy receiver, audio focus and media session, in that order, and ignores
     * failures. A second call finds the flags cleared and does nothing.
     */
    public final void releaseSession() {
        if (noisyReceiverRegistered) {
            try {
                unregisterReceiver(
                        noisyReceiver
                );
            } catch (RuntimeException ignored) {
            }

            noisyReceiverRegistered =
                    false;
        }

        releaseAudioFocus();

        if (mediaSession != null) {
            try {
                mediaSession.setActive(
                        false
                );

                mediaSession.release();
            } catch (RuntimeException ignored) {
            }

            mediaSession = null;
        }
    }

    /**
     * Removes the queued timeout from mainHandler and forgets it; without one it returns at once.
     */
    public final void cancelTimeout() {
        if (pendingTimeout ==
            null
        ) {
            return;
        }

        mainHandler.removeCallbacks(
                pendingTimeout
        );

        pendingTimeout = null;
    }

    /**
     * Cancels the timeout and releases speech resources first. If in the foreground, it removes
     * the notification with STOP_FOREGROUND_REMOVE and clears the foreground flags, then calls
     * stopSelf. Repeated calls only repeat stopSelf, because the flags are already cleared.
     */
    public final void shutdown() {
        cancelTimeout();

        releaseSession();

        if (foreground) {
            try {
                stopForeground(
                        Service
                            .STOP_FOREGROUND_REMOVE
                );
            } catch (RuntimeException ignored) {
            }

            foreground = false;

            foregroundType = 0;
        }

        stopSelf();
    }
}
