/*
 * IOException carrying an HTTP status code, with a message of "Update HTTP " followed by that
 * code.
 */
package app.update;

import java.io.IOException;

public final class HttpUpdateException extends IOException {
    public final int statusCode;

    public HttpUpdateException(int statusCode) {
        super("Update HTTP " + statusCode);
        this.statusCode = statusCode;
    }
}
