/*
 * A Function that maps a File to its name when kind is 0 and returns a new plain Object for any
 * other kind.
 */
package app.update;

import java.io.File;
import java.util.function.Function;

public final class FileNameMapper implements Function {
    public final int kind;

    public FileNameMapper(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object apply(Object input) {
        switch(kind) {
            case 0:
                return ((File) input).getName();
            default:
                return new Object();
        }
    }
}
