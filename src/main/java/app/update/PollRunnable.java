/*
 * Polls on the controller's handler, and a tick with no WebView stops the loop because nothing is
 * reposted. On a tick where the controller is inactive and its URL passes isTrustedUrl, it marks
 * the controller active and runs a snapshot script whose JSON result goes to ScriptCallback.
 */
package app.update;

import android.webkit.WebView;

public final class PollRunnable implements Runnable {
    public final PhoneLoginController owner;

    public PollRunnable(PhoneLoginController owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        PhoneLoginController owner = this.owner;
        final WebView current = owner.webView;
        if (current == null) {
            return;
        }
        if (!owner.active && PhoneLoginController.isTrustedUrl(current.getUrl())) {
            // Set first so later ticks skip the script.
            owner.active = true;
            final WebView poller = owner.webView;
            poller.evaluateJavascript("(function(){if(location.origin!=='https://chat.deepseek.com'||!window.__phoneProbe)return null;window.__phoneProbe.poll();return JSON.stringify(window.__phoneProbe.snapshot());})()", new ScriptCallback(this, poller, 2));
        }
        // Keeps polling every 700 ms while the WebView exists
        owner.handler.postDelayed(this, 700L);
    }
}
