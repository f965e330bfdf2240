/*
 * Supplies WebView browser-chrome callbacks for two owners, chosen by kind. Kind 0 treats owner as
 * MainActivity and handles popup windows, microphone permission, file choosing and console errors.
 * Kind 1 treats owner as PhoneLoginController and only drives its progress bar. Any callback a
 * kind does not handle goes to the WebChromeClient default. The kind 0 paths share state kept on
 * the activity: previewDialog holds the single open preview, pendingPermissionRequest the request
 * awaiting the system prompt, and filePathCallback the page's current chooser callback.
 */
package app.update;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.os.SystemClock;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.web.support.WebAppSupport;

import land.deepseek.app.MainActivity;

public final class MainChromeClient extends WebChromeClient {
    public final int kind;
    public final Object owner;

    public MainChromeClient(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public boolean onCreateWindow(WebView parentView, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        switch(kind) {
            case 0:
                boolean handled = false;
                MainActivity activity = (MainActivity) owner;
                // Popups open only from a user gesture and while the activity is alive; otherwise
                // returning false tells WebView that no window was created. Past this check the
                // method returns true even when no popup WebView could be made.
                if (isUserGesture && !activity.isFinishing() && !activity.isDestroyed()) {
                    ContextThemeWrapper themedContext = WebAppSupport.createThemedContext(activity);
                    WebView popupWebView = WebViewCompat.createWebView(themedContext, "popup");
                    if (popupWebView == null) {
                        activity.showToast("\u7cfb\u7edf WebView \u6682\u65f6\u4e0d\u53ef\u7528\uff0c\u65e0\u6cd5\u6253\u5f00\u9884\u89c8");
                    } else {
                        Dialog dialog;
                        boolean[] destroyed;
                        popupWebView.setBackgroundColor(WebAppSupport.getSurfaceColor(activity));
                        // A failure to set the renderer priority is ignored so that the popup
                        // still opens.
                        try {
                            popupWebView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_BOUND, true);
                        } catch (Throwable throwable) {
                        }
                        WebViewCompat.setSoftwareLayer(popupWebView, activity.softwareRender);
                        WebViewCompat.applyForceDark(popupWebView.getSettings(), false);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            androidx.lifecycle.o_2.l(popupWebView);
                        }
                        // The popup can't read file or content URLs. Pinch zoom stays on without
                        // on-screen buttons, and wide viewport plus overview mode fit the page to
                        // the screen width.
                        popupWebView.getSettings().setAllowFileAccess(false);
                        popupWebView.getSettings().setAllowContentAccess(false);
                        popupWebView.getSettings().setBuiltInZoomControls(true);
                        popupWebView.getSettings().setDisplayZoomControls(false);
                        popupWebView.getSettings().setUseWideViewPort(true);
                        popupWebView.getSettings().setLoadWithOverviewMode(true);
                        // Only one preview exists at a time: any earlier dialog is dismissed
                        // before the new one is recorded.
                        if (activity.previewDialog != null) {
                            MainActivity.dismissDialog(activity.previewDialog);
                            activity.previewDialog = null;
                        }
                        dialog = new Dialog(themedContext);
                        // A one-element array lets the popup's WebViewClient, the dismiss listener
                        // and the code below share one mutable destroyed flag.
                        destroyed = new boolean[]{false};
                        activity.previewDialog = dialog;
                        popupWebView.setWebViewClient(new PreviewPopupClient(dialog, popupWebView, activity, destroyed));
                        popupWebView.setDownloadListener(new DownloadStarter(activity, dialog));
                        LinearLayout linearLayout = new LinearLayout(themedContext);
                        linearLayout.setBackgroundColor(WebAppSupport.getSurfaceColor(activity));
                        linearLayout.setOrientation(LinearLayout.VERTICAL);
                        Button button = new Button(themedContext);
                        button.setText("\u8fd4\u56de\u5bf9\u8bdd");
                        button.setOnClickListener(new MainActivityClickListener(3, dialog));
                        linearLayout.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        // Height 0 with weight 1 gives the WebView all the height left under the
                        // button.
                        linearLayout.addView(popupWebView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
                        dialog.setContentView(linearLayout);
                        dialog.setOnDismissListener(new DismissCleanup(dialog, popupWebView, activity, destroyed));
                        // The activity may have begun finishing during setup. In that case the
                        // WebView is destroyed and the flag set, previewDialog is cleared only if
                        // it still points at this dialog, and resultMsg is never sent.
                        if (activity.isFinishing() || activity.isDestroyed()) {
                            destroyed[0] = true;
                            WebViewCompat.destroyWebView(popupWebView);
                            if (activity.previewDialog == dialog) {
                                activity.previewDialog = null;
                            }
                        } else {
                            dialog.show();
                            // The full-screen size is applied after show, once the dialog has a
                            // window.
                            if (dialog.getWindow() != null) {
                                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                            }
                            ((WebView.WebViewTransport) resultMsg.obj).setWebView(popupWebView);
                            resultMsg.sendToTarget();
                        }
                    }
                    handled = true;
                }
                return handled;
        }
        return super.onCreateWindow(parentView, isDialog, isUserGesture, resultMsg);
    }

