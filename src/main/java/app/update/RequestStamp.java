package app.update;

public final class RequestStamp {
        public final double timestampSeconds;
        public final String digest32;
        public final String token;
        public final String digest16;

        public RequestStamp(long timestampMs, String digest32, String token, String digest16) {
            // Floating division keeps milliseconds, e.g. 1500 ms becomes 1.5.
            this.timestampSeconds = timestampMs / 1000.0d;
            this.digest32 = LogRedactor.sanitizeTag(32, digest32);
            this.token = LogRedactor.redactSensitive(160, token);
            this.digest16 = LogRedactor.sanitizeTag(16, digest16);
        }
    }
