package app.update;

import java.util.Objects;

/**
 * Immutable value record. Equality, hashing and toString all cover the same eleven fields.
 */
public final class UpdateInfo extends BaseRecord {
    public final int latestVersionCode;
    public final String versionName;
    public final String shortDescription;
    public final long sizeBytes;
    public final String sha256;
    public final String url;
    public final int minSupportedVersionCode;
    public final int recommendedVersionCode;
    public final boolean allowAutoDownload;
    public final String manifestOrigin;
    public final boolean managedRelease;

    public UpdateInfo(
        int latestVersionCode,
        String versionName,
        String shortDescription,
        long sizeBytes,
        String sha256,
        String url,
        int minSupportedVersionCode,
        int recommendedVersionCode,
        boolean allowAutoDownload,
        String manifestOrigin,
        boolean managedRelease
    ) {
        this.latestVersionCode = latestVersionCode;
        this.versionName = versionName;
        this.shortDescription = shortDescription;
        this.sizeBytes = sizeBytes;
        this.sha256 = sha256;
        this.url = url;
        this.minSupportedVersionCode = minSupportedVersionCode;
        this.recommendedVersionCode = recommendedVersionCode;
        this.allowAutoDownload = allowAutoDownload;
        this.manifestOrigin = manifestOrigin;
        this.managedRelease = managedRelease;
    }

    /**
     * These static accessors take the record as an argument, so a null record throws
     * NullPointerException.
     */
    public static long sizeOf(UpdateInfo record) {
        return record.sizeBytes;
    }

    public static boolean isManagedRelease(UpdateInfo record) {
        return record.managedRelease;
    }

    public static String versionNameOf(UpdateInfo record) {
        return record.versionName;
    }

    @Override
    public final boolean equals(Object other) {
        if (other instanceof UpdateInfo) {
            UpdateInfo that = (UpdateInfo) other;
            // Every field takes part; null strings compare equal to each other through
            // Objects.equals.
            return this.allowAutoDownload == that.allowAutoDownload
                && this.managedRelease == that.managedRelease
                && this.latestVersionCode == that.latestVersionCode
                && this.minSupportedVersionCode == that.minSupportedVersionCode
                && this.recommendedVersionCode == that.recommendedVersionCode
                && this.sizeBytes == that.sizeBytes
                && Objects.equals(this.versionName, that.versionName)
                && Objects.equals(this.shortDescription, that.shortDescription)
                && Objects.equals(this.sha256, that.sha256)
                && Objects.equals(this.url, that.url)
                && Objects.equals(this.manifestOrigin, that.manifestOrigin);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Fields are folded in the same order as equals with the usual multiply-by-31 chain. A
        // field added to equals must be added here too, or equal records could hash differently.
        int result = Boolean.hashCode(this.allowAutoDownload);
        result = result * 31 + Boolean.hashCode(this.managedRelease);
        result = result * 31 + Integer.hashCode(this.latestVersionCode);
        result = result * 31 + Integer.hashCode(this.minSupportedVersionCode);
        result = result * 31 + Integer.hashCode(this.recommendedVersionCode);
        result = result * 31 + Long.hashCode(this.sizeBytes);
        result = result * 31 + Objects.hashCode(this.versionName);
        result = result * 31 + Objects.hashCode(this.shortDescription);
        result = result * 31 + Objects.hashCode(this.sha256);
        result = result * 31 + Objects.hashCode(this.url);
        return result * 31 + Objects.hashCode(this.manifestOrigin);
    }

    @Override
    public final String toString() {
        Object[] fields = new Object[]{
            this.latestVersionCode, this.versionName, this.shortDescription, this.sizeBytes, this.sha256,
            this.url, this.minSupportedVersionCode, this.recommendedVersionCode, this.allowAutoDownload, this.manifestOrigin, this.managedRelease
        };
        // Labels must stay in step with the fields array, one per entry and eleven each. A shorter
        // list silently drops trailing fields, and a longer one throws
        // ArrayIndexOutOfBoundsException.
        String[] names = "a;b;c;d;e;f;g;h;i;j;k".length() == 0
            ? new String[0]
            : "a;b;c;d;e;f;g;h;i;j;k".split(";");
        StringBuilder builder = new StringBuilder();
        builder.append(UpdateInfo.class.getSimpleName());
        builder.append("[");
        // Output reads UpdateInfo[a=..., b=..., ...] with no separator after the last pair.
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
