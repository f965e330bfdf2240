/*
 * Immutable bundle of a device id, its key pair parts, hashes and hardware-backing flag.
 */
package app.update;

import java.security.PrivateKey;

public record DeviceCredentials(
        String deviceId,
        PrivateKey privateKey,
        String publicKey,
        String ssaidHash,
        String drmHash,
        boolean hardwareBacked) {
}
