package core;

import java.util.HashMap;
import java.util.Map;

public final class PushMessageParser {
    /** Reads "type" ("sync", "call", anything else is UNKNOWN); the other keys are the payload. Null without a type. */
    public static PushMessage parse(Map<String, String> data) {
        final Map<String, String> payload = new HashMap<>(data);
        final String type = payload.remove("type");
        if (type == null) return null;
        return new PushMessage(
                type.equals("sync") ? PushMessage.Type.SYNC
                        : type.equals("call") ? PushMessage.Type.CALL : PushMessage.Type.UNKNOWN,
                payload);
    }
}
