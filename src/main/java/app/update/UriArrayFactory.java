package app.update;

import android.net.Uri;

import java.util.function.IntFunction;

/**
 * Array generator for Stream.toArray of the file-chooser result.
 */
public final class UriArrayFactory implements IntFunction<Uri[]> {
    @Override
    public Uri[] apply(int size) {
        return new Uri[size];
    }
}
