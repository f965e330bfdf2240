/*
 * Filters a directory listing to names ending in ".env"; the int given at construction is kept in
 * mode, but every mode accepts the same suffix.
 */
package app.update;

import java.io.File;
import java.io.FilenameFilter;

public final class FileExtensionFilter implements FilenameFilter {
    public final int mode;

    public FileExtensionFilter(int i) {
        this.mode = i;
    }

    @Override
    public final boolean accept(File file, String name) {
        switch (this.mode) {
            case 0:
                return name.endsWith(".env");
            default:
                return name.endsWith(".env");
        }
    }
}
