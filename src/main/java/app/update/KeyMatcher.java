package app.update;

/**
 * Decides whether a background job run also runs the job kept under a given key.
 */
public interface KeyMatcher {
    boolean matches(String key);
}
