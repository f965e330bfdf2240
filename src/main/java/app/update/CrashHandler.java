/*
 * Uncaught-exception handler that records a fatal crash event through WebTelemetry, writes a crash
 * envelope, and then passes the same thread and throwable on to the handler that WebTelemetry
 * holds as previousExceptionHandler. The event carries the thread name, the throwable's simple
 * class name and a message passed through LogRedactor.redactSensitive.
 */
package app.update;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    public final WebTelemetry reporter;

    public CrashHandler(WebTelemetry reporter) {
        this.reporter = reporter;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable throwable) {
        WebTelemetry tracker = this.reporter;
        // Any failure while building, recording or writing the crash is swallowed, so the chaining
        // step below still runs.
        try {
            long now = System.currentTimeMillis();
            // A null throwable yields the type "Throwable" and an empty message, and a null thread
            // is reported as "unknown".
            String type = throwable != null ? throwable.getClass().getSimpleName() : "Throwable";
            String message = throwable != null ? LogRedactor.redactSensitive(160, throwable.getMessage()) : "";
            String event = WebTelemetry.buildEvent(
                "native.crash",
                now,
                null,
                thread != null ? thread.getName() : "unknown",
                "fatal",
                "UNCAUGHT_JAVA",
                null,
                null,
                null,
                type,
                null,
                message,
                null,
                null
            );
            if (event != null) {
                tracker.eventStore.record(event);
            }
            tracker.writeCrashEnvelope(throwable);
        } catch (Throwable ignored) {
        }
        // With no previous handler nothing more happens after recording.
        if (tracker.previousExceptionHandler != null) {
            tracker.previousExceptionHandler.uncaughtException(thread, throwable);
        }
    }
}
