// Stand-in for kotlin.random.AbstractPlatformRandom (shrunk name g0.a_2): a kotlin Random backed by
// the java.util.Random that a() returns.
package g0;

import java.util.Random;

public abstract class a_2 {
    public abstract Random a();
}
