package x6;

import java.util.regex.Pattern;

/** Stand-in for kotlin.text.Regex: a holds the compiled pattern. */
public final class c_2 {
    public final Pattern a;

    public c_2(String pattern) {
        a = Pattern.compile(pattern);
    }
}
