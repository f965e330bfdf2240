/*
 * Runs HTTP response bodies through WebAppSupport.importConversation on a single-thread executor
 * and checks what comes out. It collects each message the PendingRequest consumer receives and
 * joins their "chunk" strings back into one JSON document, which is compared with the trimmed
 * document the import should keep. When the import throws, the cause is returned instead, and its
 * message is matched against the three constants. Page.start gives each test a fresh activity and
 * bridge, and close shuts both the executor and the page down. The tests cover both response
 * shapes, the consistency checks, the size caps and UTF-8 decoding.
 */
package land.deepseek.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.update.ExportSource;
import app.update.PendingRequest;
import app.update.WebLoginBridge;
import app.web.support.WebAppSupport;

/** The rules a conversation read rests on: WebAppSupport.importConversation and its chunks. */
@RunWith(RobolectricTestRunner.class)
public class HistoryParserTest {
    /**
     * Failure texts are compared with assertEquals, so each constant has to match the production
     * message exactly.
     */
    private static final String STRUCTURE = "官网对话结构不完整或已变化，已保留导入进度。";
    private static final String TOO_LARGE = "此对话超过单次读取上限，请先导入其他对话。";
    private static final String UNSUCCESSFUL = "官网响应未成功，导入进度已保留。";

    private Page page;
    private WebLoginBridge bridge;
    /**
     * The import runs here while the test thread waits in Page.idleUntil; shutdownNow in close
     * interrupts a read still in progress.
     */
    private final ExecutorService reader = Executors.newSingleThreadExecutor();
    /**
     * Parsed in arrival order by the consumer; read clears it first, so it only ever holds the
     * chunks of the latest read.
     */
    private final List<JSONObject> sent = new ArrayList<>();

    @Before
    public void start() throws Exception {
        page = Page.start();
        bridge = page.activity.loginBridge;
    }

    @After
    public void close() {
        reader.shutdownNow();
        page.close();
    }

    /** Reads body as conversation "s" on a reader thread; answers the joined chunks, or the thrown failure. */
    private Object read(InputStream body) throws Exception {
        sent.clear();
        // Read once, so the ExportSource and the PendingRequest carry the same generation.
        int generation = bridge.generation;
        // Returning null makes the lambda a Callable, which may throw the checked exceptions
        // importConversation declares, such as CharacterCodingException.
        Future<?> done = reader.submit(() -> {
            WebAppSupport.importConversation(bridge.cacheDir, body, "s",
                    new ExportSource(bridge, generation, false, new long[1], r -> { }, "r"),
                    new PendingRequest(generation, "r", (java.util.function.Consumer<String>) r -> sent.add(parse(r)), bridge));
            return null;
        });
        try {
            Page.idleUntil(done);
        } catch (ExecutionException e) {
            // The test gets the thrown cause itself, so it can check the type or the message.
            return e.getCause();
        }
        StringBuilder text = new StringBuilder();
        // If nothing was sent, the joined text is empty and the org.json constructor throws, so
        // the test fails instead of getting a result.
        for (JSONObject chunk : sent) text.append(chunk.getString("chunk"));
        return new JSONObject(text.toString());
    }

