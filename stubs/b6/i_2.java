package b6;

import java.util.Set;
import kotlin.collections.ArraysKt;

/** Stand-in for kotlin-stdlib's setOf(vararg); hands on to kotlin-stdlib. */
public final class i_2 {
    public static Set p(Object[] elements) {
        return ArraysKt.toSet(elements);
    }
}
