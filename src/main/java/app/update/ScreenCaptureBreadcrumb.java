package app.update;

/** Told by ScreenCaptureListener when the user captures the screen: leaves a telemetry breadcrumb. */
public final class ScreenCaptureBreadcrumb implements Runnable {
    @Override
    public final void run() {
        WebTelemetry telemetry = WebTelemetry.instance;
        if (telemetry != null) telemetry.addLog("lifecycle", "screen_captured", "info");
    }
}
