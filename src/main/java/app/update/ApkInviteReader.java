/*
 * Finds the ZIP end of central directory record at the end of an APK, uses its central directory
 * offset to locate the APK Signing Block just before it, and walks the block's ID-value pairs for
 * the one with a fixed id. That pair's value yields an invite code, either as a bare 13-character
 * id or from a JSON-style "invite" field. Each read is bounds-checked against the file size and
 * the structures already found. Any structural check that fails returns "" rather than throwing.
 */
package app.update;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Reads an invite code stored as a key-value pair in the APK Signing Block of an APK file.
public abstract class ApkInviteReader {

    public static final byte[] sigBlockMagic = "APK Sig Block 42".getBytes(StandardCharsets.US_ASCII);
    /**
     * A bare invite id is "U" followed by exactly 12 uppercase hex digits, for example
     * U0123456789AB. Lowercase digits do not match.
     */
    public static final Pattern inviteIdPattern = Pattern.compile("^U[A-F0-9]{12}$");

    /**
     * Finds the same id as the string value of an "invite" key anywhere in the text, with
     * whitespace allowed around the colon. Group 1 is the id.
     */
    public static final Pattern inviteJsonPattern =
            Pattern.compile("\"invite\"\\s*:\\s*\"(U[A-F0-9]{12})\"");

    // Returns the invite code, or "" when the file has none or is not a well-formed signed APK.
    public static String readInvite(File file) throws IOException {
        // A missing path or a directory returns "" before the file is opened.
        boolean isFile = file.isFile();
        String invite = "";
        if (!isFile) {
            return "";
        }
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            long length = raf.length();
            // 22 bytes is the size of an end of central directory record with an empty comment, so
            // a shorter file cannot hold one.
            if (length < 22L) {
                return "";
            }
            // The end of central directory record lies within the last 22 + 65535 bytes.
            int tailSize = (int) Math.min(length, 65557L);
            long tailStart = length - tailSize;
            byte[] tail = new byte[tailSize];
            raf.seek(tailStart);
            raf.readFully(tail);
            // The scan runs backwards from the last index where a 22-byte record fits. A candidate
            // is accepted only if it starts with the record signature and its little-endian
            // comment length at offsets 20–21 makes the record end exactly at end of file. For
            // example, with tailSize 1000 and a 5-byte comment, the record must start at index
            // 973. Stepping backwards means the candidate nearest the end wins.
            int eocd = tailSize - 22;
            while (true) {
                if (eocd < 0) {
                    eocd = -1;
                    break;
                }
                if (tail[eocd] == 80 && tail[eocd + 1] == 75 && tail[eocd + 2] == 5 && tail[eocd + 3] == 6
                        && eocd + 22 + (tail[eocd + 20] & 0xff | (tail[eocd + 21] & 0xff) << 8) == tailSize) {
                    break;
                }
                eocd--;
            }
            if (eocd < 0) {
                return "";
            }
            // This absolute offset is the upper bound for where the central directory may end.
            long eocdOffset = tailStart + eocd;
            ByteBuffer eocdBuffer = ByteBuffer.wrap(tail, eocd, 22).slice().order(ByteOrder.LITTLE_ENDIAN);
            // The central directory size is at offset 12 and its start offset at 16; both are read
            // as unsigned 32-bit values.
            long centralDirSize = eocdBuffer.getInt(12) & 0xffffffffL;
            long centralDirOffset = eocdBuffer.getInt(16) & 0xffffffffL;
            // 0xFFFFFFFF in either field is the ZIP64 marker, and that case returns "".
            if (centralDirSize != 4294967295L && centralDirOffset != 4294967295L) {
                // The central directory must lie wholly before the record. Its offset must leave
                // room for a minimal signing block of 32 bytes: the 8-byte leading size plus the
                // 24-byte footer.
                if (centralDirOffset >= 32L && centralDirOffset <= eocdOffset
                        && centralDirSize + centralDirOffset <= eocdOffset) {
                    // Signing block footer: 8-byte size followed by the 16-byte magic.
                    byte[] footer = new byte[24];
                    raf.seek(centralDirOffset - 24L);
                    raf.readFully(footer);
                    // If any of the 16 magic bytes differs, there is no signing block.
                    for (int i = 0; i < 16; i++) {
                        if (footer[i + 8] != sigBlockMagic[i]) {
                            return "";
                        }
                    }
                    ByteBuffer footerBuffer = ByteBuffer.wrap(footer, 0, 8);
                    ByteOrder order = ByteOrder.LITTLE_ENDIAN;
                    // This size counts everything after the leading size field, meaning the pairs
                    // plus the 24-byte footer.
                    long blockSize = footerBuffer.order(order).getLong();
                    // The size must cover at least the footer, be at most 16 MiB, and be small
                    // enough that the leading 8-byte size field still starts at or after offset 0.
                    if (blockSize >= 24L && blockSize <= 16777216L && blockSize <= centralDirOffset - 8L) {
                        // blockStart is where the pairs begin. For example, a central directory
                        // offset of 10000 and blockSize 1024 put 1000 pair bytes at 8976–9975 and
                        // the leading size field at 8968.
                        long blockStart = centralDirOffset - blockSize;
                        byte[] header = new byte[8];
                        raf.seek(blockStart - 8L);
                        raf.readFully(header);
                        // The leading and trailing copies of the size must agree.
                        if (ByteBuffer.wrap(header).order(order).getLong() != blockSize) {
                            return "";
                        }
                        byte[] pairs = new byte[(int) (blockSize - 24L)];
                        raf.seek(blockStart);
                        raf.readFully(pairs);
                        ByteBuffer pairBuffer = ByteBuffer.wrap(pairs).order(order);
                        // Each entry is an 8-byte length, a 4-byte id, and then length−4 value
                        // bytes. When fewer than 12 bytes remain, the walk ends with "".
                        while (pairBuffer.remaining() >= 12) {
                            long pairLength = pairBuffer.getLong();
                            // The length covers the id plus the value, so it must be at least 4
                            // and fit within what follows the length field. This also keeps the
                            // int cast below in range. One bad entry ends the whole search.
                            if (pairLength < 4L || pairLength > pairBuffer.remaining()) {
                                return "";
                            }
                            int pairId = pairBuffer.getInt();
                            // For pairs with any other id, the value is skipped by advancing the
                            // position valueLength bytes.
                            int valueLength = (int) (pairLength - 4L);
                            // Only the first pair with this id is examined. An empty value, or one
                            // over 4096 bytes, returns "".
                            if (pairId == 1146309705) {
                                if (valueLength > 0 && valueLength <= 4096) {
                                    byte[] value = new byte[valueLength];
                                    pairBuffer.get(value);
                                    // The value is decoded as UTF-8 and trimmed. A bare id is
                                    // returned as is; otherwise the first JSON-style match is
                                    // returned; if neither is found, the result is "".
                                    String text = new String(value, StandardCharsets.UTF_8).trim();
                                    if (inviteIdPattern.matcher(text).matches()) {
                                        return text;
                                    }
                                    Matcher matcher = inviteJsonPattern.matcher(text);
                                    if (matcher.find()) {
                                        invite = matcher.group(1);
                                    }
                                    return invite;
                                }
                                return "";
                            }
                            ((Buffer) pairBuffer).position(pairBuffer.position() + valueLength);
                        }
                        return "";
                    }
                    return "";
                }
                return "";
            }
            return "";
        }
    }

}
