// Stand-in for androidx.core.view.ViewCompat (shrunk name n.i_2): the static int the caller reads
// to make sure the class is initialised. The real ViewCompat cannot load here: its class init reads
// androidx.core.R$id, which no build step makes.
package n;

public final class i_2 {
    public static int a;
}
