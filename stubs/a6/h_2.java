package a6;

/** Stand-in for kotlin.Pair under its shrunk name. */
public final class h_2 {
    public final Object a;
    public final Object b;

    public h_2(Object first, Object second) {
        a = first;
        b = second;
    }
}
