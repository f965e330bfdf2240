/*
 * Runs one of three UI or background steps, chosen by kind. Kind 0, built with the first
 * constructor, settles an update download that was cancelled or failed: it resets the manager's
 * check state and either republishes the pending update or reports the failure by dialog or toast.
 * Kind 1, built with the second constructor, resolves the origin and posts a UrlNavigateTask to
 * the UI thread. Any other kind applies a manifest result and loads a page. That step drops the
 * result if it carries an old request generation.
 */
package app.update;

import android.app.AlertDialog;
import android.net.Uri;

import app.web.support.WebAppSupport;
import land.deepseek.app.MainActivity;
import land.deepseek.app.R;

/** Runs one of three deferred steps selected by {@code kind}: a finished update download, a manifest lookup, or loading the resolved page. */
public final class DeferredAction implements Runnable {
        /**
         * 0 selects download settlement, 1 selects origin resolution, and any other value selects
         * applying a manifest result.
         */
        public final int kind;
        public final Object target;
        /**
         * The update level for kind 0 and the request generation for the other kinds.
         */
        public final int code;
        /**
         * An UpdateInfo for kind 0, the current URL for kind 1, or a ManifestResult otherwise.
         */
        public final Object extra;
        /**
         * The failure reason for kind 0, or the target URL for the other kinds.
         */
        public final String message;

        public DeferredAction(Object target, int code, Object extra, String message, int kind) {
            this.kind = kind;
            this.target = target;
            this.code = code;
            this.extra = extra;
            this.message = message;
        }

        /**
         * Fixes kind to 1. The target URL goes into message and the current URL into extra, which
         * is the layout that case 1 reads back.
         */
        public DeferredAction(MainActivity activity, int requestGeneration, String targetUrl, String currentUrl) {
            this.kind = 1;
            this.target = activity;
            this.code = requestGeneration;
            this.message = targetUrl;
            this.extra = currentUrl;
        }

