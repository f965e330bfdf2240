/*
 * Checked exception that carries only a message string and no cause.
 */
package app.update;

public final class BridgeException extends Exception {
    public BridgeException(String msg) { super(msg); }
}
