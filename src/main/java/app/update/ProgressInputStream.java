/*
 * Wraps an input stream so that array reads are counted, fail once a conversation passes a size
 * cap or its export is cancelled, and post throttled progress to the bridge's main handler.
 * ExportSource supplies the bridge, the generation to match, the throttle flag, a shared
 * last-report timestamp, the callback and the request id.
 */
package app.update;

import android.os.SystemClock;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.function.Consumer;

public final class ProgressInputStream extends FilterInputStream {
    public long bytesRead;
    public final ExportSource progress;

    public ProgressInputStream(InputStream inputStream, ExportSource source) {
        super(inputStream);
        this.progress = source;
    }

    @Override
    public final int read(byte[] buffer, int offset, int length) throws IOException {
        int read = super.read(buffer, offset, length);
        if (read > 0) {
            long total = this.bytesRead + read;
            this.bytesRead = total;
            // Upper limit for a single conversation read
            if (total > 134217728) {
                throw new JsonParseException("此对话超过单次读取上限，请先导入其他对话。");
            }
            ExportSource exportSource = this.progress;
            WebLoginBridge webLoginBridge = exportSource.bridge;
            int generation = exportSource.generation;
            boolean throttled = exportSource.throttled;
            long[] lastReported = exportSource.lastReported;
            Consumer consumer = exportSource.callback;
            String requestId = exportSource.requestId;
            // If the bridge generation has moved on since the export began, the read is cancelled
            // with IOException.
            if (generation != webLoginBridge.generation) {
                throw new IOException("cancelled");
            }
            long elapsedRealtime = SystemClock.elapsedRealtime();
            // Posts at most once per 2000 ms of elapsed realtime and only when throttled is set;
            // lastReported is an array so the stamp is shared through ExportSource.
            if (throttled && elapsedRealtime - lastReported[0] >= 2000) {
                lastReported[0] = elapsedRealtime;
                webLoginBridge.mainHandler.post(new ProgressNotifier(webLoginBridge, generation, consumer, requestId, total));
            }
        }
        return read;
    }
}
