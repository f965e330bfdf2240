/*
 * Runs one in-app sign-in to the official site and answers the page's request with its result.
 * handleRequest checks the JSON request, records its id and reply callback, and calls open(),
 * which builds a full-screen dialog around a new WebView, loads the sign-in page and schedules the
 * poller 700 ms later. The probe callbacks change the shared flags (ready, verified, stage) and
 * call finish once a token and a user id are both found. finish is the single exit: it clears the
 * request, destroys the WebView and dialog, drops the view references and then replies, so a later
 * finish or cancel answers nothing.
 */
package app.update;

import android.app.Dialog;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.function.Consumer;

import app.web.support.WebAppSupport;
import land.deepseek.app.MainActivity;

import org.json.JSONObject;

/**
 * The official-site login screen: a dialog with a WebView on the sign-in page of
 * https://chat.deepseek.com. The app's probe script (window.__phoneProbe) reads the page's signed-in
 * state; PollRunnable asks it every 700 ms and ScriptCallback reads the answer. One login runs at a
 * time; its request is answered once, with {"id","token","cookie","userId"} or {"id","error"}.
 */
public final class PhoneLoginController {
    /**
     * The probe compares location.origin with this exact string, and officialCookie looks up
     * cookies for it, so a change here affects both.
     */
    public static final String ORIGIN = "https://chat.deepseek.com";
    public static final String SIGN_IN_URL = ORIGIN + "/sign_in";
    public static final String TAG = "LandPhoneLogin";

    /**
     * Installs window.__phoneProbe once per page. poll() looks through the page's stored values
     * for its signed-in session (a JSON object with a token); snapshot() reports that token and the
     * user id fields WebLoginBridge.extractSessionId reads, and nothing else.
     */
    public static final String PROBE_SCRIPT = "(function(){"
            + "if(location.origin!=='" + ORIGIN + "')return false;"
            + "if(window.__phoneProbe)return true;"
            + "var s=null;"
            + "window.__phoneProbe={"
            + "poll:function(){s=null;try{for(var i=0;i<localStorage.length&&!s;i++){"
            + "try{var v=JSON.parse(localStorage.getItem(localStorage.key(i)));"
            + "if(v&&typeof v==='object'&&typeof v.token==='string'&&v.token)s=v;}catch(e){}}}catch(e){}},"
            + "snapshot:function(){if(!s)return {token:null};"
            + "return {token:s.token,id:s.id,user_id:s.user_id,user:s.user&&{id:s.user.id},"
            + "id_profile:s.id_profile&&{id:s.id_profile.id}};}"
            + "};return true;})()";

    public final MainActivity activity;
    /**
     * Bound to the main looper, so the poller and the tasks posted here run on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single instance, so removeCallbacks(poller) cancels any queued poll before a new one is
     * posted and at most one stays queued.
     */
    public final PollRunnable poller = new PollRunnable(this);
    public WebView webView;
    public Dialog dialog;
    public TextView statusText;
    public ProgressBar progressBar;
    public View reloadButton;
    public TextView refText;
    public View checkButton;
    public View loadingOverlay;
    /** A probe evaluation is in flight. */
    public boolean active;
    /** The page answered the probe at least once. */
    public boolean ready;
    /** The page holds a token but no user id yet; the page waits behind the loading overlay. */
    public boolean verified;
    public boolean hasError;
    public boolean showingLoading;
    /**
     * Set in this file to "idle", "loading", "sign_in" or "verifying"; it is written into every
     * log line and shown in refText when an error appears.
     */
    public String stage = "idle";
    /** When the signed-in token was first seen on this page, -1 before. */
    public long lastTimestamp = -1L;
    public int pollCount;
    public long lastProbeTime;
    /**
     * Non-null while a login runs; handleRequest rejects any second request until finish clears
     * it.
     */
    public String requestId;
    public Consumer<String> reply;

    public PhoneLoginController(MainActivity activity) {
        this.activity = activity;
    }

    /** Only https pages of the official site, on its default port. */
    public static boolean isTrustedUrl(String url) {
        if (url == null) return false;
        Uri uri = Uri.parse(url);
        return "https".equals(uri.getScheme()) && "chat.deepseek.com".equals(uri.getHost())
                && (uri.getPort() == -1 || uri.getPort() == 443);
    }

    public void handleRequest(String message, Consumer<String> reply) {
        String id;
        try {
            JSONObject request = new JSONObject(message);
            id = request.optString("id");
            // An id that fails the pattern gets no reply at all, because every reply must carry
            // the id; for example "" or an 81-character id.
            if (!id.matches("[A-Za-z0-9-]{1,80}")) return;
            if (!"phone-login".equals(request.optString("type"))) {
                reply.accept(new JSONObject().put("id", id).put("error", "未知登录操作").toString());
                return;
            }
            // This check comes after the type check, so an unknown type is rejected with its own
            // error even while a login is running.
            if (requestId != null) {
                reply.accept(new JSONObject().put("id", id).put("error", "登录页面已打开，请先完成当前登录。").toString());
                return;
            }
        } catch (Exception e) {
            // Malformed JSON is dropped silently, with no reply.
            return;
        }
        // Both are stored before open(), because open() may call finish at once with an error, and
        // finish needs them to send the answer.
        requestId = id;
        this.reply = reply;
        open();
    }

