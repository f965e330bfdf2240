/*
 * Drives the LandNative download messages: download-start announces a name, MIME type and size,
 * download-chunk carries Base64 data, download-end closes the transfer, and each is answered on
 * the same id. After end the activity opens a create-document picker while the file waits in the
 * cache exports directory. The test plays the user's answer, waits on the downloader's executor
 * for the copy, and checks the saved bytes, the toast and the exports directory. Other tests cover
 * protocol errors, cancel, a failed write, reload, a missing picker app and destroy.
 */
package land.deepseek.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** LandNative download-*: a file the page sends is saved where the user picks. */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    private Page page;

    @After
    public void close() {
        if (page != null) page.close();
    }

    private JSONObject send(JSONObject request) throws Exception {
        // Every request reuses id 1, and the single reply read back is taken as the answer to this
        // post.
        page.post("LandNative", request.put("id", 1).toString());
        return page.reply("LandNative");
    }

    private JSONObject start(long size) throws Exception {
        return send(new JSONObject().put("type", "download-start").put("name", "对话.md").put("mime", "text/markdown").put("size", size));
    }

    private JSONObject chunk(byte[] data) throws Exception {
        // NO_WRAP keeps the Base64 on one line inside the JSON string.
        return send(new JSONObject().put("type", "download-chunk").put("data", Base64.encodeToString(data, Base64.NO_WRAP)));
    }

    private JSONObject end() throws Exception {
        return send(new JSONObject().put("type", "download-end"));
    }

    private File[] exports() {
        // The directory where a finished transfer waits for the picker; the assertions expect it
        // to exist, since listFiles gives null otherwise.
        return new File(page.activity.getCacheDir(), "exports").listFiles();
    }

    /** The user answers the save picker the app opened; the copy runs on the downloader's executor. */
    private void pick(Intent picker, int result, Uri document) throws Exception {
        // A null document sends no data intent, as a cancelled picker does.
        shadowOf(page.activity).receiveResult(picker, result, document == null ? null : new Intent().setData(document));
        Page.idle();
        // The first idle lets the result handler queue the copy, waiting on an empty task lets the
        // copy run, and the second idle delivers what it posts back, such as the toast.
        page.activity.exportDownloader.executor.submit(() -> { }).get();
        Page.idle();
    }

    @Test
    public void threeChunksAreSavedToThePickedDocument() throws Exception {
        page = Page.start().finish();
        // 70000 bytes following the pattern i*7 cut to a byte, split as 30000, 30000 and 10000, so
        // the content shows whether the chunks were joined in order.
        byte[] data = new byte[70000];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
        assertEquals("{\"id\":1}", start(data.length).toString());
        chunk(Arrays.copyOfRange(data, 0, 30000));
        chunk(Arrays.copyOfRange(data, 30000, 60000));
        chunk(Arrays.copyOfRange(data, 60000, 70000));
        assertEquals("{\"id\":1}", end().toString());

        // end opened the save picker with the announced MIME type, and the name as its title.
        Intent picker = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        assertEquals("android.intent.action.CREATE_DOCUMENT", picker.getAction());
        assertEquals("text/markdown", picker.getType());
        assertEquals("对话.md", picker.getStringExtra("android.intent.extra.TITLE"));
        // the picked document: its provider's stream writes into a file
        File document = new File(page.activity.getFilesDir(), "picked.md");
        Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Apicked.md");
        // The supplier makes an output stream opened on this uri write to a real file that the
        // test reads back.
        shadowOf(page.activity.getContentResolver()).registerOutputStreamSupplier(uri, () -> {
            try {
                return new FileOutputStream(document);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        pick(picker, Activity.RESULT_OK, uri);

        assertArrayEquals(data, Files.readAllBytes(document.toPath()));
        assertEquals("文件已保存", ShadowToast.getTextOfLatestToast());
        // After a successful copy the buffered file is gone.
        assertEquals(0, exports().length);
    }

    @Test
    public void transferErrorsAreAnswered() throws Exception {
        page = Page.start().finish();
        // A chunk before any start is refused, and a size of 1073741825, one byte over 1 GiB, is
        // refused at start.
        assertEquals("文件传输未开始", chunk(new byte[3]).getString("error"));
        assertEquals("文件过大，请使用浏览器导出（上限 1 GB）", start(1073741825L).getString("error"));
        // With size 4, a 5-byte chunk is refused; after 3 bytes, end reports the transfer
        // incomplete but leaves it open, so one more byte completes it, and a new start is refused
        // while that file waits for its picker.
        start(4);
        assertEquals("文件大小不匹配", chunk(new byte[5]).getString("error"));
        chunk(new byte[3]);
        assertEquals("文件传输不完整，请重新导出", end().getString("error"));
        chunk(new byte[1]);
        end();
        assertEquals("请先完成上一个文件的保存", start(1).getString("error"));
    }

    @Test
    public void aCancelledPickerDeletesTheFile() throws Exception {
        page = Page.start().finish();
        start(2);
        chunk(new byte[2]);
        end();
        // The finished file waits in exports until the picker answers; a cancel deletes it and
        // frees the next start.
        assertEquals(1, exports().length);
        pick(shadowOf(page.activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(0, exports().length);
        assertFalse(start(1).has("error"));
    }

    @Test
    public void aDocumentThatCannotBeWrittenReportsFailureAndDropsTheFile() throws Exception {
        page = Page.start().finish();
        start(2);
        chunk(new byte[2]);
        end();
        // a document whose provider is gone
        pick(shadowOf(page.activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                Uri.parse("content://gone.documents/document/1"));
        assertEquals("保存失败，请重新导出并选择其他位置", ShadowToast.getTextOfLatestToast());
        assertEquals(0, exports().length);
        assertFalse(start(1).has("error"));
    }

    @Test
    public void aReloadDiscardsATransferInProgressButNotAFileWaitingForItsPlace() throws Exception {
        page = Page.start().finish();
        start(4);
        chunk(new byte[2]);
        page.finish(); // the page reloads
        // The partial transfer's file is removed and the next chunk is told no transfer started,
        // while a finished file waiting for its place survives the reload.
        assertEquals(0, exports().length);
        assertEquals("文件传输未开始", chunk(new byte[2]).getString("error"));

        start(1);
        chunk(new byte[1]);
        end();
        page.finish();
        assertEquals(1, exports().length);
    }

    @Test
    public void withNoPickerAppTheFileDoesNotBlockTheNextExport() throws Exception {
        page = Page.start().finish();
        // checkActivities(true) makes starting an activity that nothing resolves fail, so end
        // answers an error, deletes the file and frees the slot.
        shadowOf(page.activity.getApplication()).checkActivities(true);
        start(1);
        chunk(new byte[1]);
        assertTrue(end().has("error"));
        assertEquals(0, exports().length);
        assertFalse(start(1).has("error"));
    }

    @Test
    public void destroyDropsThePendingFile() throws Exception {
        page = Page.start().finish();
        start(1);
        chunk(new byte[1]);
        end();
        File exportsDir = new File(page.activity.getCacheDir(), "exports");
        // Taking the activity through destroy must delete the pending file and clear tempFile.
        page.controller.pause().stop().destroy();
        assertEquals(0, exportsDir.listFiles().length);
        assertNull(page.activity.exportDownloader.tempFile);
    }
}
