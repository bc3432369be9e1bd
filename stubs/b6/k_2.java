package b6;

import kotlin.collections.CollectionsKt;

/** Stand-in for kotlin-stdlib's Iterable.first(); hands on to kotlin-stdlib. */
public final class k_2 {
    public static Object q(Iterable iterable) {
        return CollectionsKt.first(iterable);
    }
}
