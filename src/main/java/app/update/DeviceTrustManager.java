/*
 * Builds a per-install device credential for JSON requests. handleRequest checks each request and
 * queues it on a single background thread. obtainCredentials, under a shared lock, joins the
 * identity from resolveIdentity with an EC signing key kept in the Android keystore.
 * resolveIdentity hashes the secure-settings Android ID and a MediaDrm unique id into salted
 * SHA-256 values and caches the result after its first run. The key alias and a random fallback id
 * live in a private SharedPreferences file, so one key is reused across runs until a reset or a
 * failed load. Replies go back as JSON text posted to the main looper.
 */
package app.update;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaDrm;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.ECGenParameterSpec;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import land.deepseek.app.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.activity.o_2;

public final class DeviceTrustManager {
    /**
     * MediaDrm scheme that resolveIdentity queries, and only when the device reports support for
     * it.
     */
    public static final UUID DRM_SCHEME_ID = new UUID(-1301668207276963122L, -6645017420763422227L);

    public final Context appContext;
    /**
     * postResult uses this handler to hand each reply to the main looper.
     */
    public final Handler mainHandler;
    /**
     * A single worker thread, so queued commands run one at a time in arrival order.
     */
    public final ExecutorService executor;
    /**
     * Held for all of obtainCredentials, so concurrent calls read and update the stored alias and
     * fallback id one at a time.
     */
    public final Object lock = new Object();
    /**
     * Filled by resolveIdentity on first use and returned unchanged afterwards; volatile so a
     * value written on one thread is visible on others.
     */
    public volatile DeviceIdentity cachedIdentity;

