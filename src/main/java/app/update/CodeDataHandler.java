/*
 * Handles the top-level keys of a streamed JSON response. It reads an integer code into codeResult
 * and, when the data value is an object, parses it with a BizCodeHandler. That handler shares this
 * handler's reader, result arrays, writers and sinks. Results reach the caller only through the
 * shared arrays, so they are complete once parseObject returns.
 */
package app.update;

import java.io.BufferedWriter;
import java.io.IOException;

/**
 * Reads the code field and hands the data object to a nested handler.
 */
public final class CodeDataHandler implements StringPredicate {
    public final int[] codeResult;

    public final JsonStreamReader reader;
    public final int[] bizCodeResult;
    public final boolean[] dataFlag;
    public final BufferedWriter dataWriter;
    public final ExportProgressState dataSink;
    public final BufferedWriter bizWriter;
    public final ExportProgressState bizSink;

    public CodeDataHandler(int[] codeResult, JsonStreamReader reader, int[] bizCodeResult,
                           boolean[] dataFlag, BufferedWriter dataWriter, ExportProgressState dataSink,
                           BufferedWriter bizWriter, ExportProgressState bizSink) {
        this.codeResult = codeResult;
        this.reader = reader;
        this.bizCodeResult = bizCodeResult;
        this.dataFlag = dataFlag;
        this.dataWriter = dataWriter;
        this.dataSink = dataSink;
        this.bizWriter = bizWriter;
        this.bizSink = bizSink;
    }

    @Override
    public boolean accept(String key) throws IOException {
        if ("code".equals(key)) {
            // readInt consumes the value, so the reader is positioned after it when true is
            // returned.
            codeResult[0] = reader.readInt();
            return true;
        }
        // The '{' check makes a data value that is null, a string or an array fall through and be
        // reported as not handled.
        if ("data".equals(key) && reader.skipWhitespace() == '{') {
            reader.parseObject(new BizCodeHandler(bizCodeResult, reader, dataFlag,
                    dataWriter, dataSink, bizWriter, bizSink));
            return true;
        }
        // Any other key is reported as not handled, leaving it to the reader's caller.
        return false;
    }


}
