/*
 * Checked IOException subtype that declares no members of its own.
 */
package app.update;

import java.io.IOException;

public final class EnvelopeException extends IOException {
}
