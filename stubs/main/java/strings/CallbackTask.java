// Stand-in for a part of kotlin's kotlin.text.StringsKt facade (StringsKt__StringsJVMKt), the
// superclass of strings.ClassNameUtils; the app uses none of its members.
package strings;

public abstract class CallbackTask {
}
