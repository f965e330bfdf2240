/*
 * Holds one log breadcrumb with its time in seconds; the constructor runs every text field through
 * LogRedactor, so instances never keep the raw arguments.
 */
package app.update;

public final class Breadcrumb {
        public final double timestampSeconds;
        public final String category;
        public final String message;
        public final String level;

        public Breadcrumb(long timestampMs, String category, String message, String level) {
            // Floating division keeps milliseconds, e.g. 1500 ms becomes 1.5.
            this.timestampSeconds = timestampMs / 1000.0d;
            // Category and level are capped at 32 and 16.
            this.category = LogRedactor.sanitizeTag(32, category);
            this.message = LogRedactor.redactSensitive(160, message);
            this.level = LogRedactor.sanitizeTag(16, level);
        }
    }
