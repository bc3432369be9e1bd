package core;

import java.util.Map;

/** A readable push: its type and the data besides the type. */
public final class PushMessage {
    public enum Type { SYNC, CALL, UNKNOWN }

    public final Type type;
    public final Map<String, String> payload;

    public PushMessage(Type type, Map<String, String> payload) {
        this.type = type;
        this.payload = payload;
    }
}