    @Override
    public void onPermissionRequest(final PermissionRequest permission) {
        switch(kind) {
            case 0:
                MainActivity activity = (MainActivity) owner;
                // The request is granted only when its origin and the main WebView's current page
                // both pass isAppUrl and it includes audio capture; a null page URL is tested as
                // an empty string.
                if (MainActivity.isAppUrl(permission.getOrigin()) && MainActivity.isAppUrl(Uri.parse(activity.webView.getUrl() == null ? "" : activity.webView.getUrl())) && Arrays.asList(permission.getResources()).contains("android.webkit.resource.AUDIO_CAPTURE")) {
                    // Only one request may wait on the system prompt, so a second one is denied.
                    // When RECORD_AUDIO is already held, only audio capture is granted, even if
                    // other resources were requested too.
                    if (activity.pendingPermissionRequest != null) {
                        permission.deny();
                    } else if (activity.checkSelfPermission("android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED) {
                        permission.grant(new String[]{"android.webkit.resource.AUDIO_CAPTURE"});
                    } else {
                        // Stored before the RECORD_AUDIO prompt launches;
                        // onPermissionRequestCanceled clears it if the page withdraws the request.
                        activity.pendingPermissionRequest = permission;
                        activity.permissionLauncher.launch("android.permission.RECORD_AUDIO");
                    }
                    return;
                }
                permission.deny();
                break;
            default:
                super.onPermissionRequest(permission);
        }
    }

    @Override
    public void onPermissionRequestCanceled(PermissionRequest request) {
        switch (kind) {
            case 0:
                MainActivity activity = (MainActivity) owner;
                // The identity check means a cancel for some other request leaves the pending one
                // in place.
                if (activity.pendingPermissionRequest == request) {
                    activity.pendingPermissionRequest = null;
                }
                break;
            default:
                super.onPermissionRequestCanceled(request);
        }
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        switch(kind) {
            case 1:
                PhoneLoginController controller = (PhoneLoginController) owner;
                controller.progressBar.setProgress(newProgress);
                // The bar shows only while progress is below 100 and neither an error nor the
                // loading view is showing; at 100 it is hidden.
                controller.progressBar.setVisibility(newProgress != 100 && !controller.hasError && !controller.showingLoading ? View.VISIBLE : View.INVISIBLE);
                break;
            default:
                super.onProgressChanged(view, newProgress);
        }
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        switch(kind) {
            case 0:
                MainActivity activity = (MainActivity) owner;
                ValueCallback<Uri[]> previousCallback = activity.filePathCallback;
                // WebView expects each chooser callback to be answered once, so an unanswered
                // earlier one gets null (cancel) before it is replaced.
                if (previousCallback != null) previousCallback.onReceiveValue(null);
                activity.filePathCallback = filePathCallback;

                List<String> mimeTypes = new ArrayList<>();
                for (String accepted : fileChooserParams.getAcceptTypes()) {
                    // Accept types may hold comma-separated lists and file extensions:
                    // ".png,image/jpeg" yields image/png and image/jpeg. An unknown extension maps
                    // to null and a blank entry has no "/", so both are dropped.
                    for (String entry : accepted.split(",")) {
                        String mime = entry.trim();
                        if (mime.startsWith(".")) {
                            mime = MimeTypeMap.getSingleton()
                                    .getMimeTypeFromExtension(mime.substring(1));
                        }
                        if (mime != null && mime.contains("/")) {
                            mimeTypes.add(mime);
                        }
                    }
                }

                Intent typeIntent = new Intent("android.intent.action.GET_CONTENT");
                typeIntent.addCategory("android.intent.category.OPENABLE");
                typeIntent.setType(
                        mimeTypes.size() == 1 ? mimeTypes.get(0) : "*/*");

                if (mimeTypes.size() > 1) {
                    typeIntent.putExtra("android.intent.extra.MIME_TYPES",
                            mimeTypes.toArray(new String[0]));
                }

                typeIntent.putExtra("android.intent.extra.ALLOW_MULTIPLE",
                        fileChooserParams.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE);

                try {
                    activity.fileChooserLauncher.launch(typeIntent);
                } catch (ActivityNotFoundException e) {
                    filePathCallback.onReceiveValue(null);
                    activity.filePathCallback = null;
                    activity.showToast("\u672a\u627e\u5230\u6587\u4ef6\u9009\u62e9\u5668");
                }

                // Returning true tells WebView that the app now owns filePathCallback.
                return true;
            default:
                return super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
        }
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage message) {
        switch(kind) {
            case 0:
                // Only ERROR-level messages are reported, and only when the telemetry singleton
                // exists.
                if (message != null
                        && message.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                    WebTelemetry telemetry = WebTelemetry.instance;
                    if (telemetry != null) {
                        String sourceId = message.sourceId();
                        // Falls back to the activity's page path when the source has no path
                        String path = ((MainActivity) owner).currentPath;
                        if (sourceId != null && !sourceId.isEmpty()) {
                            Uri sourceUri = Uri.parse(sourceId);
                            if (sourceUri.getPath() != null && !sourceUri.getPath().isEmpty()) {
                                path = sourceUri.getPath();
                            }
                        }

                        String msg = LogRedactor.redactSensitive(140, message.message());
                        int lineNumber = message.lineNumber();
                        if (!msg.isEmpty()) {
                            telemetry.addLog("console", msg, "error");
                            long now = SystemClock.elapsedRealtime();
                            if (WebTelemetry.tryAcquire(telemetry.lastWebErrorAt, now, 5000L)) {
                                telemetry.sendEvent("webview.console_error",
                                        null, "console", "error", "CONSOLE_ERROR",
                                        null, null, null, "ConsoleError", path,
                                        lineNumber <= 0 ? msg : ("L" + lineNumber + " " + msg));
                            }
                        }
                    }
                }

                // Returning false keeps WebView's default console handling.
                return false;
            default:
                return super.onConsoleMessage(message);
        }
    }
}
