// Stand-in for androidx.concurrent.futures.AbstractResolvableFuture, named only in the parameter
// types of the atomic helper's methods.
package app.concurrent;

public abstract class Session {
}
