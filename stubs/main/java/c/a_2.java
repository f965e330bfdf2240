// Stand-in for androidx.activity.result.contract.ActivityResultContract.SynchronousResult (shrunk
// name c.a_2): a result known at launch time, delivered without starting anything.
package c;

public final class a_2 {
    public final Object a;

    public a_2(Object value) {
        this.a = value;
    }
}
