// Stand-in for androidx.activity.result.ActivityResult (shrunk name b.b_2): the result code and
// data intent an activity started for a result answered with.
package b;

import android.content.Intent;

public final class b_2 {
    public final int a;
    public final Intent b;

    public b_2(int resultCode, Intent data) {
        this.a = resultCode;
        this.b = data;
    }
}
