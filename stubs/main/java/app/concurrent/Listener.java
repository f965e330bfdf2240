// Stand-in for androidx.concurrent.futures.AbstractResolvableFuture.Listener, named only in the
// parameter types of the atomic helper's methods (package-private in the library, so it stays a stand-in).
package app.concurrent;

public final class Listener {
}
