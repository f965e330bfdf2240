// Stand-in for a part of kotlin's kotlin.text.StringsKt facade (StringsKt__StringsJVMKt), the
// superclass of strings.ClassNameUtils; the app uses none of its members. The real part is
// package-private in kotlin-stdlib, so it stays a stand-in.
package strings;

public abstract class StringsKt__StringsJVMKt {
}
