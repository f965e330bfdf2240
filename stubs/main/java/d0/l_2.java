// Stand-in for kotlin.jvm.functions.Function1 (shrunk name d0.l_2); its one implementer in the app
// (iterables.RecordHolder) declares no members, so no method is left to implement.
package d0;

public interface l_2 {
}
