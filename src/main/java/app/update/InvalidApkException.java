package app.update;

/**
 * The downloaded APK is larger than announced or its checksum does not match.
 */
public final class InvalidApkException extends Exception {
    public InvalidApkException(String message) {
        super(message);
    }
}