    private Object read(String body) throws Exception {
        return read(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
    }

    private static JSONObject parse(String text) {
        try {
            // A chunk message that is not JSON is rethrown from inside the consumer as an
            // IllegalStateException.
            return new JSONObject(text);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String message(Object failure) {
        // Checks the type before casting, so an unexpected successful read fails with its document
        // as the message rather than a ClassCastException.
        assertTrue(String.valueOf(failure), failure instanceof Exception);
        return ((Exception) failure).getMessage();
    }

    private static String biz(String bizData) {
        // Wraps bizData in a success envelope with code and biz_code both 0; biz("{}") gives
        // {"code":0,"data":{"biz_code":0,"biz_data":{}}}.
        return "{\"code\":0,\"data\":{\"biz_code\":0,\"biz_data\":" + bizData + "}}";
    }

    @Test
    public void bothDataShapesGiveTheAllowedFields() throws Exception {
        // fields straight in data, with messages (not chat_messages) counted
        assertEquals(new JSONObject("{\"data\":{\"chat_session\":{\"id\":\"s\",\"message_count\":1},"
                        + "\"messages\":[{\"role\":\"USER\",\"content\":\"x\"}],\"has_more\":false}}").toString(),
                read("{\"code\":0,\"data\":{\"biz_code\":0,\"chat_session\":{\"id\":\"s\",\"pinned\":true,\"message_count\":1},"
                        + "\"messages\":[{\"role\":\"USER\",\"content\":\"x\",\"files\":[1]}],\"has_more\":false,\"extra\":{}}}").toString());
        // biz_data, with fragments whose type comes after their other fields
        assertEquals(new JSONObject("{\"data\":{\"chat_session\":{\"id\":\"s\"},\"chat_messages\":[{\"fragments\":["
                        + "{\"type\":\"RESPONSE\",\"content\":\"a\"},{\"type\":\"THINK\",\"content\":\"t\",\"elapsed_secs\":2}]}]}}").toString(),
                read(biz("{\"chat_session\":{\"id\":\"s\"},\"chat_messages\":[{\"fragments\":["
                        + "{\"content\":\"a\",\"id\":1,\"type\":\"RESPONSE\"},{\"type\":\"THINK\",\"content\":\"t\",\"elapsed_secs\":2,\"x\":1}]}]}")).toString());
    }

    @Test
    public void countsAndCodesMustAgree() throws Exception {
        String one = "\"chat_messages\":[{\"role\":\"USER\"}]";
        // Each body here is one change away from one that is accepted: a foreign session id,
        // has_more true, a message_count or total_messages above the one message, no messages,
        // chat_messages given twice, and text after the closing brace.
        assertEquals(STRUCTURE, message(read(biz("{\"chat_session\":{\"id\":\"other\"}," + one + "}"))));
        assertEquals(STRUCTURE, message(read(biz("{\"chat_session\":{\"id\":\"s\"}," + one + ",\"has_more\":true}"))));
        assertEquals(STRUCTURE, message(read(biz("{\"chat_session\":{\"id\":\"s\",\"message_count\":2}," + one + "}"))));
        assertEquals(STRUCTURE, message(read(biz("{\"chat_session\":{\"id\":\"s\"}," + one + ",\"total_messages\":3}"))));
        assertEquals(STRUCTURE, message(read(biz("{\"chat_session\":{\"id\":\"s\"},\"chat_messages\":[]}"))));
        assertEquals(STRUCTURE, message(read(biz("{\"chat_session\":{\"id\":\"s\"}," + one + "," + one + "}"))));
        assertEquals(STRUCTURE, message(read(biz("{\"chat_session\":{\"id\":\"s\"}," + one + "}") + " x")));
        // A nonzero biz_code, or an envelope with no code at all, counts as an unsuccessful
        // response rather than a broken structure.
        assertEquals(UNSUCCESSFUL, message(read("{\"code\":0,\"data\":{\"biz_code\":5,\"biz_data\":{}}}")));
        assertEquals(UNSUCCESSFUL, message(read("{\"data\":{}}")));
        // an empty conversation passes once it says so
        assertEquals(0, ((JSONObject) read(biz("{\"chat_session\":{\"id\":\"s\",\"is_empty\":true},\"chat_messages\":[]}")))
                .getJSONObject("data").getJSONArray("chat_messages").length());
    }

    @Test
    public void sizeCapsStopTheRead() throws Exception {
        // 61 MiB of message content exceeds the kept-document cap in both shapes; the suffixes
        // close every open string, array and object.
        long over = 61L * 1024 * 1024;
        String session = "{\"chat_session\":{\"id\":\"s\"},\"chat_messages\":[{\"content\":\"";
        // the kept document in biz_data is capped while it is written
        assertEquals(TOO_LARGE, message(read(filled(biz(session), over, "\"}]}}}"))));
        // the document straight in data is capped once complete
        assertEquals(TOO_LARGE, message(read(filled("{\"code\":0,\"data\":" + session, over, "\"}]}}"))));
        // the body itself is capped, even where nothing is kept
        assertEquals(TOO_LARGE, message(read(filled("{\"skipped\":\"", 129L * 1024 * 1024, "\"}"))));
        // Covers only the last read, because read clears sent: the body-capped read sent no
        // partial chunk before failing.
        assertTrue(sent.isEmpty());
    }

    @Test
    public void malformedUtf8IsACodingError() throws Exception {
        byte[] good = biz("{\"chat_session\":{\"id\":\"s\"},\"chat_messages\":[{\"content\":\"深\"}]}").getBytes(StandardCharsets.UTF_8);
        // Decoding as ISO-8859-1 maps each byte to exactly one char, so indexOf returns a byte
        // offset; at points just past the three UTF-8 bytes of 深.
        int at = new String(good, StandardCharsets.ISO_8859_1).indexOf("\"}]");
        byte[] bad = good.clone();
        // 0xFF never occurs in valid UTF-8, so its last byte becomes an illegal byte.
        bad[at - 1] = (byte) 0xFF;
        assertTrue(read(new ByteArrayInputStream(bad)) instanceof CharacterCodingException);
        byte[] cut = Arrays.copyOf(good, good.length - 1);
        // Moves the tail starting at at one byte to the left, dropping the final byte of 深 and
        // leaving a truncated sequence.
        System.arraycopy(good, at, cut, at - 1, good.length - at);
        assertTrue(read(new ByteArrayInputStream(cut)) instanceof CharacterCodingException);
        // The unchanged bytes parse, so the two failures above come only from the altered byte.
        assertTrue(read(new ByteArrayInputStream(good)) instanceof JSONObject);
    }

    /** prefix, then n bytes of 'a', then suffix, made as they are read. */
    private static InputStream filled(String prefix, long n, String suffix) {
        // Produces n bytes on demand, so 61 or 129 MiB bodies never sit in memory.
        InputStream filler = new InputStream() {
            long left = n;

            @Override
            public int read() {
                return left-- > 0 ? 'a' : -1;
            }

            @Override
            public int read(byte[] b, int off, int len) {
                if (left <= 0) return -1;
                // left is a long, but min with the int len keeps count within int range and never
                // past what is left.
                int count = (int) Math.min(len, left);
                Arrays.fill(b, off, off + count, (byte) 'a');
                left -= count;
                return count;
            }
        };
        // Nested SequenceInputStreams read prefix, filler and suffix one after another as a single
        // stream.
        return new SequenceInputStream(new SequenceInputStream(
                new ByteArrayInputStream(prefix.getBytes(StandardCharsets.UTF_8)), filler),
                new ByteArrayInputStream(suffix.getBytes(StandardCharsets.UTF_8)));
    }
}
