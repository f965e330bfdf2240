package strings;

import kotlin.jvm.internal.Intrinsics;

public abstract class ClassNameUtils extends StringsKt__StringsJVMKt {

    // Returns the part after the last '.', or the whole string when there is none.
    public static String substringAfterLastDot(String s) {
        Intrinsics.checkNotNullParameter(s, "<this>");
        Intrinsics.checkNotNullParameter(s, "missingDelimiterValue");

        // Empty input passes fromIndex -1, finds nothing and is returned as is. A trailing dot, as
        // in "a.", yields "".
        int index = s.lastIndexOf('.', s.length() - 1);
        if (index == -1) {
            return s;
        } else {
            // Skip the dot itself: for "a.b.C" index 3 becomes 4, giving "C".
            index = index + 1;
            String result = s.substring(index, s.length());
            Intrinsics.checkNotNullExpressionValue(result, "this as java.lang.String…ing(startIndex, endIndex)");
            return result;
        }
    }

}
