/*
 * Turns one captured error into an envelope file in the WebTelemetry event store. The error type,
 * message, mechanism, scope, breadcrumbs, extras and capture time are fixed when the task is
 * constructed, and run does all the work. It sanitizes the strings through LogRedactor and builds
 * the exception JSON. WebAppSupport then wraps that into an event and an envelope, and the bytes
 * are written while holding the store's lock. The store's directory and sequence counter are used
 * only inside that lock, and the last step may trigger a throttled flush.
 */
package app.update;

import android.os.SystemClock;

import app.web.support.WebAppSupport;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public final class EnvelopeWriteTask implements Runnable {
    public final WebTelemetry reporter;
    public final DeviceReport scope;
    public final String errorType;
    public final String message;
    public final String mechanism;
    public final ArrayList breadcrumbs;
    public final LinkedHashMap extras;
    public final long timestamp;

    public EnvelopeWriteTask(
        WebTelemetry reporter,
        DeviceReport scope,
        String errorType,
        String message,
        String mechanism,
        ArrayList breadcrumbs,
        LinkedHashMap extras,
        long timestamp
    ) {
        this.reporter = reporter;
        this.scope = scope;
        this.errorType = errorType;
        this.message = message;
        this.mechanism = mechanism;
        this.breadcrumbs = breadcrumbs;
        this.extras = extras;
        this.timestamp = timestamp;
    }

    @Override
    public final void run() {
        WebTelemetry tracker = this.reporter;
        DeviceReport currentScope = this.scope;
        String currentErrorType = this.errorType;
        String currentMessage = this.message;
        String currentMechanism = this.mechanism;
        ArrayList currentBreadcrumbs = this.breadcrumbs;
        LinkedHashMap currentExtras = this.extras;
        long currentTimestamp = this.timestamp;
        // The event id is a random UUID with its four dashes removed, which leaves 32 lowercase
        // hex characters.
        String eventId = UUID.randomUUID().toString().replace("-", "").toLowerCase(Locale.ROOT);
        // The timestamp comes from the capture time given to the constructor, not from when run
        // executes, and is formatted as an ISO-8601 instant in UTC.
        String timestamp = DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochMilli(currentTimestamp));
        String type = LogRedactor.sanitizeTag(48, currentErrorType);
        String mechanismType = LogRedactor.sanitizeTag(32, currentMechanism);
        String safeMessage = LogRedactor.redactSensitive(240, currentMessage);
        StringBuilder exceptionJson = new StringBuilder();
        exceptionJson.append("{\"values\":[{");
        // The same one-element flag array is passed to every append call for this exception
        // object, together with the builder.
        boolean[] exceptionFirst = new boolean[]{false};
        // An empty sanitized type falls back to DiagnosticIssue for the type key. An empty message
        // falls back to the sanitized type string for the value key.
        LogRedactor.appendStringIfPresent(exceptionJson, exceptionFirst, "type", type.isEmpty() ? "DiagnosticIssue" : type);
        LogRedactor.appendStringIfPresent(exceptionJson, exceptionFirst, "value", safeMessage.isEmpty() ? type : safeMessage);
        // The mechanism object is always marked handled:true. Its type is "diagnostic" when the
        // sanitized mechanism is empty.
        LogRedactor.appendRawIfPresent(
            exceptionJson,
            exceptionFirst,
            "mechanism",
            "{\"type\":"
                + LogRedactor.quoteJson(mechanismType.isEmpty() ? "diagnostic" : mechanismType)
                + ",\"handled\":true}"
        );
        exceptionJson.append("}]}");
        // Tags form a JSON array of three strings: the literal template text shown, then the
        // sanitized mechanism and type, which are quoted even when empty.
        String tags = "[\"{{ default }}\","
            + LogRedactor.quoteJson(mechanismType)
            + ","
            + LogRedactor.quoteJson(type)
            + "]";
        String event = WebAppSupport.buildEventJson(
            eventId,
            timestamp,
            currentScope,
            "error",
            exceptionJson.toString(),
            safeMessage,
            tags,
            currentBreadcrumbs,
            currentExtras
        );
        String envelope = WebAppSupport.buildEnvelope(null, eventId, timestamp, event);
        if (envelope != null && !envelope.isEmpty()) {
            byte[] bytes = envelope.getBytes(StandardCharsets.UTF_8);
            // Envelopes whose UTF-8 encoding exceeds 49152 bytes (48 KiB) are dropped without
            // being written. The flush check at the end still runs.
            if (bytes.length <= 49152) {
                synchronized (tracker.eventStore.lock) {
                    // Creates the store directory on demand. If the directory neither exists nor
                    // can be created, nothing is written.
                    if (((File) tracker.eventStore.directory).isDirectory() || ((File) tracker.eventStore.directory).mkdirs()) {
                        // Names sort by time: a 16-digit zero-padded millisecond stamp, then the
                        // incremented sequence masked to 16 bits. For example, 1234 ms with
                        // counter 65537 gives 0000000000001234-0001.env, because 65537 & 0xffff is
                        // 1.
                        String fileName = String.format(Locale.ROOT, "%016d-%04d.env",
                            Long.valueOf(System.currentTimeMillis()),
                            Integer.valueOf(((AtomicInteger) tracker.eventStore.sequence).incrementAndGet() & 0xffff));
                        File target = new File((File) tracker.eventStore.directory, fileName);
                        File temp = new File((File) tracker.eventStore.directory, fileName.concat(".tmp"));
                        // Write to a temporary file first, then move it into place
                        try {
                            Files.write(temp.toPath(), bytes);
                            try {
                                // The atomic move is tried first so the .env name only appears
                                // once its contents are complete. If the filesystem rejects it, a
                                // plain replacing move is tried instead.
                                Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING,
                                    StandardCopyOption.ATOMIC_MOVE);
                            } catch (IOException moveError) {
                                Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                            }
                            // Runs only after one of the moves has succeeded.
                            tracker.eventStore.onEnvelopeWritten();
                        } catch (IOException writeError) {
                            // If the write or the fallback move fails, the temporary file is
                            // removed and the error is not rethrown.
                            temp.delete();
                        }
                    }
                }
            }
        }
        long now = SystemClock.elapsedRealtime();
        // Flushing is throttled. It happens only once nextFlushAt has passed and at least 3000 ms
        // of elapsed realtime have gone by since lastFlushAt. For example, with lastFlushAt 10000
        // and now 12500 the flush is skipped.
        if (now >= tracker.nextFlushAt && now - tracker.lastFlushAt >= 3000L) {
            tracker.maybeFlush();
        }
    }
}
