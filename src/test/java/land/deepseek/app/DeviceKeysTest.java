/*
 * Exercises the LandDevice message channel of a started page: each request carries an id, a type
 * and an optional payload, and the test reads the reply back from the page's recorded replies. The
 * tests cover get-info, rotate, sign, flush-cookies and the error answers. Signatures are checked
 * against the public key that get-info returns. The device id is either derived from a system id
 * written into the Android secure settings or falls back to a stored random id. The keystore
 * provider is installed before each test and removed after it, together with closing any page the
 * test opened.
 */
package land.deepseek.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.update.DeviceTrustManager;
import standin.keystore.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class DeviceKeysTest {
    /**
     * Created lazily by send or set directly by a test, and closed in tearDown when set.
     */
    private Page page;
    /**
     * Makes each id built by device unique within one test; JUnit creates a new instance per test,
     * so it restarts at zero.
     */
    private int seq;

    @Before
    public void setUp() {
        // Registers the keystore provider that the trust manager's key operations go through; the
        // last test removes it to force keystore failures.
        AndroidKeyStoreProvider.install();
    }

    @After
    public void tearDown() {
        if (page != null) page.close();
        Security.removeProvider("AndroidKeyStore");
    }

    private static void setSystemId(String id) {
        // Writes ANDROID_ID into the Robolectric secure settings, which identity resolution reads;
        // tests set it before their first request.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    /** The page's LandDevice.postMessage(data); returns the reply it got, or null. */
    private JSONObject send(String data) throws Exception {
        // Starting the page only on first use sends every request in one test to the same activity
        // and trust manager.
        if (page == null) page = Page.start("alpha.mirror-one.example").finish();
        // Counting the replies first tells a dropped request apart from an earlier reply, so null
        // means no new reply appeared.
        int before = page.replies("LandDevice").size();
        page.post("LandDevice", data);
        // Waits on an empty task submitted to the trust manager's executor so queued request work
        // can finish, then idles the main looper so the reply posted back is recorded.
        page.activity.trustManager.executor.submit(() -> { }).get();
        Page.idle();
        List<JSONObject> replies = page.replies("LandDevice");
        return replies.size() > before ? replies.get(replies.size() - 1) : null;
    }

    private JSONObject device(String type, String payload) throws Exception {
        String id = "req-" + (++seq);
        // JSONObject.put with a null value leaves the key out, so requests such as get-info carry
        // no payload key.
        JSONObject reply = send(new JSONObject().put("id", id).put("type", type).put("payload", payload).toString());
        // A dropped request makes reply null and fails here, so device is only for requests that
        // must be answered.
        assertEquals(id, reply.getString("id"));
        return reply;
    }

    private static String sha256(String text) throws Exception {
        // Lowercase hex of SHA-256 over the UTF-8 bytes, the form the reply's ssaidHash is
        // compared in.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static PublicKey publicKey(JSONObject info) throws Exception {
        // The publicKey field holds the Base64 of an X.509 SubjectPublicKeyInfo encoding of an EC
        // key.
        return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(info.getString("publicKey"))));
    }

    private static boolean verifies(JSONObject info, String payload, String signature) throws Exception {
        // True only when the Base64 DER ECDSA signature over SHA-256 of the UTF-8 payload verifies
        // with the get-info key.
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(publicKey(info));
        verifier.update(payload.getBytes(StandardCharsets.UTF_8));
        return verifier.verify(Base64.getDecoder().decode(signature));
    }

    @Test
    public void getInfoIsStableAndRotateMakesANewKeyAndFallbackId() throws Exception {
        JSONObject first = device("get-info", null);
        JSONObject second = device("get-info", null);

        // With no system id set, the id is and_ followed by 32 lowercase hex digits, and the same
        // value is kept under fallback_device_id.
        assertTrue(first.getString("deviceId"), first.getString("deviceId").matches("and_[0-9a-f]{32}"));
        assertEquals(first.getString("deviceId"), second.getString("deviceId"));
        assertEquals(first.getString("publicKey"), second.getString("publicKey"));
        assertEquals("EC", publicKey(first).getAlgorithm());
        assertEquals("android_keystore", first.getString("keyKind"));
        assertFalse(first.getBoolean("hardwareBacked"));
        assertEquals(first.getString("deviceId"), page.activity.getSharedPreferences("deepseek_land_device_trust", 0)
                .getString("fallback_device_id", null));

        // In the fallback case, rotation replaces both the key and the device id; the next
        // get-info returns the new key, and the keystore keeps just one entry.
        JSONObject rotated = device("rotate", null);
        assertNotEquals(first.getString("publicKey"), rotated.getString("publicKey"));
        assertNotEquals(first.getString("deviceId"), rotated.getString("deviceId"));
        assertEquals(rotated.getString("publicKey"), device("get-info", null).getString("publicKey"));
        assertEquals(1, AndroidKeyStoreProvider.ENTRIES.size());
    }

    @Test
    public void signatureVerifiesWithTheGetInfoKey() throws Exception {
        JSONObject info = device("get-info", null);
        // Non-ASCII characters make both sides depend on the payload being encoded as UTF-8.
        String payload = "nonce=8f1c|ts=1700000000|签名";
        JSONObject signed = device("sign", payload);

        assertEquals(info.getString("deviceId"), signed.getString("deviceId"));
        assertTrue(verifies(info, payload, signed.getString("signature")));
        // Appending a single character must make the same signature fail.
        assertFalse(verifies(info, payload + "x", signed.getString("signature")));
    }

    @Test
    public void badPayloadAndUnknownTypeGetTheirErrorsAndFlushCookiesAnswersOk() throws Exception {
        // Both an empty payload and a 1025-character payload get the same invalid-payload error,
        // an unknown type gets its own error, and flush-cookies answers ok.
        assertEquals("签名内容无效。", device("sign", "").getString("error"));
        assertEquals("签名内容无效。", device("sign", "x".repeat(1025)).getString("error"));
        assertEquals("不支持的设备操作。", device("wipe", null).getString("error"));
        assertTrue(device("flush-cookies", null).getBoolean("ok"));
    }

    @Test
    public void systemIdGivesTheHwIdWhichRotateKeeps() throws Exception {
        // The id is given in uppercase but the expected hash uses it lowercased, so it is
        // normalised before hashing; deviceId is hw_ plus the first 32 hex digits of the hash of
        // the second prefix joined to ssaidHash.
        setSystemId("0123456789ABCDEF");
        JSONObject info = device("get-info", null);

        String ssaidHash = sha256("deepseek-land-ssaid-v1|0123456789abcdef");
        assertEquals(ssaidHash, info.getString("ssaidHash"));
        assertEquals("hw_" + sha256("deepseek-land-hw-v1|" + ssaidHash).substring(0, 32), info.getString("deviceId"));
        assertTrue(info.getBoolean("hardwareBacked"));
        // An hw_ id comes from the system id, not the key, so rotation changes only the key.
        JSONObject rotated = device("rotate", null);
        assertEquals(info.getString("deviceId"), rotated.getString("deviceId"));
        assertNotEquals(info.getString("publicKey"), rotated.getString("publicKey"));
    }

    @Test
    public void unusableSystemIdsFallBack() throws Exception {
        // Only the activity is needed here, so the page is not finished.
        page = Page.start("alpha.mirror-one.example");
        // Each value must give an empty hardware label: the first listed value, an all-zero id,
        // one containing the non-hex g, and a seven-character id.
        for (String id : new String[]{"9774d56d682e549c", "00000000", "0123456789abcdeg", "1234567"}) {
            setSystemId(id);
            // Calls resolveIdentity directly on a new trust manager, bypassing the channel; the id
            // is the assertion message, so a failure names the value.
            assertEquals(id, "", new DeviceTrustManager(page.activity).resolveIdentity().hardwareLabel());
        }
    }

    @Test
    public void keyThatCannotSignIsReplacedOnceAndTheNewKeySigns() throws Exception {
        JSONObject before = device("get-info", null);
        // key_alias names the keystore entry the trust manager stores; putting an RSA pair under
        // it leaves a key that cannot sign with ECDSA.
        String alias = page.activity.getSharedPreferences("deepseek_land_device_trust", 0).getString("key_alias", "");
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(1024);
        AndroidKeyStoreProvider.ENTRIES.put(alias, rsa.generateKeyPair());

        // sign must replace the key and sign with the new one; the changed device id shows that
        // the fallback id rotated with it, and the signature verifies against the key that
        // get-info reports afterwards.
        JSONObject signed = device("sign", "payload");
        JSONObject after = device("get-info", null);

        assertNotEquals(before.getString("deviceId"), signed.getString("deviceId"));
        assertEquals(after.getString("deviceId"), signed.getString("deviceId"));
        assertTrue(verifies(after, "payload", signed.getString("signature")));
    }

    @Test
    public void requestsWithoutAUsableIdAreDroppedAndKeystoreFailuresGetTheGenericError() throws Exception {
        // Each of these gets no reply at all: an empty id, an 81-character id, text that is not
        // JSON, and a 4096-character sign payload, whereas 1025 characters got an error answer.
        assertNull(send("{\"id\":\"\",\"type\":\"get-info\"}"));
        assertNull(send(new JSONObject().put("id", "x".repeat(81)).put("type", "get-info").toString()));
        assertNull(send("not json"));
        assertNull(send(new JSONObject().put("id", "1").put("type", "sign").put("payload", "x".repeat(4096)).toString()));

        // With the provider removed, get-info answers the generic failure, and a breadcrumb
        // records the type and the exception class.
        Security.removeProvider("AndroidKeyStore");
        assertEquals("设备密钥操作失败，请重试。", device("get-info", null).getString("error"));
        assertTrue(app.update.WebTelemetry.instance.copyBreadcrumbs().stream()
                .anyMatch(crumb -> crumb.message.equals("error:get-info:KeyStoreException")));
    }
}
