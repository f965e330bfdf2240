package app.update;

import land.deepseek.app.MainActivity;

public final class UrlNavigateTask implements Runnable {
    public final MainActivity activity;
    public final String currentUrl;
    public final ManifestResult probeResult;
    public final int token;
    public final String url;

    public UrlNavigateTask(MainActivity activity, int token, String url, ManifestResult result, String currentUrl) {
        this.activity = activity;
        this.token = token;
        this.url = url;
        this.probeResult = result;
        this.currentUrl = currentUrl;
    }

    @Override
    public final void run() {
        final MainActivity mainActivity = this.activity;
        int requestToken = this.token;
        String targetUrl = this.url;
        ManifestResult result = this.probeResult;
        String previousUrl = this.currentUrl;
        // The navigation is dropped if the activity is going away or paused or stopped, or if a
        // newer request has replaced this token.
        if (mainActivity.isDestroyed() || mainActivity.isFinishing() || mainActivity.paused || mainActivity.stopped || requestToken != mainActivity.requestSeq) {
            return;
        }
        // Switch to a newly probed origin when it is allowed and differs from the current one
        if (result.found && result.url != null && mainActivity.originPolicy.isAllowedOrigin(result.url) && !result.url.equalsIgnoreCase(previousUrl)) {
            mainActivity.activeOrigin = result.url;
            // activeOrigin is set first, so getStartUrl builds the target from the probed origin
            // instead of the URL this task was given.
            targetUrl = mainActivity.getStartUrl();
        }
        mainActivity.navigateTo(targetUrl);
    }
}
