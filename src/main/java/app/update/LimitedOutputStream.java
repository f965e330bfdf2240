/*
 * Forwards writes to target.file while counting them, and throws JsonParseException once the count
 * passes target.limit. The count rises before the check, so a write that crosses the limit is
 * dropped whole: with limit 10 and 8 bytes written, a 3-byte write throws and writes nothing.
 */
package app.update;

import java.io.IOException;
import java.io.OutputStream;

public final class LimitedOutputStream extends OutputStream {
    public final TempHistoryFile target;
    public long count;

    public LimitedOutputStream(TempHistoryFile file) {
        target = file;
    }

    @Override
    public final void write(int b) throws IOException {
        count++;
        if (count > target.limit) throw new JsonParseException("此对话超过单次读取上限，请先导入其他对话。");
        target.file.write(b);
    }

    @Override
    public final void write(byte[] buffer, int offset, int length) throws IOException {
        count += length;
        if (count > target.limit) throw new JsonParseException("此对话超过单次读取上限，请先导入其他对话。");
        target.file.write(buffer, offset, length);
    }
}
