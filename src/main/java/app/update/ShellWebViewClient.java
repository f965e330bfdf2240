/*
 * Hosts both WebViews of the app with one client, switching on kind in every callback. Kind 0
 * casts owner to MainActivity and drives the main view. It serves bundled shell files and shell
 * reset replies from app-URL requests, resets per-page state when a page starts, and wires a
 * nonce-guarded message-port bridge when it finishes. It also routes network, HTTP and SSL errors
 * to telemetry or an error panel, and picks a restart, deferral or circuit break after a render
 * process loss. Otherwise owner is cast to PhoneLoginController and the callbacks reset poll
 * state, show error text, poll the session and block navigation off trusted pages.
 */
package app.update;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.UUID;

import app.web.support.WebAppSupport;

import land.deepseek.app.MainActivity;

import org.chromium.support_lib_boundary.ScriptHandlerBoundaryInterface;
import org.json.JSONObject;

public final class ShellWebViewClient extends WebViewClient {
  /**
   * Selects the branch in each callback; owner must be a MainActivity when kind is 0 and a
   * PhoneLoginController in the other branches, or the casts throw ClassCastException.
   */
  public final int kind;
  public final Object owner;

  public ShellWebViewClient(int kind, Object owner) {
    this.kind = kind;
    this.owner = owner;
  }

