/*
 * Sends DNS and origin-probe results to WebTelemetry as both a log line and an event. Only the DNS
 * path is rate-limited, through a timestamp held by the telemetry object.
 */
package app.update;

import android.os.SystemClock;

public final class NetworkLogger {
    public NetworkLogger(WebTelemetry telemetry) {
        this.logger = telemetry;
    }

    public final WebTelemetry logger;

    public void logDnsResolve(String host, String ip, long elapsedMs) {
        final long now = SystemClock.elapsedRealtime();
        final WebTelemetry telemetry = logger;
        if (!WebTelemetry.tryAcquire(telemetry.lastInitOrDnsEventAt, now, 10000L)) return; // at most once per 10s
        telemetry.addLog("network", "dns " + host + " " + ip, "warning");
        telemetry.sendEvent("net.dns_resolve", null, "doh", host, ip, null, elapsedMs, null, null, null, null);
    }

    /**
     * Every probe is logged. A non-null reason is appended to the message and is also passed as
     * the event's last field.
     */
    public void logOriginProbe(long durationMs, final String url, final String reason, final String status) {
        final String message = "probe " + url + " " + status + (reason != null ? " " + reason : "");
        final WebTelemetry telemetry = logger;
        telemetry.addLog("network", message, "info");
        telemetry.sendEvent("net.origin_probe", null, "probe", url, status, null, durationMs, null, null, null, reason);
    }
}
