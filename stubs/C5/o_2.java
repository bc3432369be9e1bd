package C5;

/** Stand-in for FlutterFragment: j0.g tells whether the host already registered plugins. */
public final class o_2 {
    public final Delegate j0 = new Delegate();

    public static final class Delegate {
        public boolean g;
    }
}
