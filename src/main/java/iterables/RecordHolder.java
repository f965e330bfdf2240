/*
 * Declares no members; everything comes from its superclass and interface.
 */
package iterables;

import d0.l_2;
import e0.d_2;

public final class RecordHolder extends d_2 implements l_2 {

}