    public void open() {
        // A finishing or destroyed activity gets no WebView, and neither does a null from
        // PhoneLoginSupplier; either way the request is answered with an error.
        WebView view = activity.isFinishing() || activity.isDestroyed() ? null : (WebView) new PhoneLoginSupplier(activity).get();
        if (view == null) {
            finish(null, "系统 WebView 暂时不可用，无法打开登录页");
            return;
        }
        webView = view;
        // The controller is reused across logins and finish resets only stage and the views, so
        // every per-login flag and counter is reset here.
        stage = "loading";
        ready = false;
        verified = false;
        hasError = false;
        showingLoading = true;
        active = false;
        lastTimestamp = -1L;
        pollCount = 0;
        lastProbeTime = 0L;
        WebSettings settings = view.getSettings();
        // JavaScript runs the probe, and DOM storage holds the localStorage entries in which the
        // probe looks for the session.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        view.setBackgroundColor(WebAppSupport.getSurfaceColor(activity));
        BridgeMessage info = WebViewCompat.getWebViewPackageInfo(activity);
        WebViewCompat.setSoftwareLayer(view, WebViewCompat.decideRenderMode(activity, "phone_login",
                (String) info.type, (String) info.value, null).software);
        view.setWebViewClient(new ShellWebViewClient(1, this));
        view.setWebChromeClient(new MainChromeClient(1, this));
        WebViewCompat.setRendererClient(view, new RenderWatchdogClient(1, this));

        android.content.Context context = view.getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(WebAppSupport.getSurfaceColor(activity));
        statusText = new TextView(context);
        statusText.setPadding(24, 12, 24, 12);
        // -1 is MATCH_PARENT and -2 is WRAP_CONTENT in these layout params.
        root.addView(statusText, new LinearLayout.LayoutParams(-1, -2));
        TextView ref = new TextView(context);
        ref.setPadding(24, 0, 24, 12);
        ref.setVisibility(View.GONE);
        refText = ref;
        root.addView(ref, new LinearLayout.LayoutParams(-1, -2));
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressBar.setVisibility(View.INVISIBLE);
        root.addView(progressBar, new LinearLayout.LayoutParams(-1, -2));
        FrameLayout frame = new FrameLayout(context);
        frame.addView(view, new FrameLayout.LayoutParams(-1, -1));
        ProgressBar spinner = new ProgressBar(context);
        FrameLayout overlay = new FrameLayout(context);
        overlay.setBackgroundColor(WebAppSupport.getSurfaceColor(activity));
        overlay.addView(spinner, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        loadingOverlay = overlay;
        // Added after the WebView, so the overlay covers the page until showWebView hides it.
        frame.addView(overlay, new FrameLayout.LayoutParams(-1, -1));
        // A height of 0 with weight 1 gives the frame all the height the other rows leave.
        root.addView(frame, new LinearLayout.LayoutParams(-1, 0, 1.0f));
        LinearLayout buttons = new LinearLayout(context);
        reloadButton = addHiddenButton(buttons, "重新加载", v -> reload());
        checkButton = addHiddenButton(buttons, "检查登录状态", v -> pollSession());
        root.addView(buttons, new LinearLayout.LayoutParams(-1, -2));

        Dialog loginDialog = new Dialog(context);
        loginDialog.setContentView(root);
        loginDialog.setOnCancelListener(new CancelListener(2, this));
        dialog = loginDialog;
        loginDialog.show();
        // Called after show(), when the window exists, to stretch the dialog to full screen.
        if (loginDialog.getWindow() != null) loginDialog.getWindow().setLayout(-1, -1);
        logEvent(null, "dialog", "open", "OPEN", null);
        view.loadUrl(SIGN_IN_URL);
        // Clears any poll still queued, so only one poll is ever scheduled.
        handler.removeCallbacks(poller);
        handler.postDelayed(poller, 700L);
    }

    /** A button of the dialog's bottom row, hidden until the login needs it. */
    private static Button addHiddenButton(LinearLayout row, String text, View.OnClickListener listener) {
        Button button = new Button(row.getContext());
        button.setText(text);
        button.setVisibility(View.GONE);
        button.setOnClickListener(listener);
        row.addView(button, new LinearLayout.LayoutParams(0, -2, 1.0f));
        return button;
    }

    public void reload() {
        if (webView == null) return;
        hasError = false;
        stage = "loading";
        String url = webView.getUrl();
        // A trusted page is reloaded in place; any other page goes back to the sign-in URL rather
        // than reloading a foreign page.
        if (isTrustedUrl(url)) webView.reload();
        else webView.loadUrl(SIGN_IN_URL);
    }

    /** Installs the probe on the current trusted page, then asks it at once. */
    public void pollSession() {
        WebView view = webView;
        if (view == null || !isTrustedUrl(view.getUrl())) return;
        // The install callback (kind 0) marks the page ready; the poller is then posted at once
        // instead of after its 700 ms delay.
        view.evaluateJavascript(PROBE_SCRIPT, new ScriptCallback(this, view, 0));
        handler.removeCallbacks(poller);
        handler.post(poller);
    }

    public void showWebView() {
        showingLoading = false;
        if (loadingOverlay != null) loadingOverlay.setVisibility(View.GONE);
        if (webView != null) webView.setVisibility(View.VISIBLE);
        // showWebView never clears hasError, so after an error the check button stays hidden until
        // reload resets the flag.
        if (checkButton != null && !hasError) checkButton.setVisibility(View.VISIBLE);
        // On error the stage is left as it was, so refText keeps showing where the login failed.
        if (!hasError) stage = "sign_in";
    }

    public void showError(String message) {
        hasError = true;
        showingLoading = false;
        if (webView != null) webView.setVisibility(View.INVISIBLE);
        if (loadingOverlay != null) loadingOverlay.setVisibility(View.GONE);
        if (progressBar != null) progressBar.setVisibility(View.INVISIBLE);
        if (checkButton != null) checkButton.setVisibility(View.GONE);
        if (reloadButton != null) reloadButton.setVisibility(View.VISIBLE);
        if (refText != null) {
            // Shows the stage at the moment of failure, for example "loading" if the page never
            // came up.
            refText.setText(stage);
            refText.setVisibility(View.VISIBLE);
        }
        setStatus(message);
    }

    public void setStatus(String status) {
        if (statusText == null) return;
        statusText.setText(status);
        // A null or empty status hides the line.
        statusText.setVisibility(status == null || status.isEmpty() ? View.GONE : View.VISIBLE);
    }

    public void logEvent(Integer code, String area, String outcome, String stem, String detail) {
        // For example, the open() call produces "phone_login dialog open OPEN stage=loading".
        String line = "phone_login " + area + " " + outcome + " " + stem + " stage=" + stage
                + (code == null ? "" : " code=" + code) + (detail == null ? "" : " " + detail);
        Log.i(TAG, line);
        WebTelemetry telemetry = WebTelemetry.instance;
        if (telemetry != null) {
            // Only the outcomes "error" and "failed" are logged at error level.
            telemetry.addLog("phone_login", line, "error".equals(outcome) || "failed".equals(outcome) ? "error" : "info");
        }
    }

    /**
     * Answers the open request once (result fields beside the id, or the error) and closes the
     * dialog. Later calls do nothing.
     */
    public void finish(JSONObject result, String error) {
        // The id and reply are read and cleared first, so a re-entrant or later call finds them
        // null and sends nothing.
        String id = requestId;
        Consumer<String> target = reply;
        requestId = null;
        reply = null;
        handler.removeCallbacks(poller);
        active = false;
        WebView view = webView;
        webView = null;
        // webView is nulled before the destroy, so any late script result fails the view ==
        // controller.webView check in ScriptCallback.
        if (view != null) WebViewCompat.destroyWebView(view);
        Dialog shown = dialog;
        dialog = null;
        if (shown != null) MainActivity.dismissDialog(shown);
        statusText = null;
        progressBar = null;
        reloadButton = null;
        refText = null;
        checkButton = null;
        loadingOverlay = null;
        stage = "idle";
        // A second finish, for example from cancel after success, stops here once the teardown is
        // done.
        if (id == null || target == null) return;
        try {
            // The result is copied through toString, so adding the id leaves the caller's object
            // unchanged. An error answer holds only "error" and "id".
            JSONObject answer = result == null ? new JSONObject().put("error", error) : new JSONObject(result.toString());
            logEvent(null, "dialog", result == null ? "failed" : "done", result == null ? "LOGIN_ERROR" : "LOGIN_OK", null);
            // JSON or reply exceptions are swallowed, since the login is already torn down.
            target.accept(answer.put("id", id).toString());
        } catch (Exception ignored) {
        }
    }

    /** Back, the dialog's cancel, or the history bridge's reset ends a running login. */
    public void cancel() {
        // With no running login this does nothing, so a cancel after finish sends no second
        // answer.
        if (requestId == null) return;
        finish(null, "登录已取消");
    }

    /** The signed-in cookie of the official site, as the login WebView holds it. */
    public static String officialCookie() {
        try {
            // Cookies the WebView stored for ORIGIN; the result is "" when there are none or when
            // CookieManager throws.
            String cookie = CookieManager.getInstance().getCookie(ORIGIN);
            return cookie == null ? "" : cookie;
        } catch (Throwable e) {
            return "";
        }
    }
}
