package x6;

import kotlin.text.StringsKt;

/** Stand-in for kotlin-stdlib's String?.equals(other, ignoreCase = true); hands on to kotlin-stdlib. */
public final class l_2 {
    public static boolean d(String first, String second) {
        return StringsKt.equals(first, second, true);
    }
}
