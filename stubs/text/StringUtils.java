package text;

import kotlin.text.StringsKt;

/** Stand-in for kotlin-stdlib's isBlank; hands on to kotlin-stdlib. */
public final class StringUtils {
    public static boolean isBlank(CharSequence text) {
        return StringsKt.isBlank(text);
    }
}
