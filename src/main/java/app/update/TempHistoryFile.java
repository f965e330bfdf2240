/*
 * Scratch file that exists only through its open RandomAccessFile. Its directory entry is deleted
 * right after creation, so the data disappears once the handle closes. openWriter truncates the
 * file and returns a buffered UTF-8 writer over a LimitedOutputStream bound to this object.
 */
package app.update;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class TempHistoryFile implements AutoCloseable {
    public final RandomAccessFile file;
    public final int limit;

    public TempHistoryFile(final File directory, final int limit) throws IOException {
        final File tempFile = File.createTempFile("land-history-", ".tmp", directory);
        this.file = new RandomAccessFile(tempFile, "rw");
        // The file stays usable through the open handle after its name is deleted
        try {
            Files.delete(tempFile.toPath());
        } catch (final IOException e) {
            this.file.close();
            // If deletion fails, the handle is closed before rethrowing, so a failed constructor
            // leaves no open descriptor behind.
            throw e;
        }
        this.limit = limit;
    }

    public final BufferedWriter openWriter() throws IOException {
        // Each call empties the file, so anything written through an earlier writer is discarded.
        this.file.setLength(0L);
        return new BufferedWriter(new OutputStreamWriter(new LimitedOutputStream(this), StandardCharsets.UTF_8), 8192);
    }

    @Override
    public void close() throws IOException {
        this.file.close();
    }
}
