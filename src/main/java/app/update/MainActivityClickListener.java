/*
 * Click listener whose action number picks its behavior. 0 retries loading the page in
 * MainActivity, 1 opens an app store page for the current WebView provider, and 2 opens a preview
 * URL in a browser. Any other number dismisses a Dialog target. Actions 0 to 2 do nothing unless
 * canHandleClick returns true.
 */
package app.update;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import land.deepseek.app.MainActivity;

/**
 * Replaces anonymous MainActivity callbacks.
 */
public final class MainActivityClickListener implements View.OnClickListener {
    public final int action;
    public final Object target;

    public MainActivityClickListener(int action, Object target) {
        this.action = action;
        this.target = target;
    }

    @Override
    public void onClick(View v) {
        switch (action) {
            case 0 -> {
                MainActivity b=(MainActivity) target;
                // retrying is set first, so further clicks do nothing until something clears it.
                // The following lines reset page, panel, blank-page and render-loss counters for a
                // fresh attempt.
                if (!b.retrying && b.canHandleClick()) {
                    b.retrying = true;
                    b.pageReady = false;
                    b.panelShown = false;
                    b.blankRetryCount = 0;
                    b.blankHandled = false;
                    b.deferredBg = false;
                    b.renderLossWindow.crashCount = 0;
                    b.renderLossWindow.killCount = 0;
                    b.errorView.setVisibility(View.GONE);
                    // The pre-incremented requestSeq gives this attempt a new number, which
                    // RequestStartTask receives with the load target.
                    int seq = ++b.requestSeq;
                    b.pendingLoads.clear();
                    // Pending loads and proxy caches are cleared before the start task is handed
                    // to runWhenReady, not run at once.
                    WebViewProxy.clearProxyCaches();
                    String url = b.getLoadTarget();
                    WebViewProxy.runWhenReady(b, new RequestStartTask(b, seq, url, 0));

                }
            }
            case 1 -> {
                MainActivity b=(MainActivity) target;
                if (b.canHandleClick()) {
                    if (!b.isFinishing() && !b.isDestroyed()) {
                        // The provider's package name is read from the type field of the returned
                        // package info.
                        String packageName = (String) WebViewCompat.getWebViewPackageInfo(b).type;
                        // Picks store links by provider, and each || chain stops at the first
                        // openInBrowser that returns true. One package tries an appmarket details
                        // link, then market details, then a WebView search. Two other packages try
                        // market details in the named store package, then the search. Any other
                        // non-empty name except com.android.webview tries market details, then the
                        // search. An empty name or com.android.webview goes straight to the
                        // search.
                        boolean opened =
                                "com.huawei.webview".equals(packageName)
                                        ? WebViewCompat.openInBrowser(b, "appmarket://details?id=" + Uri.encode(packageName), null)
                                        || WebViewCompat.openInBrowser(b, "market://details?id=" + Uri.encode(packageName), null)
                                        || WebViewCompat.openInBrowser(b, "market://search?q=WebView", null)
                                        : "com.google.android.webview".equals(packageName)
                                                || "com.android.chrome".equals(packageName)
                                        ? WebViewCompat.openInBrowser(
                                                b,
                                                "market://details?id=" + Uri.encode(packageName),
                                                "com.android.vending")
                                        || WebViewCompat.openInBrowser(b, "market://search?q=WebView", null)
                                        : !packageName.isEmpty() && !"com.android.webview".equals(packageName)
                                        ? WebViewCompat.openInBrowser(b, "market://details?id=" + Uri.encode(packageName), null)
                                        || WebViewCompat.openInBrowser(b, "market://search?q=WebView", null)
                                        : WebViewCompat.openInBrowser(b, "market://search?q=WebView", null);
                        // If every attempt returned false, a long toast asks the user to search
                        // for and update WebView in the system app store.
                        if (!opened)
                            Toast.makeText(b, "请在系统应用商店搜索并更新 WebView", Toast.LENGTH_LONG).show();
                    }
                }
            }
            case 2 -> {
                MainActivity b=(MainActivity) target;
                if (b.canHandleClick()) {
                    // The preview URL is the current origin followed by the path from
                    // getPreviewWebUrl.
                    String url = b.currentOrigin() + AppHelpers.getPreviewWebUrl(b);
                    if (!b.isFinishing() && !b.isDestroyed() && url != null) {
                        Uri uri = Uri.parse(url);
                        // Only https URLs are opened, as a VIEW intent in the browsable category.
                        if ("https".equals(uri.getScheme())) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri)
                                    .addCategory(Intent.CATEGORY_BROWSABLE);
                            try {
                                b.startActivity(intent);
                            } catch (RuntimeException ignored) {
                                Toast.makeText(b, "未找到可用的系统浏览器", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
            // For any action other than 0 to 2, target must be a Dialog.
            default -> MainActivity.dismissDialog((Dialog) target);
        }
    }
}
