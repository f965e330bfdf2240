package app.update;

import java.security.PrivateKey;

/**
 * Record equality and toString cover every component, the private key included.
 */
public record SignedCredentials(
        String subject,
        PrivateKey privateKey,
        String issuer,
        String serial,
        String signature,
        boolean revoked) {
}
