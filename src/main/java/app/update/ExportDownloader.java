/*
 * Receives a file from the page as a series of JSON messages and turns it into a save request. A
 * download-start message opens a temp file in the cache's exports folder. Each download-chunk
 * message appends Base64-decoded bytes and counts them against the announced size. A download-end
 * message closes the stream and hands a CREATE_DOCUMENT intent, with the cleaned name and MIME
 * type, to onIntent. Only one transfer runs at a time: tempFile stays set after a successful end,
 * so a new start is refused until tempFile is cleared, while download-cancel and close drop the
 * pending state.
 */
package app.update;

import android.content.Intent;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import land.deepseek.app.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public final class ExportDownloader implements AutoCloseable {

    public final MainActivity activity;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final ForwardingConsumer onIntent;
    /**
     * Size announced by download-start; download-end succeeds only when bytesWritten equals it
     * exactly.
     */
    public long expectedSize;
    public long bytesWritten;
    /**
     * Open only between download-start and a successful download-end; discardPending treats a
     * non-null stream as the sign that a transfer is in progress.
     */
    public FileOutputStream output;
    public File tempFile;
    public String fileName;
    public String mimeType;

    public ExportDownloader(MainActivity activity, ForwardingConsumer onIntent) {
        this.activity = activity;
        this.onIntent = onIntent;
        // Every file already in the exports folder is deleted when a downloader is made; listFiles
        // returns null if the folder can't be read, and then the loop is skipped.
        File cacheDir = new File(activity.getCacheDir(), "exports");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        File[] files = cacheDir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    public final void discardPending() {
        if (output == null) {
            return;
        }
        try {
            output.close();
        } catch (IOException ignored) {}
        output = null;
        if (tempFile != null) {
            tempFile.delete();
        }
        tempFile = null;
    }

    public final void handleMessage(JSONObject json) throws IOException, JSONException {
        String op = json.getString("type");
        switch (op) {
            case "download-start": {
                if (tempFile != null) {
                    throw new IOException("请先完成上一个文件的保存");
                }
                expectedSize = json.getLong("size");
                // Accepted range is 0 to 1073741824 bytes (1 GiB) inclusive, so a negative size is
                // refused as well.
                if (expectedSize < 0 || expectedSize > 1073741824L) {
                    throw new IOException("文件过大，请使用浏览器导出（上限 1 GB）");
                }
                // Slashes, backslashes and control characters become underscores, so "a/b.txt"
                // turns into "a_b.txt"; a name that ends up blank falls back to the default.
                fileName = json.optString("name", "deepseek-land-download").replaceAll("[\\\\/\\p{Cntrl}]", "_");
                if (fileName.trim().isEmpty()) {
                    fileName = "deepseek-land-download";
                }
                // Keeps the last 180 characters so the extension survives: a 200-character name
                // loses its first 20.
                if (fileName.length() > 180) {
                    fileName = fileName.substring(fileName.length() - 180);
                }
                mimeType = json.optString("mime");
                // Only a bare type/subtype such as "text/plain" passes; a missing mime (empty
                // string) or one with parameters like "; charset=utf-8" becomes
                // application/octet-stream.
                if (!mimeType.matches("[\\w.+-]+/[\\w.+-]+")) {
                    mimeType = "application/octet-stream";
                }
                tempFile = File.createTempFile("export-", ".tmp", new File(activity.getCacheDir(), "exports"));
                output = new FileOutputStream(tempFile);
                bytesWritten = 0L;
                break;
            }
            case "download-chunk": {
                if (output == null) {
                    throw new IOException("文件传输未开始");
                }
                String encoded = json.getString("data");
                // At most 65536 Base64 characters, which decode to at most 49152 bytes; flag 2 is
                // NO_WRAP.
                if (encoded.length() > 65536) {
                    throw new IOException("文件片段过大");
                }
                byte[] bytes = Base64.decode(encoded, 2);
                // The check runs before writing, so a chunk that would overshoot is refused whole:
                // with 100 expected and 90 written, an 11-byte chunk throws and nothing of it is
                // written.
                if ((long) bytes.length + bytesWritten > expectedSize) {
                    throw new IOException("文件大小不匹配");
                }
                output.write(bytes);
                bytesWritten += (long) bytes.length;
                break;
            }
            case "download-end":
                // A short transfer throws here with the stream still open; download-cancel or
                // close releases it.
                if (output != null && bytesWritten == expectedSize) {
                    output.close();
                    output = null;
                    Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT").addCategory("android.intent.category.OPENABLE").setType(mimeType).putExtra("android.intent.extra.TITLE", fileName);
                    try {
                        onIntent.accept(intent);
                    } catch (RuntimeException noPicker) {
                        // No app takes the picker request: the file is dropped so it cannot block
                        // the next export.
                        tempFile.delete();
                        tempFile = null;
                        throw new IOException("保存失败，请重新导出并选择其他位置");
                    }
                } else {
                    throw new IOException("文件传输不完整，请重新导出");
                }
                break;
            case "download-cancel":
                discardPending();
                break;
            default:
                throw new IOException("未知文件操作");
        }
    }

    @Override
    public final void close() {
        discardPending();
        if (tempFile != null) {
            tempFile.delete();
        }
        tempFile = null;
        executor.shutdown();
    }
}
