/*
 * An IOException subtype that carries only a message string.
 */
package app.update;

import java.io.IOException;

public final class JsonParseException extends IOException {
        public JsonParseException(String message) {
            super(message);
        }

    }
