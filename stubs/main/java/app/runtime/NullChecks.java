// Stand-in for kotlin.jvm.internal.Intrinsics: the null and equality checks compiled kotlin calls.
package app.runtime;

public final class NullChecks {
    private NullChecks() {}

    /** A parameter declared non-null was passed null. */
    public static void checkParameterNotNull(Object value, String paramName) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: " + paramName);
        }
    }

    /** A platform call declared non-null returned null. */
    public static void checkNotNull(Object value, String expression) {
        if (value == null) {
            throw new NullPointerException(expression + " must not be null");
        }
    }

    public static boolean areEqual(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }
}
