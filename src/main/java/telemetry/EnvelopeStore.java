package telemetry;

import app.update.FileExtensionFilter;
import app.update.FileNameMapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Telemetry kept on disk until the site accepts it: event lines in one append-only file, and one
 * ".env" file per error envelope. Both survive a restart, so a crash is delivered on the next start.
 */
public final class EnvelopeStore {
    /** Envelopes kept at most; the oldest are dropped first. */
    public static final int MAX_ENVELOPES = 20;
    /** Once the event file grows past this many bytes, its older half is dropped. */
    public static final long MAX_EVENT_BYTES = 256 * 1024;

    public final Object lock = new Object();
    public final File directory;
    public final AtomicInteger sequence = new AtomicInteger();
    public final File eventFile;

    public EnvelopeStore(File directory) {
        this.directory = directory;
        this.eventFile = new File(directory, "events.jsonl");
    }

    /** Appends one event line. */
    public void add(String eventLine) {
        append(eventLine, false);
    }

    /** Appends one event line and syncs it to disk before returning: the caller may be dying. */
    public void record(String eventLine) {
        append(eventLine, true);
    }

    private void append(String eventLine, boolean sync) {
        if (eventLine == null || eventLine.isEmpty()) {
            return;
        }
        byte[] bytes = (eventLine.replace('\n', ' ') + "\n").getBytes(StandardCharsets.UTF_8);
        synchronized (lock) {
            if (!directory.isDirectory() && !directory.mkdirs()) {
                return;
            }
            try {
                if (eventFile.length() > MAX_EVENT_BYTES) {
                    List<String> lines = readEventLines();
                    writeEventLines(lines.subList(lines.size() / 2, lines.size()));
                }
                try (FileOutputStream out = new FileOutputStream(eventFile, true)) {
                    out.write(bytes);
                    if (sync) {
                        out.getFD().sync();
                    }
                }
            } catch (IOException ignored) {
            }
        }
    }

    /** Returns up to max of the oldest stored event lines. */
    public List<String> peekEvents(int max) {
        synchronized (lock) {
            List<String> lines = readEventLines();
            return new ArrayList<>(lines.subList(0, Math.min(max, lines.size())));
        }
    }

    /** Removes the count oldest event lines (lines are only ever appended after them). */
    public void removeEvents(int count) {
        synchronized (lock) {
            List<String> lines = readEventLines();
            writeEventLines(lines.subList(Math.min(count, lines.size()), lines.size()));
        }
    }

    private List<String> readEventLines() {
        List<String> lines = new ArrayList<>();
        try {
            if (eventFile.isFile()) {
                for (String line : Files.readAllLines(eventFile.toPath(), StandardCharsets.UTF_8)) {
                    if (!line.isEmpty()) {
                        lines.add(line);
                    }
                }
            }
        } catch (IOException ignored) {
        }
        return lines;
    }

    private void writeEventLines(List<String> lines) {
        try {
            if (lines.isEmpty()) {
                eventFile.delete();
                return;
            }
            File temp = new File(directory, eventFile.getName() + ".tmp");
            Files.write(temp.toPath(), lines, StandardCharsets.UTF_8);
            Files.move(temp.toPath(), eventFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ignored) {
        }
    }

    /** The stored envelopes, oldest first (their names start with the zero-padded write time). */
    public List<File> listEnvelopes() {
        synchronized (lock) {
            File[] files = directory.listFiles(new FileExtensionFilter(0));
            if (files == null) {
                return new ArrayList<>();
            }
            Arrays.sort(files, Comparator.comparing(new FileNameMapper(0)));
            return new ArrayList<>(Arrays.asList(files));
        }
    }

    /** Called after an envelope was written: keeps the newest MAX_ENVELOPES. */
    public void onEnvelopeWritten() {
        List<File> files = listEnvelopes();
        for (int i = 0; i < files.size() - MAX_ENVELOPES; i++) {
            files.get(i).delete();
        }
    }

    /**
     * Writes one envelope synchronously, named and moved into place like EnvelopeWriteTask does. Used
     * for the crash envelope, which is written on the dying thread.
     */
    public void writeEnvelope(String envelope) {
        byte[] bytes = envelope.getBytes(StandardCharsets.UTF_8);
        synchronized (lock) {
            if (!directory.isDirectory() && !directory.mkdirs()) {
                return;
            }
            String fileName = String.format(Locale.ROOT, "%016d-%04d.env",
                System.currentTimeMillis(), sequence.incrementAndGet() & 0xffff);
            File temp = new File(directory, fileName + ".tmp");
            try {
                try (FileOutputStream out = new FileOutputStream(temp)) {
                    out.write(bytes);
                    out.getFD().sync();
                }
                Files.move(temp.toPath(), new File(directory, fileName).toPath(), StandardCopyOption.REPLACE_EXISTING);
                onEnvelopeWritten();
            } catch (IOException e) {
                temp.delete();
            }
        }
    }
}
