package app.update;

import android.net.Uri;

import java.util.function.Predicate;

/**
 * Keeps the file-chooser picks that may reach the page: content URIs from a document provider.
 * Null entries and file: URIs (which could expose the app's own files) are dropped.
 */
public final class UriFilter implements Predicate<Uri> {
    @Override
    public boolean test(Uri uri) {
        return uri != null && "content".equalsIgnoreCase(uri.getScheme());
    }
}
