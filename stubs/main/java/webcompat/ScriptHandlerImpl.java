// Stand-in for androidx.webkit.internal.ScriptHandlerImpl: the handle of a document-start script
// (WebViewCompat.addDocumentStartJavaScript); b is its boundary object, whose remove() drops it.
package webcompat;

public final class ScriptHandlerImpl {
    public final Object b;

    public ScriptHandlerImpl(Object boundary) {
        this.b = boundary;
    }
}
