package N5;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Flutter engine's binary messenger. There is no Dart VM here: whoever plays the
 * Dart side sends calls with {@link #send} and sees the app's own calls through {@link #setDart};
 * calls sent before the Dart side listens wait in a buffer, as the engine's channel buffers do.
 */
public final class Messenger {
    /** The Dart side: receives every call the app sends to a channel. */
    public interface DartSide {
        void onCall(String channel, String method, Object arguments, q_2 reply);
    }

    private final Map<String, MethodCallHandler> handlers = new HashMap<>();
    private final List<Runnable> buffered = new ArrayList<>();
    private DartSide dart;

    public void setDart(DartSide side) {
        dart = side;
        buffered.forEach(Runnable::run);
        buffered.clear();
    }

    void setHandler(String channel, MethodCallHandler handler) {
        if (handler == null) handlers.remove(channel); else handlers.put(channel, handler);
    }

    /** Whether a handler is registered on the channel. */
    public boolean hasHandler(String channel) {
        return handlers.containsKey(channel);
    }

    /** A call from Dart, on the main thread as the engine delivers it; an unknown channel is not implemented. */
    public void send(String channel, String method, Object arguments, q_2 reply) {
        MethodCallHandler handler = handlers.get(channel);
        if (handler == null) reply.notImplemented();
        else handler.onMethodCall(new MethodCall(method, arguments), reply);
    }

    void toDart(String channel, String method, Object arguments, q_2 reply) {
        if (dart != null) dart.onCall(channel, method, arguments, reply);
        else buffered.add(() -> dart.onCall(channel, method, arguments, reply));
    }
}
