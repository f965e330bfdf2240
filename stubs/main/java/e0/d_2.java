// Stand-in for kotlin.jvm.internal.Lambda (shrunk name e0.d_2), the base class of compiled lambdas.
package e0;

public abstract class d_2 {
}
