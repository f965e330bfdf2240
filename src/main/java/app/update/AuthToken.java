package app.update;

/**
 * Generated toString and equals cover all three components, secret included.
 */
public record AuthToken(
        String name,
        String secret,
        String label) {
}
