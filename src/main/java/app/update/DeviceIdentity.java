package app.update;

/**
 * Generated toString and equals cover all three components, both hashes included.
 */
public record DeviceIdentity(
        String hardwareLabel,
        String ssaidHash,
        String drmHash) {
}
