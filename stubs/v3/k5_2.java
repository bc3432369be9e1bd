package v3;

/** Stand-in for Flutter's GeneratedPluginRegistrant: this build has no plugins to register. */
public final class k5_2 {
    public static void a(D5.c_2 engine) {
    }
}
