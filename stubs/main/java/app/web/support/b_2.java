// Stand-in for a part of kotlin's kotlin.text.StringsKt facade (shrunk name b_2), the superclass of
// strings.BaseTemplate; the app uses none of its members.
package app.web.support;

public abstract class b_2 {
}
