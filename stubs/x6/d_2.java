package x6;

import kotlin.text.StringsKt;

/** Stand-in for kotlin-stdlib's string helpers (isBlank, take, trim); hands on to kotlin-stdlib. */
public final class d_2 {
    public static boolean l(CharSequence text) {
        return StringsKt.isBlank(text);
    }

    public static String s(int count, String text) {
        return StringsKt.take(text, count);
    }

    public static CharSequence t(CharSequence text) {
        return StringsKt.trim(text);
    }
}
