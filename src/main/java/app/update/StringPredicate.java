/*
 * Single-method test on a string whose check may throw IOException.
 */
package app.update;

import java.io.IOException;

public interface StringPredicate {
    boolean accept(String s) throws IOException;
}
