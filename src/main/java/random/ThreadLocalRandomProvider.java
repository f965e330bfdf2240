/*
 * Kotlin Random backed by ThreadLocalRandom. getImpl looks up the current thread's generator on
 * every call, so each thread draws from its own generator.
 */
package random;

import kotlin.jvm.internal.Intrinsics;
import kotlin.random.AbstractPlatformRandom;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public final class ThreadLocalRandomProvider extends AbstractPlatformRandom {

    @Override
    public final Random getImpl() {
        Random r = ThreadLocalRandom.current();
        Intrinsics.checkNotNullExpressionValue(r, "current()");
        return r;
    }

}
