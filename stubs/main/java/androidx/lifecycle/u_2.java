// Stand-in for androidx.lifecycle.ViewModel (shrunk name u_2): its bag of tags and its closeables,
// which are closed when the view model is cleared.
package androidx.lifecycle;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashSet;

public abstract class u_2 {
    public HashMap<String, Object> a;
    public LinkedHashSet<Closeable> b;

    /** Closes a tag or closeable that is Closeable, turning an IOException into a RuntimeException. */
    public static void a(Object obj) {
        if (obj instanceof Closeable) {
            try {
                ((Closeable) obj).close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
