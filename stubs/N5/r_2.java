package N5;

/** Stand-in for Flutter's MethodChannel: a named channel on the engine's messenger. */
public final class r_2 {
    private final Messenger messenger;
    private final String name;

    public r_2(Messenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Sets the handler for calls from Dart; null removes it. */
    public void b(MethodCallHandler handler) {
        messenger.setHandler(name, handler);
    }

    /** Sends a call to Dart; result, when given, gets Dart's reply. */
    public void a(String method, Object arguments, q_2 result) {
        messenger.toDart(name, method, arguments, result);
    }
}