        @Override
        public final void run() {
            switch (kind) {
                case 0: {
                    UpdateManager manager = (UpdateManager) target;
                    int level = code;
                    UpdateInfo update = (UpdateInfo) extra;
                    String reason = message;
                    // cancelFlag is read before it is reset, so the branch reflects this
                    // download.
                    boolean cancelled = manager.cancelFlag.get();
                    // The manager's check state is cleared on both branches, so a new check can
                    // start after a cancel or a failure.
                    manager.checking = false;
                    manager.cancelFlag.set(false);
                    manager.pendingInfo = null;
                    if (cancelled) {
                        // On cancel the manager records the prompt time. It republishes
                        // "available" with zero progress only when an update is still pending and
                        // its level is not 1.
                        manager.lastPromptMillis = System.currentTimeMillis();
                        if (!manager.destroyed && manager.pendingUpdate != null && manager.updateLevel != 1) {
                            manager.publishStatus("available", manager.updateLevel, manager.pendingUpdate,
                                    0, 0L, manager.pendingUpdate.sizeBytes, null);
                        }
                    } else {
                        manager.dismissDialog();
                        ActivityEventConsumer progress = manager.progressListener;
                        if (progress != null) {
                            // Passing null signals the progress listener that the download has
                            // ended.
                            progress.accept(null);
                        }
                        if (!manager.destroyed) {
                            manager.publishStatus("failed", level, update, 0, 0L, update.sizeBytes, reason);
                            // With native dialogs off, a toast replaces the dialog. With them on,
                            // the dialog is skipped if the manager is suppressed or the activity
                            // is finishing.
                            if (manager.nativeDialogEnabled.getAsBoolean()) {
                                if (!manager.suppressed && !manager.activity.isFinishing()) {
                                    manager.dismissDialog();
                                    // Level 4 updates are mandatory, so the dialog cannot be dismissed.
                                    boolean forced = level == 4;
                                    // The reasons "checksum" and "signature" get the
                                    // verification-failure text, and every other reason gets the
                                    // network text.
                                    String text = !"checksum".equals(reason) && !"signature".equals(reason)
                                            ? "网络连接不稳定，请重试下载或通过浏览器下载安装。"
                                            : "安装包校验未通过，建议重试下载或通过浏览器下载安装。";
                                    MainActivity activity = manager.activity;
                                    AlertDialog.Builder builder = new AlertDialog.Builder(activity,
                                            WebAppSupport.isDarkTheme(activity) ? R.style.NativeDarkDialog : R.style.NativeLightDialog)
                                            .setTitle("更新下载失败").setMessage(text)
                                            .setPositiveButton("重试下载", new RetryDownloadClickListener(manager, update))
                                            .setNeutralButton("浏览器下载", new UpdaterClickListener(manager, 2));
                                    // Only non-forced dialogs get a "later" button and a cancel
                                    // listener.
                                    if (!forced) {
                                        builder.setNegativeButton("稍后", new UpdaterClickListener(manager, 3));
                                        builder.setOnCancelListener(new CancelListener(1, manager));
                                    } else {
                                        builder.setCancelable(false);
                                    }
                                    manager.dialog = builder.create();
                                    manager.dialog.setCancelable(!forced);
                                    manager.dialog.setCanceledOnTouchOutside(false);
                                    manager.dialog.show();
                                }
                            } else {
                                manager.showToast("更新下载或校验失败，请重新检查更新");
                            }
                        }
                    }
                    break;
                }
                case 1: {
                    final MainActivity activity = (MainActivity) target;
                    final int requestGeneration = code;
                    final String targetUrl = message;
                    final String currentUrl = (String) extra;
                    // The origin is resolved on the thread this task runs on. Only the navigation
                    // step is handed to the UI thread.
                    final ManifestResult shellParent = activity.originProber.resolveOrigin(true);
                    activity.runOnUiThread(new UrlNavigateTask(
                            activity, requestGeneration, targetUrl, shellParent, currentUrl));
                    break;
                }
                default: {
                    final MainActivity safeActivity = (MainActivity) target;
                    final int responseGeneration = code;
                    final ManifestResult response = (ManifestResult) extra;
                    final String targetUrl = message;
                    // loadPending is cleared before the staleness checks, so a dropped response
                    // still clears it.
                    safeActivity.loadPending = false;
                    if (safeActivity.isDestroyed() || safeActivity.isFinishing()
                            || safeActivity.webView == null
                            || responseGeneration != safeActivity.requestSeq) {
                        return;
                    }
                    if (!response.found) {
                        // A missing manifest is handed off, and no page is loaded here.
                        safeActivity.onManifestMissing();
                        return;
                    }
                    // activeOrigin changes only for a non-null, allowed URL. Otherwise the
                    // previous origin stays.
                    if (response.url != null && safeActivity.originPolicy.isAllowedOrigin(response.url)) {
                        safeActivity.activeOrigin = response.url;
                    }
                    safeActivity.prepareNavigation();
                    // base is read after prepareNavigation and after activeOrigin may have
                    // changed, so it reflects the new origin.
                    String base = safeActivity.currentOrigin();
                    String normalTarget;
                    BundledShellLoader bootLoader = safeActivity.shellLoader;
                    // Load the reset page when the stored reset version for this host is not current.
                    boolean mustReset = false;
                    if (bootLoader != null) {
                        // The host is found by three fallbacks: the raw base, then base normalized
                        // to an https origin, then normalizeHost. If all three give null, the key
                        // has no host suffix.
                        String activeHost = SiteOriginPolicy.hostOf(base);
                        if (activeHost == null)
                            activeHost = SiteOriginPolicy.hostOf(
                                    SiteOriginPolicy.normalizeHttpsOrigin(base));
                        if (activeHost == null)
                            activeHost = SiteOriginPolicy.normalizeHost(base);
                        String resetKey = activeHost == null
                                ? "reset-version"
                                : "reset-version:" + activeHost;
                        // The stored value must equal "38". A missing preference reads as the
                        // default, which does not match, so a host with no record gets the reset
                        // page.
                        mustReset = !String.valueOf(38)
                                .equals(bootLoader.prefs.getString(resetKey, ""));
                    }
                    if (mustReset) {
                        normalTarget = safeActivity.resetUrl();
                    } else if (targetUrl == null || !targetUrl.startsWith(base + "/") || !land.deepseek.app.MainActivity.isAppUrl(Uri.parse(targetUrl))) {
                        // Any rejected or null target falls back to the default page of the
                        // current origin.
                        normalTarget = safeActivity.defaultUrlFor(safeActivity.currentOrigin());
                    } else {
                        normalTarget = targetUrl;
                    }
                    // lastLoadUrl records only allowed URLs, but loadUrl runs either way.
                    if (land.deepseek.app.MainActivity.isAppUrl(Uri.parse(normalTarget))) {
                        safeActivity.lastLoadUrl = normalTarget;
                    }
                    safeActivity.webView.loadUrl(normalTarget);
                    break;
                }
            }
        }
    }