  /**
   * Only kind 0 intercepts; returning null lets WebView fetch the request from the network as
   * usual.
   */
  @Override
  public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
    switch (kind) {
      case 0:
        {
          // Serves bundled shell assets and answers the shell's service worker reset requests.
          WebResourceResponse shellResponse = null;
          // With no shell loader nothing is served, yet a main-frame request still sets
          // servedFromShell to false below.
          final BundledShellLoader resetController = ((MainActivity) owner).shellLoader;
          if (resetController != null) {
            final SharedPreferences prefs = resetController.prefs;
            try {
              if (request != null
                  && request.getUrl() != null
                  && MainActivity.isAppUrl(request.getUrl())) {
                Uri url = request.getUrl();
                String shellMode =
                    WebAppSupport.getHeaderIgnoreCase(request.getRequestHeaders(), "X-Land-Shell");
                boolean hasRange =
                    WebAppSupport.getHeaderIgnoreCase(request.getRequestHeaders(), "Range") != null;
                String currentRevision = resetController.loadRevision();
                // A null current revision makes retired false; otherwise it is true only when the
                // stored "retired" value equals the revision loaded now.
                boolean retired =
                    currentRevision != null
                        && currentRevision.equals(prefs.getString("retired", ""));
                // Codes handled here: 3 retires the current revision, 4 serves an inline reset
                // page, 5 stores a per-host reset key, and 1 serves a bundled file when a revision
                // exists; any other code leaves shellResponse null.
                int requestKind =
                    WebAppSupport.classifyRequest(
                        request.getMethod(),
                        url.getPath(),
                        url.getEncodedPath(),
                        hasRange,
                        shellMode,
                        retired,
                        resetController.basePath,
                        request.isForMainFrame());
                if (requestKind == 3) {
                  String revision = resetController.loadRevision();
                  // commit writes synchronously, unlike apply, so the retired marker is on disk
                  // before the empty response is returned.
                  if (revision != null) prefs.edit().putString("retired", revision).commit();
                  shellResponse = BundledShellLoader.noContentResponse();
                } else if (requestKind == 4) {
                  // The inline page unregisters every service worker registration and deletes
                  // every Cache Storage entry, then POSTs land-shell-reset with X-Land-Shell:
                  // network, then replaces the location with the next query parameter when it
                  // resolves to the same origin, else './'. quiet turns failures into success so
                  // one failed step cannot stop the chain, go runs only once, and the 5000 ms
                  // timer forces navigation if a promise never settles.
                  shellResponse =
                      BundledShellLoader.streamResponse(
                          "text/html",
                          "utf-8",
                          new ByteArrayInputStream(
                              ("<!doctype html><html><head><meta charset=\"utf-8\">"
                                      + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
                                      + "<meta name=\"color-scheme\" content=\"light dark\">"
                                      + "<style>html,body{margin:0;height:100%;background:Canvas}</style></head><body>"
                                      + "<script>(function(){var target='./';try{var next=new URLSearchParams(location.search).get('next');"
                                      + "if(next){var url=new URL(next,location.href);if(url.origin===location.origin)target=url.href;}}catch(e){}"
                                      + "var left=false;function go(){if(left)return;left=true;location.replace(target);}"
                                      + "function quiet(p){return Promise.resolve(p).then(function(){},function(){});}"
                                      + "var workers=navigator.serviceWorker&&navigator.serviceWorker.getRegistrations?navigator.serviceWorker.getRegistrations().then(function(list){return Promise.all(list.map(function(r){return r.unregister();}));}):null;"
                                      + "var stores=window.caches?caches.keys().then(function(keys){return Promise.all(keys.map(function(k){return caches.delete(k);}));}):null;"
                                      + "Promise.all([quiet(workers),quiet(stores)]).then(function(){return quiet(fetch('land-shell-reset',{method:'POST',cache:'no-store',headers:{'X-Land-Shell':'network'}}));}).then(go,go);"
                                      + "setTimeout(go,5000);})();"
                                      + "</script></body></html>")
                                      .getBytes(StandardCharsets.UTF_8)));
                } else if (requestKind == 5) {
                  // The origin part of the key is tried three ways: hostOf on the raw host, then
                  // hostOf on its normalized https origin, then normalizeHost; if all give null
                  // the key is the bare "reset-version", otherwise for a result x it is
                  // "reset-version:x".
                  String resetHost = url.getHost();
                  String resetOrigin = SiteOriginPolicy.hostOf(resetHost);
                  if (resetOrigin == null) {
                    resetOrigin =
                        SiteOriginPolicy.hostOf(SiteOriginPolicy.normalizeHttpsOrigin(resetHost));
                  }
                  if (resetOrigin == null) resetOrigin = SiteOriginPolicy.normalizeHost(resetHost);
                  String resetKey =
                      resetOrigin == null ? "reset-version" : "reset-version:" + resetOrigin;
                  // The key goes both into the in-memory handled set and into preferences, where
                  // commit persists it synchronously.
                  resetController.handled.add(resetKey);
                  prefs.edit().putString(resetKey, String.valueOf(38)).commit();
                  shellResponse = BundledShellLoader.noContentResponse();
                } else if (requestKind == 1
                    && resetController.loadRevision() != null) {
                  // Example: a relative path of "" or "index.html" maps to web/index.html and is
                  // answered by indexResponse; "assets/app.js", if isStaticAssetPath accepts it,
                  // maps to web/assets/app.js via assetResponse; a path outside basePath or a
                  // non-static one stays null and goes to the network.
                  String assetPath = null;
                  String relative =
                      WebAppSupport.relativePathUnder(url.getPath(), resetController.basePath);
                  if (relative != null) {
                    if (relative.isEmpty() || relative.equals("index.html")) {
                      assetPath = "web/index.html";
                    } else if (WebAppSupport.isStaticAssetPath(relative)) {
                      assetPath = "web/" + relative;
                    }
                  }
                  if (assetPath != null) {
                    shellResponse =
                        "web/index.html".equals(assetPath)
                            ? resetController.indexResponse()
                            : resetController.assetResponse(assetPath);
                  }
                }
              }
            } catch (Exception ignored) {
              // Ignore
            }
          }
          // Recorded for every main-frame request, so the flag describes the latest top-level load
          // only.
          if (request != null && request.isForMainFrame()) {
            ((MainActivity) owner).servedFromShell = shellResponse != null;
          }
          return shellResponse;
        }
      default:
        return super.shouldInterceptRequest(view, request);
    }
  }

  @Override
  public void onPageCommitVisible(WebView view, String url) {
    switch (kind) {
      case 1:
        // Only kind 1 reacts here, and only for trusted URLs; kind 0 and any other value fall
        // through to the default.
        if (PhoneLoginController.isTrustedUrl(url)) ((PhoneLoginController) owner).pollSession();
        break;
      default:
        super.onPageCommitVisible(view, url);
        break;
    }
  }

  /**
   * For kind 0 the load and bridge flags are cleared first, so the checks in onPageFinished and
   * the error callbacks start fresh for this document.
   */
  @Override
  public final void onPageStarted(WebView view, String url, Bitmap favicon) {
    switch (kind) {
      case 0:
        {
          ((MainActivity) owner).mainFrameError = false;
          ((MainActivity) owner).pageShown = false;
          ((MainActivity) owner).committed = false;
          ((MainActivity) owner).restored = false;
          ((MainActivity) owner).clearErrorState();
          ((MainActivity) owner).resetBridgeState();
          // A null url is parsed as an empty string so pageStart is never null; a missing path
          // then becomes "/".
          Uri pageStart = Uri.parse(url == null ? "" : url);
          if (MainActivity.isAppUrl(pageStart)) {
            // activeOrigin changes only when the normalized https origin exists and the origin
            // policy allows it; otherwise the previous value is kept.
            String safeOrigin = SiteOriginPolicy.normalizeHttpsOrigin(url);
            if (safeOrigin != null
                && ((MainActivity) owner).originPolicy != null
                && ((MainActivity) owner).originPolicy.isAllowedOrigin(safeOrigin)) {
              ((MainActivity) owner).activeOrigin = safeOrigin;
            }
          }
          ((MainActivity) owner).currentPath =
              pageStart.getPath() == null ? "/" : pageStart.getPath();
          if (MainActivity.isAppUrl(pageStart)) {
            ((MainActivity) owner).lastLoadUrl = url;
          }
          ((MainActivity) owner).placeholderLayout.setVisibility(View.GONE);
          ((MainActivity) owner).exportDownloader.discardPending();
          if (((MainActivity) owner).webBridge != null) ((MainActivity) owner).webBridge.reset();
          ((MainActivity) owner)
              .applyPendingState(
                  ((MainActivity) owner)
                      .taskState
                      .withSpeechState(((MainActivity) owner).taskState.active, null, null, null));
          // The id is registered with injectScriptId before the script built for that same id is
          // evaluated, and only on app URLs.
          if (((MainActivity) owner).startupScript != null && MainActivity.isAppUrl(pageStart)) {
            int id = ((MainActivity) owner).nextScriptId();
            ((MainActivity) owner).injectScriptId(id, false);
            view.evaluateJavascript(((MainActivity) owner).buildPageScript(id), null);
          }
          // This 20000 ms timeout is replaced in onPageFinished by a shorter one once an app page
          // finishes without error.
          if (MainActivity.isAppUrl(pageStart)) {
            ((MainActivity) owner).scheduleLoadTimeout(pageStart, 20000L);
          }
          break;
        }
      default:
        {
          // The login branch clears the error flag, hides the retry controls and status, and
          // restarts polling at lastTimestamp -1 and count 0 so a new page is not judged by the
          // old page's counters.
          PhoneLoginController phoneController = (PhoneLoginController) owner;
          phoneController.hasError = false;
          phoneController.reloadButton.setVisibility(View.GONE);
          if (phoneController.refText != null) {
            phoneController.refText.setVisibility(View.GONE);
          }
          phoneController.checkButton.setVisibility(View.GONE);
          phoneController.setStatus("");
          phoneController.lastTimestamp = -1L;
          phoneController.pollCount = 0;
          phoneController.lastProbeTime = 0L;
          // While the loading overlay is in use the WebView stays invisible under it and the
          // progress bar is hidden; otherwise the bar is shown instead.
          if (phoneController.showingLoading) {
            view.setVisibility(View.INVISIBLE);
            if (phoneController.loadingOverlay != null) {
              phoneController.loadingOverlay.setVisibility(View.VISIBLE);
            }
            phoneController.progressBar.setVisibility(View.INVISIBLE);
          } else {
            phoneController.progressBar.setVisibility(View.VISIBLE);
          }
          break;
        }
    }
  }

  @Override
  public final void onPageFinished(WebView view, String url) {
    switch (kind) {
      case 0:
        {
          Uri pageDone = Uri.parse(url == null ? "" : url);
          // Skipped when a main-frame error was recorded since onPageStarted, so a failed page
          // never adopts its origin or gets the bridge.
          if (!((MainActivity) owner).mainFrameError && MainActivity.isAppUrl(pageDone)) {
            ((MainActivity) owner).pendingLoads.clear();
            String safeOrigin = SiteOriginPolicy.normalizeHttpsOrigin(url);
            if (safeOrigin != null
                && ((MainActivity) owner).originPolicy != null
                && ((MainActivity) owner).originPolicy.isAllowedOrigin(safeOrigin)) {
              ((MainActivity) owner).activeOrigin = safeOrigin;
              // The origin prober adopts an origin only after an allowed page has finished
              // loading.
              if (((MainActivity) owner).originProber != null)
                ((MainActivity) owner).originProber.adoptOrigin(safeOrigin);
            }
            if (((MainActivity) owner).webBridge != null) {
              WebBridge pending = ((MainActivity) owner).webBridge;
              String helperScript = MainActivity.nativeScript;
              // Runs once per bridge state: ready is set before the asynchronous setup so a second
              // onPageFinished cannot inject again, and the generation read now goes to
              // WebMessageSetup with the nonce.
              if (pending.port == null && !pending.ready && view != null) {
                String origin = WebBridge.sanitizeUrl(view.getUrl());
                if (origin != null) {
                  pending.ready = true;
                  int generation = pending.generation;
                  // The page only accepts a message port posted together with this one-time nonce.
                  String nonce = UUID.randomUUID().toString();
                  String mountQuoted = JSONObject.quote("");
                  // The script does nothing unless it runs in the top window and the page origin
                  // equals the sanitized URL. It then waits for a message carrying the nonce and a
                  // port, and stops listening after the first match. Six global objects are
                  // defined that wrap each post as JSON with its channel name, and replies are
                  // routed by channel to their onmessage handlers. Last it starts the port, runs
                  // the helper script and fires land-native-ready.
                  String script =
                      "(function(){"
                          + "if(window!==window.top||location.origin!=="
                          + JSONObject.quote(origin)
                          + ")return;"
                          + "var mount="
                          + mountQuoted
                          + ";if(mount&&location.pathname!==mount&&location.pathname.indexOf(mount+'/')!==0)return;"
                          + "function receive(e){if(e.data!==" + JSONObject.quote(nonce) + "||!e.ports||!e.ports[0])return;"
                          + "window.removeEventListener('message',receive);"
                          + "var port=e.ports[0],bridges={};"
                          + "['LandNative','LandApp','LandNotify','LandDevice','LandPhone','LandHistory'].forEach(function(name){"
                          + "bridges[name]=window[name]={postMessage:function(data){port.postMessage(JSON.stringify({channel:name,data:data}));},onmessage:null};});"
                          + "port.onmessage=function(e){var m=JSON.parse(e.data),b=bridges[m.channel];if(b&&b.onmessage)b.onmessage({data:m.data});};"
                          + "port.start();"
                          + helperScript
                          + ";window.dispatchEvent(new Event('land-native-ready'));"
                          + "}"
                          + "window.addEventListener('message',receive);"
                          + "})()";
                  view.evaluateJavascript(
                      script, new WebMessageSetup(pending, generation, origin, view, nonce));
                }
              }
            } else if (!((MainActivity) owner).documentStartActive
                && MainActivity.nativeScript != null) {
              view.evaluateJavascript(
                  MainActivity.nativeScript
                      + ";if(typeof Event==='function')window.dispatchEvent(new Event('land-native-ready'));",
                  null);
            }
            // The flag is cleared first so a later finish does not repeat this; the lock on
            // ApkInviteReader.class keeps the clear from interleaving with other code holding that
            // same lock.
            if (((MainActivity) owner).invitePending) {
              ((MainActivity) owner).invitePending = false;
              synchronized (ApkInviteReader.class) {
                SharedPreferences invitePrefs =
                    ((MainActivity) owner).getSharedPreferences("personal-invitation", 0);
                if (!invitePrefs.getString("pending", "").isEmpty()) {
                  invitePrefs.edit().putString("pending", "").apply();
                }
              }
            }
            WebViewCompat.cookieFlushExecutor.execute(new ProxyTask(0));
            ((MainActivity) owner).progressIndicator.setVisibility(View.GONE);
            ((MainActivity) owner)
                .applyNightSystemBars(
                    AppHelpers.isNightMode(
                        ((MainActivity) owner).getResources().getConfiguration().uiMode));
            ((MainActivity) owner)
                .scheduleLoadTimeout(
                    pageDone, ((MainActivity) owner).blankRetryCount > 0 ? 10000L : 12000L);
          }
          break;
        }
      default:
        {
          PhoneLoginController phoneController = (PhoneLoginController) owner;
          // Untrusted URLs end the callback at once; trusted ones poll the session and flush
          // cookies.
          if (!PhoneLoginController.isTrustedUrl(url)) return;
          phoneController.pollSession();
          WebViewCompat.cookieFlushExecutor.execute(new ProxyTask(0));
          // A verified session that lands back on a /sign_in page clears verified and shows the
          // login WebView again.
          if (phoneController.verified && url.contains("/sign_in")) {
            phoneController.verified = false;
            phoneController.showWebView();
          }
          break;
        }
    }
  }

  @Override
  public final void onReceivedError(
      WebView view, WebResourceRequest request, WebResourceError error) {
    switch (kind) {
      case 0:
        {
          // Errors from any WebView other than the current main one are ignored.
          if (view != ((MainActivity) owner).webView) return;
          int code = error == null ? -1 : error.getErrorCode();
          String description = error == null || error.getDescription() == null ? "" : error.getDescription().toString();
          Uri requestUri = request == null ? null : request.getUrl();
          String path =
              requestUri == null || requestUri.getPath() == null ? ((MainActivity) owner).currentPath : requestUri.getPath();
          if (request != null && request.isForMainFrame()) {
            // Example: a main-frame error with code -3 returns at once; code -1 returns when the
            // description contains ERR_ABORTED or the request URL differs from the view's current
            // URL; any other code is reported.
            boolean abort = code == -1 || code == -3;
            boolean aborted = description != null && description.toUpperCase(Locale.ROOT).contains("ERR_ABORTED");
            String currentUrl = view == null ? null : view.getUrl();
            String requestUrl = requestUri == null ? "" : requestUri.toString();
            boolean movedAway = !requestUrl.isEmpty() && currentUrl != null && !currentUrl.isEmpty() && !requestUrl.equals(currentUrl);
            if (code == -3 || (abort && (aborted || movedAway))) return;
            ((MainActivity) owner).mainFrameError = true;
            ((MainActivity) owner).clearErrorState();
            MainActivity.reportMainFrameError(
                ((MainActivity) owner),
                requestUri == null ? null : requestUri.toString(),
                "main_frame",
                "WV_" + code,
                code,
                "WebResourceError",
                path,
                description);
          } else if (requestUri != null && MainActivity.isAppUrl(requestUri)) {
            // Sub-resource failures on app URLs reach telemetry, except on the telemetry and
            // glitchtip paths, so failures of the reporting endpoints are not reported through
            // themselves; a null path is still reported.
            if (path == null
                || (!path.contains("/api/telemetry") && !path.contains("/glitchtip/"))) {
              WebTelemetry telemetry = WebTelemetry.instance;
              if (telemetry != null) {
                telemetry.onSubResourceError(
                    code, "sub_network", "WV_" + code, path, description);
              }
            }
          }
          break;
        }
      default:
        {
          // The login branch reacts only to main-frame errors, recording stage page_error and
          // showing a retry message.
          if (!request.isForMainFrame()) return;
          int errorCode = error == null ? -1 : error.getErrorCode();
          PhoneLoginController phoneController = (PhoneLoginController) owner;
          phoneController.stage = "page_error";
          phoneController.logEvent(errorCode, "page_load", "error", "WV_" + errorCode, null);
          ((PhoneLoginController) owner).showError("连接失败，请检查网络后重试。");
          Log.i("LandPhoneLogin", "page error=" + errorCode);
          break;
        }
    }
  }

  @Override
  public final void onReceivedHttpError(
      WebView view, WebResourceRequest request, WebResourceResponse response) {
    switch (kind) {
      case 0:
        {
          // A null response counts as status 0 and is ignored with the other statuses below 400.
          int status = response == null ? 0 : response.getStatusCode();
          if (status < 400 || request == null) return;
          Uri requestUri = request.getUrl();
          String path =
              requestUri == null || requestUri.getPath() == null ? ((MainActivity) owner).currentPath : requestUri.getPath();
          if (request.isForMainFrame()) {
            ((MainActivity) owner).mainFrameError = true;
            ((MainActivity) owner).clearErrorState();
            // Example: a 503 goes through reportMainFrameError, while a 404 is only logged and
            // handed to recoverFromHttpError.
            if (status >= 500) {
              MainActivity.reportMainFrameError(
                  ((MainActivity) owner),
                  requestUri == null ? null : requestUri.toString(),
                  "main_http",
                  "HTTP_" + status,
                  status,
                  "WebHttpError",
                  path,
                  null);
            } else {
              MainActivity.logMainFrameError("main_http", "HTTP_" + status, status, "WebHttpError", path, null);
              ((MainActivity) owner).recoverFromHttpError();
            }
          } else if (requestUri != null && MainActivity.isAppUrl(requestUri)) {
            // Telemetry, glitchtip and any path containing /api/ are dropped, so only other
            // sub-resources on app URLs such as static files are reported.
            if (path != null
                && (path.contains("/api/telemetry") || path.contains("/glitchtip/"))) {
              return;
            }
            if (path != null && (path.startsWith("/api/") || path.contains("/api/"))) {
              return;
            }
            WebTelemetry telemetry = WebTelemetry.instance;
            if (telemetry != null) {
              telemetry.onSubResourceError(status, "sub_http", "HTTP_" + status, path, null);
            }
          }
          break;
        }
      default:
        {
          // The login branch handles only main-frame responses with status 400 or above.
          if (!request.isForMainFrame() || response.getStatusCode() < 400) return;
          int status = response.getStatusCode();
          PhoneLoginController phoneController = (PhoneLoginController) owner;
          phoneController.stage = "http_error";
          phoneController.logEvent(status, "page_load", "error", "HTTP_" + status, null);
          ((PhoneLoginController) owner).showError("官网登录页暂时无法打开，请重新加载。");
          break;
        }
    }
  }

  @Override
  public void onReceivedSslError(
      WebView view, SslErrorHandler handler, SslError error) {
    switch (kind) {
      case 0:
        {
          WebTelemetry telemetry = WebTelemetry.instance;
          if (telemetry != null) {
            int primary = error == null ? -1 : error.getPrimaryError();
            Uri uri = error == null || error.getUrl() == null ? null : Uri.parse(error.getUrl());
            String path =
                uri == null || uri.getPath() == null ? ((MainActivity) owner).currentPath : uri.getPath();
            String stage = "SSL_" + primary;
            // The path is passed through LogRedactor before it goes into the logged message.
            String message = "ssl primaryError=" + primary + " path=" + LogRedactor.sanitizeRoutePath(path);
            telemetry.addLog("network", message, "error");
            telemetry.sendEvent(
                "webview.ssl_error",
                null,
                "ssl",
                "error",
                stage,
                primary,
                null,
                null,
                "WebSslError",
                path,
                message);
            LinkedHashMap<String, String> tags = new LinkedHashMap<>();
            tags.put("ssl_error", stage);
            telemetry.reportEvent("WebViewSslError", message, "ssl_error", tags);
          }
          // The load is cancelled whether or not telemetry exists, so an SSL error never lets the
          // main page proceed.
          handler.cancel();
          break;
        }
      default:
        super.onReceivedSslError(view, handler, error);
        break;
    }
  }

  /**
   * Returning true tells WebView the loss was handled, which means the dead view must be destroyed
   * and never used again; views other than the current main one are simply destroyed.
   */
  @Override
  public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
    switch (kind) {
      case 0:
        {
          if (view == null || view != ((MainActivity) owner).webView) {
            WebViewCompat.destroyWebView(view);
            return true;
          }
          ((MainActivity) owner).clearErrorState();
          ((MainActivity) owner).resetBridgeState();
          ((MainActivity) owner).pageShown = false;

          // Render breaker: the loss counters start over once the last loss is at least 15 s old.
          long nowElapsedRealtime = SystemClock.elapsedRealtime();
          // Example: if the last loss was 20000 ms ago, both crash and kill counts are zeroed
          // before this loss is appended; a lastRenderGoneTime of 0 skips the reset.
          if (((MainActivity) owner).lastRenderGoneTime > 0L
              && nowElapsedRealtime - ((MainActivity) owner).lastRenderGoneTime >= 15000L) {
            RenderLossWindow staleWindow = ((MainActivity) owner).renderLossWindow;
            staleWindow.crashCount = 0;
            staleWindow.killCount = 0;
          }
          boolean crashed = detail != null && detail.didCrash();
          int rendererPriority = detail != null ? detail.rendererPriorityAtExit() : -1;
          boolean breakerArmed = ((MainActivity) owner).renderBreakerArmed;
          boolean foreground = ((MainActivity) owner).resumed;
          RenderLossWindow lossWindow = ((MainActivity) owner).renderLossWindow;
          RecoveryAction action;
          // Crashes are always counted. Past 2 they give status 3, else 1 in the foreground or 2
          // in the background, with !breakerArmed as the second argument and breakerArmed as the
          // third only past 2. A background kill gives status 2 and is not counted. A foreground
          // kill is counted and gives 3 past 3, else 1.
          if (crashed) {
            int crashCount =
                lossWindow.crashCount =
                    RenderLossWindow.pruneAndAppend(
                        lossWindow.crashTimes, lossWindow.crashCount, nowElapsedRealtime);
            boolean softwareFallback = !breakerArmed;
            if (crashCount > 2) {
              action = new RecoveryAction(3, softwareFallback, breakerArmed);
            } else {
              action = new RecoveryAction(foreground ? 1 : 2, softwareFallback, false);
            }
          } else if (!foreground) {
            action = new RecoveryAction(2, false, false);
          } else if ((lossWindow.killCount =
                  RenderLossWindow.pruneAndAppend(
                      lossWindow.killTimes, lossWindow.killCount, nowElapsedRealtime))
              > 3) {
            action = new RecoveryAction(3, false, false);
          } else {
            action = new RecoveryAction(1, false, false);
          }
          String fallbackPageKey = "main";
          String fallbackSiteKey = ((MainActivity) owner).currentWebViewVersion();
          String stage;
          // A status-3 action with enabled set still maps to circuit_break, because only statuses
          // 1 and 2 have fallback stage names.
          if (action.enabled && action.status == 1) {
            stage = "fallback_sw";
          } else if (action.enabled && action.status == 2) {
            stage = "fallback_sw_defer_bg";
          } else if (action.status == 1) {
            stage = "rebuild";
          } else if (action.status == 2) {
            stage = "defer_bg";
          } else if (action.status == 3) {
            stage = "circuit_break";
          } else {
            // Unreachable: every RecoveryAction built above has status 1, 2 or 3.
            throw new NullPointerException();
          }
          String renderMode =
              WebViewCompat.getUserRenderMode(((MainActivity) owner));
          // Only a crash while the normalized render mode is "hardware" switches the user mode
          // back to auto and shows a toast.
          boolean triggerHardwareFallback =
              crashed && "hardware".equals(AppHelpers.normalizeRenderMode(renderMode));
          if (triggerHardwareFallback) {
            WebViewCompat.setUserRenderMode(((MainActivity) owner), "auto");
            ((MainActivity) owner).showToast("硬件加速异常，已自动切回兼容渲染");
          }
          // With fallback enabled, a software fallback is recorded under key "main" and the
          // current WebView version. Otherwise, on an armed crash, clearSoftwareFallback runs
          // before status is checked, so it is called even for statuses 1 and 2. Only a true
          // result with status 3 renames the stage.
          if (action.enabled) {
            WebViewCompat.recordSoftwareFallback(
                ((MainActivity) owner), fallbackPageKey, fallbackSiteKey);
          } else if (crashed
              && ((MainActivity) owner).renderBreakerArmed
              && WebViewCompat.clearSoftwareFallback(
                  ((MainActivity) owner),
                  fallbackPageKey,
                  fallbackSiteKey,
                  action.bypass)
              && action.status == 3) {
            stage = "clear_sw_circuit_break";
          }
          WebTelemetry telemetry = WebTelemetry.instance;
          if (telemetry != null) {
            if (triggerHardwareFallback) {
              telemetry.recordRenderMode("auto");
            }
            telemetry.onRenderGone("main", crashed, rendererPriority, stage);
          }
          // The document-start handle is removed with any failure swallowed, then nulled so
          // nothing later touches it on the destroyed view.
          if (((MainActivity) owner).documentStartHandle != null) {
            try {
              ((ScriptHandlerBoundaryInterface) ((MainActivity) owner).documentStartHandle.b)
                  .remove();
            } catch (Throwable ignored) {
            }
            ((MainActivity) owner).documentStartHandle = null;
          }
          if (((MainActivity) owner).webBridge != null) {
            ((MainActivity) owner).webBridge.reset();
            ((MainActivity) owner).webBridge = null;
          }
          if (((MainActivity) owner).loginBridge != null) {
            ((MainActivity) owner).loginBridge.cancelPending();
          }
          if (((MainActivity) owner).exportDownloader != null) {
            ((MainActivity) owner).exportDownloader.discardPending();
          }
          // The main view is destroyed and its field nulled only after bridge, login and download
          // state is torn down, so none of them keeps pointing at the dead view.
          WebViewCompat.destroyWebView(view);
          ((MainActivity) owner).webView = null;
          ((MainActivity) owner).pageReady = false;
          ((MainActivity) owner)
              .applyPendingState(
                  ((MainActivity) owner)
                      .taskState
                      .withSpeechState(((MainActivity) owner).taskState.active, null, null, null));
          // restoreUrl is built before the branch because every status keeps or uses it.
          String restoreUrl = ((MainActivity) owner).buildRestoreUrl();
          if (action.status == 2) {
            ((MainActivity) owner).restartPending = true;
            ((MainActivity) owner).restoreUrl = restoreUrl;
          } else {
            // Status 1 posts the restart to rootLayout so it runs after this callback has
            // returned; status 2 only marks a pending restart; status 3 shows the error panel with
            // the URL kept.
            if (action.status == 1) {
              ((MainActivity) owner)
                  .rootLayout
                  .post(() -> ((MainActivity) owner).restartMainWebView(restoreUrl, true));
              return true;
            } else {
              ((MainActivity) owner).restartPending = false;
              ((MainActivity) owner).restoreUrl = restoreUrl;
              ((MainActivity) owner)
                  .showErrorPanel(
                      "页面渲染异常",
                      "系统 WebView 渲染进程连续中断，请点下方重试；若反复出现，可更新系统 WebView 或在系统浏览器打开。",
                      true,
                      true,
                      true);
              return true;
            }
          }
          return true;
        }
      default:
        {
          // Only the login controller's own WebView triggers the cleanup; any other view is just
          // destroyed.
          if (view != null && view == ((PhoneLoginController) owner).webView) {
            boolean crashed = detail != null && detail.didCrash();
            int rendererPriority = detail == null ? -1 : detail.rendererPriorityAtExit();
            BridgeMessage phoneWebViewInfo =
                WebViewCompat.getWebViewPackageInfo(((PhoneLoginController) owner).activity);
            String stage = "close";
            // A crash after the login page was ready tries to clear the stored software fallback,
            // while a crash before ready records one; a kill that is not a crash keeps stage
            // "close".
            if (crashed) {
              if (((PhoneLoginController) owner).ready) {
                if (WebViewCompat.clearSoftwareFallback(
                    ((PhoneLoginController) owner).activity,
                    "phone_login",
                    (String) phoneWebViewInfo.value,
                    false)) {
                  stage = "clear_sw_close";
                }
              } else {
                WebViewCompat.recordSoftwareFallback(
                    ((PhoneLoginController) owner).activity,
                    "phone_login",
                    (String) phoneWebViewInfo.value);
                stage = "fallback_sw_close";
              }
            }
            WebTelemetry telemetry = WebTelemetry.instance;
            if (telemetry != null) {
              telemetry.onRenderGone("phone_login", crashed, rendererPriority, stage);
            }
            PhoneLoginController phoneController = (PhoneLoginController) owner;
            // The renderer priority at exit is logged as the event code, with -1 when no detail
            // was given.
            String stem = crashed ? "RENDER_CRASH" : "RENDER_KILLED";
            phoneController.logEvent(rendererPriority, "render", "failed", stem, null);
            ((PhoneLoginController) owner).webView = null;
            WebViewCompat.destroyWebView(view);
            ((PhoneLoginController) owner).finish(null, "登录页面已关闭，请重新开始。");
          } else {
            WebViewCompat.destroyWebView(view);
          }
          return true;
        }
    }
  }

  @Override
  public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
    // Returning true cancels the navigation: sub-frames load only over https, and main-frame loads
    // stay in place only for app URLs, all others opening externally.
    switch (kind) {
      case 0:
        if (!request.isForMainFrame()) return !"https".equals(request.getUrl().getScheme());
        if (MainActivity.isAppUrl(request.getUrl())) return false;
        ((MainActivity) owner).openExternalUrl(request.getUrl());
        return true;
      // Login main-frame loads stay only on trusted URLs; others are cancelled, a status hint is
      // shown and NON_OFFICIAL_NAV is logged.
      default:
        if (!request.isForMainFrame())
          return !"https".equals(request.getUrl().getScheme());
        if (PhoneLoginController.isTrustedUrl(request.getUrl().toString())) return false;
        ((PhoneLoginController) owner).setStatus("请在此页使用手机号或账号密码登录，完成后会自动返回。");
        ((PhoneLoginController) owner).logEvent(null, "nav", "blocked", "NON_OFFICIAL_NAV", null);
        return true;
    }
  }
}
