// Stand-in for kotlin.jvm.functions.Function0 (shrunk name d0.a_2).
package d0;

public interface a_2 {
    Object a();
}