    public DeviceTrustManager(MainActivity activity) {
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(1));
        this.appContext = activity.getApplicationContext();
    }

    /**
     * Flattens credentials into the device JSON and adds a display name from Build fields.
     * Example: MANUFACTURER "Acme" and MODEL "X1" give "Acme X1"; MODEL "acme X1" is kept as is
     * because the prefix check ignores case; a blank MODEL gives the fixed generic name whatever
     * the maker.
     */
    public static JSONObject toDeviceJson(String requestId, DeviceCredentials credentials) throws JSONException {
        JSONObject json = new JSONObject()
                .put("id", requestId)
                .put("deviceId", credentials.deviceId())
                .put("publicKey", credentials.publicKey())
                .put("ssaidHash", credentials.ssaidHash())
                .put("drmHash", credentials.drmHash())
                .put("hardwareBacked", credentials.hardwareBacked())
                .put("keyKind", "android_keystore")
                .put("platform", "android");
        String manufacturer = Build.MANUFACTURER;
        String deviceName = "";
        String maker;
        // Build fields may be null, so each one falls back to empty and is trimmed.
        if (manufacturer == null) {
            maker = "";
        } else {
            maker = manufacturer.trim();
        }
        String model = Build.MODEL;
        if (model != null) {
            deviceName = model.trim();
        }
        // Use a generic name without a model, otherwise prefix the manufacturer when the model lacks it
        if (deviceName.isEmpty()) {
            deviceName = "Android \u8bbe\u5907";
        } else if (!maker.isEmpty()) {
            // Locale.ROOT keeps the case folding independent of the device language.
            Locale locale = Locale.ROOT;
            if (!deviceName.toLowerCase(locale).startsWith(maker.toLowerCase(locale))) {
                deviceName = (maker + " " + deviceName).trim();
            }
        }
        return json.put("deviceName", deviceName);
    }

    /**
     * Sends an info-level entry under the device_trust tag; the entry is dropped while
     * WebTelemetry.instance is null.
     */
    public static void logTrustEvent(String message) {
        WebTelemetry telemetry = WebTelemetry.instance;
        if (telemetry != null) {
            telemetry.addLog("device_trust", message, "info");
        }
    }

    /**
     * Queues an o_2 task built from bridge and text on the main looper; this method returns
     * without waiting for it.
     */
    public final void postResult(String text, Consumer bridge) {
        this.mainHandler.post(new o_2(bridge, text, 2));
    }

    /**
     * Reports a failure as a JSON object holding id and error; any exception while building or
     * posting it is swallowed, so in that case no reply is sent.
     */
    public final void postError(Consumer bridge, String cmdId, String message) {
        try {
            this.postResult(
                    (new JSONObject())
                            .put("id", cmdId)
                            .put("error", message)
                            .toString(),
                    bridge
            );
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns the id, signing key and identity hashes for this install. The id is the hardware
     * label when resolveIdentity found one, otherwise a random stored fallback id. The stored key
     * is reused when it loads with a public key; otherwise, or when resetInstallFallback is true,
     * a new secp256r1 key is made under a new random alias. resetInstallFallback replaces the
     * fallback id only on devices with no hardware label.
     */
    public final DeviceCredentials obtainCredentials(boolean resetInstallFallback) throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException {
        KeyPairGenerator generator;
        KeyGenParameterSpec spec;
        KeyPair generated;
        KeyStore.PrivateKeyEntry privEntry;
        synchronized (this.lock) {
            DeviceIdentity identity = this.resolveIdentity();
            SharedPreferences prefs = this.appContext.getSharedPreferences("deepseek_land_device_trust", Context.MODE_PRIVATE);
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The AndroidKeyStore has to be loaded, with a null parameter, before any alias
            // lookup.
            keyStore.load(null);

            // canAttest only means a hardware-derived label exists; it is passed on as
            // hardwareBacked and says nothing about where the key is stored.
            boolean canAttest = !identity.hardwareLabel().isEmpty();
            String deviceStableId = canAttest ? identity.hardwareLabel() : prefs.getString("fallback_device_id", "");
            // Example: no label and stored id "" give a new id, "and_" plus the hex of 16 random
            // bytes; no label, a stored id and no reset reuse the stored id.
            if (!canAttest && (resetInstallFallback || deviceStableId.isEmpty())) {
                byte[] randBytes = new byte[16];
                new SecureRandom().nextBytes(randBytes);
                deviceStableId = "and_" + AppHelpers.toHex(randBytes);
                // commit() writes synchronously, so the id is saved before the key is made.
                prefs.edit().putString("fallback_device_id", deviceStableId).commit();
            }
            String prevAlias = prefs.getString("key_alias", "");

            // On reset the old key is removed and forgotten; delete errors are ignored because the
            // alias is cleared from prefs either way.
            if (resetInstallFallback && !prevAlias.isEmpty()) {
                try {
                    if (keyStore.containsAlias(prevAlias)) {
                        keyStore.deleteEntry(prevAlias);
                    }
                } catch (Exception ignored) {
                }

                prefs.edit().remove("key_alias").commit();
                prevAlias = "";
            }

            // The stored key is reused only when its entry holds a private key and a certificate
            // with an encoded public key; any other shape falls through to generating a new key.
            if (!resetInstallFallback && !prevAlias.isEmpty()) {
                try {
                    if (keyStore.containsAlias(prevAlias)) {
                        // AndroidKeyStore entries take no protection parameter, hence null.
                        KeyStore.Entry storedEntry = keyStore.getEntry(prevAlias, null);
                        if (storedEntry instanceof KeyStore.PrivateKeyEntry) {
                            privEntry = (KeyStore.PrivateKeyEntry) storedEntry;
                            PrivateKey priv = privEntry.getPrivateKey();
                            Certificate certWrapper = privEntry.getCertificate();
                            Key pubKey = certWrapper != null ? certWrapper.getPublicKey() : null;

                            if (priv != null && pubKey != null && pubKey.getEncoded() != null) {
                                String pubB64 = Base64.encodeToString(pubKey.getEncoded(), Base64.NO_WRAP);
                                return new DeviceCredentials(deviceStableId, priv, pubB64, identity.ssaidHash(), identity.drmHash(), canAttest);
                            }
                        }
                    }
                } catch (Exception e) {
                    // A keystore error is taken as a broken key: only the exception class is
                    // logged, the entry is deleted, the alias is cleared, and a new key is
                    // generated below.
                    logTrustEvent("load_self_heal:" + e.getClass().getSimpleName());
                    try {
                        if (keyStore.containsAlias(prevAlias)) {
                            keyStore.deleteEntry(prevAlias);
                        }
                    } catch (Exception ignored) {
                    }

                    prefs.edit().remove("key_alias").commit();
                }
            }

            // Each new key gets a fresh random alias (prefix plus hex of 16 bytes), so it cannot
            // collide with an entry whose delete failed above.
            byte[] aliasBytes = new byte[16];
            new SecureRandom().nextBytes(aliasBytes);
            String newAlias = "deepseek_land_td_" + AppHelpers.toHex(aliasBytes);
            generator = KeyPairGenerator.getInstance("EC", "AndroidKeyStore");
            // Sign-only key on curve secp256r1 with SHA-256 digests.
            spec = (new KeyGenParameterSpec.Builder(newAlias, KeyProperties.PURPOSE_SIGN))
                    .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                    .setDigests(new String[]{"SHA-256"})
                    .build();

            generator.initialize(spec);
            generated = generator.generateKeyPair();
            // The alias is stored only after the key exists.
            prefs.edit().putString("key_alias", newAlias).commit();
            logTrustEvent(canAttest ? "generated_hw" : "generated_fallback");
            return new DeviceCredentials(
                    deviceStableId,
                    generated.getPrivate(),
                    Base64.encodeToString(generated.getPublic().getEncoded(), Base64.NO_WRAP),
                    identity.ssaidHash(),
                    identity.drmHash(),
                    canAttest
            );
        }
    }

    /**
     * Accepts a JSON request of at most 4096 chars whose id is nonempty and at most 80 chars; type
     * and payload default to empty. Null, oversize or unparsable requests and bad ids are dropped
     * with no reply. Valid ones queue a DeviceCommandTask on the single executor.
     */
    public final void handleRequest(String rawRequest, Consumer bridge) {
        if (rawRequest != null && rawRequest.length() <= 4096) {
            String cmdId;
            String cmdType;
            String payload;
            try {
                JSONObject root = new JSONObject(rawRequest);
                cmdId = root.optString("id", "");

                if (cmdId.isEmpty() || cmdId.length() > 80) {
                    return;
                }
                cmdType = root.optString("type", "");
                payload = root.optString("payload", "");
            } catch (Exception ignored) {
                return;
            }

            this.executor.execute(new DeviceCommandTask(this, cmdType, bridge, cmdId, payload));
        }
    }

    /**
     * Works out the identity once and caches it; a failing source leaves its hash empty instead of
     * throwing.
     */
    public final DeviceIdentity resolveIdentity() {
        DeviceIdentity cached = this.cachedIdentity;
        if (cached != null) {
            return cached;
        }

        String ssaidHash = "";
        try {
            ContentResolver resolver = this.appContext.getContentResolver();
            String rawId = Settings.Secure.getString(resolver, "android_id");
            // The ID is lowercased and must be 8 to 64 hex chars, not all zeros and not the one
            // excluded literal; anything else counts as absent. Example: "ABC12345" becomes
            // "abc12345" and is hashed; "00000000" and "xyz12345" are dropped.
            String normalizedId = rawId == null ? "" : rawId.trim().toLowerCase(Locale.ROOT);
            boolean valid = normalizedId.length() >= 8 && normalizedId.length() <= 64 && !"9774d56d682e549c".equals(normalizedId);
            boolean allZero = true;

            for (int i = 0; i < normalizedId.length(); i++) {
                final char c = normalizedId.charAt(i);
                if ((c < '0' || c > '9') && (c < 'a' || c > 'f')) {
                    valid = false;
                    break;
                }
                if (c != '0') {
                    allZero = false;
                }
            }

            if (!valid || allZero) {
                normalizedId = "";
            }

            if (!normalizedId.isEmpty()) {
                // A fixed prefix is hashed in front of the ID, so this hash differs from the DRM
                // and label hashes even for equal input.
                ssaidHash = AppHelpers.sha256Hex("deepseek-land-ssaid-v1|" + normalizedId);
            }
        } catch (Throwable ignored) {
        }

        String drmHash = "";
        MediaDrm mediaDrm = null;
        try {
            // Support is checked first, so MediaDrm is only constructed for a scheme the device
            // has.
            if (MediaDrm.isCryptoSchemeSupported(DRM_SCHEME_ID)) {
                mediaDrm = new MediaDrm(DRM_SCHEME_ID);
                byte[] uniqueIdRaw = mediaDrm.getPropertyByteArray("deviceUniqueId");
                // Ids shorter than 4 bytes or made only of zero bytes are ignored.
                if (uniqueIdRaw != null && uniqueIdRaw.length >= 4) {
                    boolean allZero = true;
                    for (byte b : uniqueIdRaw) {
                        if (b != 0) {
                            allZero = false;
                            break;
                        }
                    }

                    if (!allZero) {
                        drmHash = AppHelpers.sha256Hex("deepseek-land-drm-v1|" + AppHelpers.toHex(uniqueIdRaw));
                    }
                }
            }
        } catch (Throwable ignored) {
        } finally {
            // The MediaDrm object is released in finally whatever happened above; release errors
            // are ignored.
            if (mediaDrm != null) {
                try {
                    if (Build.VERSION.SDK_INT >= 28) {
                        mediaDrm.release();
                    } else {
                        mediaDrm.release();
                    }
                } catch (Throwable ignored) {
                }
            }
        }

        // The SSAID hash wins, and the DRM hash is used only when it is missing. The label is
        // "hw_" or "hwd_" followed by the first 32 hex characters of a second hash. With neither
        // hash it is "", which sends obtainCredentials down the fallback-id path.
        String tokenLabel = "";
        if (ssaidHash != null && ssaidHash.length() == 64) {
            tokenLabel = "hw_" + AppHelpers.sha256Hex("deepseek-land-hw-v1|" + ssaidHash).substring(0, 32);
        } else if (drmHash != null && drmHash.length() == 64) {
            tokenLabel = "hwd_" + AppHelpers.sha256Hex("deepseek-land-hwd-v1|" + drmHash).substring(0, 32);
        }

        // cachedIdentity is assigned and returned in one step; with both hashes empty the label is
        // "" and that result is still cached, so later calls do not retry the lookups.
        return this.cachedIdentity = new DeviceIdentity(tokenLabel, ssaidHash, drmHash);
    }
}
