/*
 * Handles two kinds of callback for the main activity: window inset changes, which become content
 * padding, and activity results, routed by the mode given at construction. onApplyWindowInsets
 * records inset values on the activity and pads its content so the bottom edge clears the larger
 * of the system-bar and keyboard bottoms. onResult dispatches on mode: 1 hands picked URIs to the
 * pending WebView file chooser callback, 2 answers a pending WebView microphone request, 3
 * finishes or discards a pending export, and any other value handles the notification permission
 * outcome. Modes 1 to 3 clear the pending activity field they consume, so a repeated result finds
 * nothing to act on.
 */
package app.update;

import android.content.ClipData;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Consumer;

import land.deepseek.app.BackgroundTaskService;
import land.deepseek.app.MainActivity;

public final class ActivityCallbacks implements OnApplyWindowInsetsListener {
    /**
     * Selects which onResult branch runs; onApplyWindowInsets ignores it.
     */
    public final int mode;
    public final MainActivity activity;

    public ActivityCallbacks(MainActivity mainActivity, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
    }

    /**
     * Stores the mask-135 insets and the bottom of the mask-8 insets on the activity, marks insets
     * as applied and refreshes legacyKeyboardHeight before computing padding. Example: system
     * bottom 48 and ime bottom 0 on SDK 30 or later give bottom padding 48; with ime bottom 700 it
     * becomes 700. Returning CONSUMED keeps these insets from reaching child views.
     */
    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsetsCompat) {
        MainActivity mainActivity = this.activity;
        Insets systemBars = windowInsetsCompat.getInsets(135);
        Insets ime = windowInsetsCompat.getInsets(8);
        mainActivity.systemBarInsets = systemBars;
        mainActivity.imeBottomInset = ime.bottom;
        mainActivity.insetsApplied = true;
        int legacyKeyboardHeight = mainActivity.legacyKeyboardHeight = mainActivity.measureLegacyKeyboardHeight();
        int bottom = systemBars.bottom;
        // Each value is clamped to zero before taking the maximum, so the bottom padding is never
        // negative.
        int max = Math.max(Math.max(0, bottom), Math.max(0, ime.bottom));
        if (Build.VERSION.SDK_INT < 30) {
            // Older releases also reserve the separately measured keyboard height.
            max = Math.max(max, Math.max(0, legacyKeyboardHeight));
        }
        // Left, top and right come straight from the system-bar insets; only the bottom is the
        // combined maximum.
        mainActivity.applyContentPadding(systemBars.left, systemBars.top, systemBars.right, max);
        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * obj must match the mode: a Boolean for the default branch and mode 2, a b.b_2 for modes 1
     * and 3; a mismatch throws ClassCastException.
     */
    public final void onResult(Object obj) {
        switch (this.mode) {
            default:
                MainActivity mainActivity = this.activity;
                Boolean notificationGranted = (Boolean) obj;
                // The prompted flag is saved first, whatever the answer, so it is recorded even if
                // the callback later throws.
                mainActivity.getSharedPreferences("app-notifications", Context.MODE_PRIVATE).edit().putBoolean("prompted", true).apply();
                Consumer callback = mainActivity.notificationPermissionCallback;
                long notificationMessageId = mainActivity.notificationPermissionRequestId;
                // Callback and id are cleared before the callback runs, so a callback that starts
                // a new request does not have it wiped afterwards.
                mainActivity.notificationPermissionCallback = null;
                mainActivity.notificationPermissionRequestId = -1L;
                // A negative id means no request is pending; -1 is the value the field is reset
                // to.
                if (callback != null && notificationMessageId >= 0) {
                    callback.accept(mainActivity.buildNotificationPermissionResult(notificationMessageId).toString());
                }
                // Background state is resynced only on a grant and only when taskState reports
                // work.
                if (notificationGranted && mainActivity.taskState.hasAnyWork()) {
                    BackgroundTaskService.syncState(mainActivity, mainActivity.taskState);
                }
                return;
            case 1:
                b.b_2 result = (b.b_2) obj;
                if (activity.filePathCallback != null) {
                    int resultOk = -1;
                    Uri[] selectedUris = null;
                    // URIs are read only when result.a is -1 and result.b is present; non-null
                    // ClipData item URIs win, and parseResult is the fallback when the clip data
                    // yields none.
                    if ((result.a == -1) && (result.b != null)) {
                        ClipData clipData = result.b.getClipData();
                        if ((clipData != null) && (clipData.getItemCount() > 0)) {
                            ArrayList list = new ArrayList(clipData.getItemCount());
                            for (int i = 0; i < clipData.getItemCount(); i++) {
                                Uri uri = clipData.getItemAt(i).getUri();
                                if (uri != null) {
                                    list.add(uri);
                                }
                            }
                            Uri[] clipUris = list.isEmpty() ? null : (Uri[]) list.toArray(new Uri[0]);
                            if (clipUris != null) {
                                selectedUris = clipUris;
                            }
                        }
                        if (selectedUris == null) {
                            selectedUris = WebChromeClient.FileChooserParams.parseResult(resultOk, result.b);
                        }
                    }
                    // Every URI passes through UriFilter, and an empty result becomes null, so the
                    // callback gets either a non-empty array or null, which WebView treats as a
                    // cancelled pick.
                    if (selectedUris != null) {
                        selectedUris = Arrays.stream(selectedUris).filter(new UriFilter()).toArray(new UriArrayFactory());
                    }
                    activity.filePathCallback.onReceiveValue(selectedUris == null || selectedUris.length == 0 ? null : selectedUris);
                    activity.filePathCallback = null;
                }
                return;
            case 2:
                Boolean microphoneGranted = (Boolean) obj;
                PermissionRequest permissionRequest = activity.pendingPermissionRequest;
                activity.pendingPermissionRequest = null;
                if (permissionRequest != null) {
                    // Audio capture is granted only if the user allowed it, a WebView exists, and
                    // both the requesting origin and the loaded page pass isAppUrl; a null page
                    // URL is checked as an empty string. Any other case denies the request and
                    // shows a toast.
                    if (microphoneGranted
                        && activity.webView != null
                        && MainActivity.isAppUrl(permissionRequest.getOrigin())
                        && MainActivity.isAppUrl(Uri.parse(activity.webView.getUrl() != null ? activity.webView.getUrl() : ""))) {
                        permissionRequest.grant(new String[]{"android.webkit.resource.AUDIO_CAPTURE"});
                    } else {
                        permissionRequest.deny();
                        activity.showToast("麦克风未授权，可在系统设置中开启");
                    }
                }
                return;
            case 3:
                b.b_2 result2 = (b.b_2) obj;
                // saveUri stays null unless result2.a is -1 and result2.b is present.
                Uri saveUri = (result2.a == -1 && result2.b != null) ? result2.b.getData() : null;
                ExportDownloader exportDownloader = activity.exportDownloader;
                // Acts only while a temp file waits and no output is set; tempFile is cleared
                // first so a later result cannot reuse it. A missing target deletes the temp file,
                // otherwise a RunnableTask with the file and target URI runs on the downloader's
                // executor.
                if (exportDownloader != null && exportDownloader.tempFile != null && exportDownloader.output == null) {
                    File source = exportDownloader.tempFile;
                    exportDownloader.tempFile = null;
                    if (saveUri == null) {
                        source.delete();
                    } else {
                        exportDownloader.executor.execute(new RunnableTask(exportDownloader, source, saveUri, 0));
                    }
                }
        }
    }
}
