// Stand-in for androidx.concurrent.futures.AbstractResolvableFuture.Waiter, named only in the
// parameter types of the atomic helper's methods.
package app.concurrent;

public final class Record {
}
