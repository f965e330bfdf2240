/*
 * Runs one command from a web page against the device key held by DeviceTrustManager, on whatever
 * thread executes it. "get-info" and "rotate" return device JSON, "flush-cookies" acknowledges,
 * and "sign" returns an ECDSA signature, with one retry on a regenerated key. Each reply echoes
 * requestId as "id" and goes through postResult. Errors go through postError.
 */
package app.update;

import android.util.Base64;
import android.webkit.CookieManager;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.function.Consumer;

import org.json.JSONObject;

/** Runs one device-key command and reports the result or an error to the callback. */
public final class DeviceCommandTask implements Runnable {
    public final DeviceTrustManager bridge;
    public final String command;
    public final Consumer callback;
    /**
     * Echoed back as "id" so the caller can match the reply to its request.
     */
    public final String requestId;
    /**
     * Used only by "sign", as the text to sign.
     */
    public final String payload;

    public DeviceCommandTask(
            DeviceTrustManager bridge,
            String command,
            Consumer callback,
            String requestId,
            String payload) {
        this.bridge = bridge;
        this.command = command;
        this.callback = callback;
        this.requestId = requestId;
        this.payload = payload;
    }

    @Override
    public final void run() {
        DeviceTrustManager owner = bridge;
        String action = command;
        Consumer resultCallback = callback;
        String id = requestId;
        String value = payload;
        try {
            // A null command makes the switch throw NullPointerException. The outer catch handles
            // it and logs "error:null:NullPointerException".
            switch (action) {
                case "get-info":
                    owner.postResult(
                            DeviceTrustManager.toDeviceJson(id, owner.obtainCredentials(false))
                                    .toString(),
                            resultCallback);
                    return;
                case "rotate": {
                    // The event is logged only after obtainCredentials(true) returns, so a failed
                    // rotation logs "error:rotate:..." instead.
                    DeviceCredentials credentials = owner.obtainCredentials(true);
                    DeviceTrustManager.logTrustEvent("rotate");
                    owner.postResult(
                            DeviceTrustManager.toDeviceJson(id, credentials).toString(),
                            resultCallback);
                    return;
                }
                case "flush-cookies":
                    // A flush failure is swallowed, so "ok": true is reported either way.
                    try {
                        android.webkit.CookieManager.getInstance().flush();
                    } catch (Throwable ignored) {
                    }
                    owner.postResult(
                            new JSONObject()
                                    .put("id", id)
                                    .put("ok", true)
                                    .toString(),
                            resultCallback);
                    return;
                case "sign":
                    // Length is counted in chars, not bytes. A valid payload has 1 to 1024 chars,
                    // and a null payload throws into the outer catch.
                    if (value.isEmpty() || value.length() > 1024) {
                        owner.postError(resultCallback, id, "签名内容无效。");
                        return;
                    }
                    DeviceCredentials credentials = owner.obtainCredentials(false);
                    String signature;
                    // The first attempt uses the current key. On any exception,
                    // obtainCredentials(true) is called and signing is retried exactly once. A
                    // second failure propagates to the outer catch.
                    try {
                        PrivateKey privateKey = credentials.privateKey();
                        Signature signer = Signature.getInstance("SHA256withECDSA");
                        signer.initSign(privateKey);
                        // The UTF-8 bytes are signed. The result is Base64 without line breaks, so
                        // it fits in one JSON string.
                        signer.update(value.getBytes(StandardCharsets.UTF_8));
                        signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
                    } catch (Exception ignored) {
                        // Signing failed: regenerate the key and sign once more.
                        DeviceTrustManager.logTrustEvent("sign_self_heal:" + ignored.getClass().getSimpleName());
                        credentials = owner.obtainCredentials(true);
                        PrivateKey privateKey = credentials.privateKey();
                        Signature signer = Signature.getInstance("SHA256withECDSA");
                        signer.initSign(privateKey);
                        signer.update(value.getBytes(StandardCharsets.UTF_8));
                        signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
                    }
                    // deviceId comes from whichever credentials produced the signature, so after a
                    // retry it is the regenerated device id.
                    owner.postResult(
                            new JSONObject()
                                    .put("id", id)
                                    .put("deviceId", credentials.deviceId())
                                    .put("signature", signature)
                                    .toString(),
                            resultCallback);
                    return;
                // Unknown commands get an error reply but no trust-event log.
                default:
                    owner.postError(resultCallback, id, "不支持的设备操作。");
            }
        } catch (Exception ignored) {
            // The log names only the command and the exception class, not its message.
            DeviceTrustManager.logTrustEvent("error:" + action + ":" + ignored.getClass().getSimpleName());
            owner.postError(resultCallback, id, "设备密钥操作失败，请重试。");
        }
    }
}
