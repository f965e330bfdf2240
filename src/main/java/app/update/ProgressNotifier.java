package app.update;

import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Tells the page, on the main thread, how many bytes of a history read have arrived:
 * {"id":id,"progress":bytes}. Dropped once the request's generation is stale.
 */
public final class ProgressNotifier implements Runnable {
    public final WebLoginBridge bridge;
    public final int generation;
    public final Consumer sender;
    public final String id;
    public final long bytesRead;

    public ProgressNotifier(WebLoginBridge bridge, int generation, Consumer sender, String id, long bytesRead) {
        this.bridge = bridge;
        this.generation = generation;
        this.sender = sender;
        this.id = id;
        this.bytesRead = bytesRead;
    }

    @Override
    public void run() {
        if (generation != bridge.generation) return;
        try {
            sender.accept(new JSONObject().put("id", id).put("progress", bytesRead).toString());
        } catch (Exception ignored) {
        }
    }
}
