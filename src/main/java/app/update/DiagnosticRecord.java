package app.update;

import java.util.Objects;

/**
 * Immutable value record. Equality, hashing and toString all cover the same eleven fields.
 */
public final class DiagnosticRecord extends BaseRecord {
    public final int id;
    public final String name;
    public final String type;
    public final long timestamp;
    public final String message;
    public final String mechanism;
    public final int major;
    public final int minor;
    public final boolean handled;
    public final String extra;
    public final boolean persisted;

    public DiagnosticRecord(
        int id,
        String name,
        String type,
        long timestamp,
        String message,
        String mechanism,
        int major,
        int minor,
        boolean handled,
        String extra,
        boolean persisted
    ) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.timestamp = timestamp;
        this.message = message;
        this.mechanism = mechanism;
        this.major = major;
        this.minor = minor;
        this.handled = handled;
        this.extra = extra;
        this.persisted = persisted;
    }

    /**
     * These static accessors take the record as an argument, so a null record throws
     * NullPointerException.
     */
    public static long getTimestamp(DiagnosticRecord record) {
        return record.timestamp;
    }

    public static boolean isPersisted(DiagnosticRecord record) {
        return record.persisted;
    }

    public static String getName(DiagnosticRecord record) {
        return record.name;
    }

    @Override
    public final boolean equals(Object other) {
        if (other instanceof DiagnosticRecord) {
            DiagnosticRecord that = (DiagnosticRecord) other;
            // Every field takes part; null strings compare equal to each other through
            // Objects.equals.
            return this.handled == that.handled
                && this.persisted == that.persisted
                && this.id == that.id
                && this.major == that.major
                && this.minor == that.minor
                && this.timestamp == that.timestamp
                && Objects.equals(this.name, that.name)
                && Objects.equals(this.type, that.type)
                && Objects.equals(this.message, that.message)
                && Objects.equals(this.mechanism, that.mechanism)
                && Objects.equals(this.extra, that.extra);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Fields are folded in the same order as equals with the usual multiply-by-31 chain. A
        // field added to equals must be added here too, or equal records could hash differently.
        int result = Boolean.hashCode(this.handled);
        result = result * 31 + Boolean.hashCode(this.persisted);
        result = result * 31 + Integer.hashCode(this.id);
        result = result * 31 + Integer.hashCode(this.major);
        result = result * 31 + Integer.hashCode(this.minor);
        result = result * 31 + Long.hashCode(this.timestamp);
        result = result * 31 + Objects.hashCode(this.name);
        result = result * 31 + Objects.hashCode(this.type);
        result = result * 31 + Objects.hashCode(this.message);
        result = result * 31 + Objects.hashCode(this.mechanism);
        return result * 31 + Objects.hashCode(this.extra);
    }

    @Override
    public final String toString() {
        Object[] fields = new Object[]{
            this.id, this.name, this.type, this.timestamp, this.message,
            this.mechanism, this.major, this.minor, this.handled, this.extra, this.persisted
        };
        // Labels must stay in step with the fields array, one per entry and eleven each. A shorter
        // list silently drops trailing fields, and a longer one throws
        // ArrayIndexOutOfBoundsException.
        String[] names = "a;b;c;d;e;f;g;h;i;j;k".length() == 0
            ? new String[0]
            : "a;b;c;d;e;f;g;h;i;j;k".split(";");
        StringBuilder builder = new StringBuilder();
        builder.append(DiagnosticRecord.class.getSimpleName());
        builder.append("[");
        // Output reads DiagnosticRecord[a=..., b=..., ...] with no separator after the last pair.
        for (int index = 0; index < names.length; index++) {
            builder.append(names[index]);
            builder.append("=");
            builder.append(fields[index]);
            if (index != names.length - 1) {
                builder.append(", ");
            }
        }
        return builder.append("]").toString();
    }
}
