package app.update;

/**
 * Type of UpdateManager's statusSource field.
 */
public interface StatusSource {
}
