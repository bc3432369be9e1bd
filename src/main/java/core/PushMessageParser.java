package core;

import java.util.Map;

// SKELETON: to be written (issue 5)
public final class PushMessageParser {
    public static PushMessage parse(Map<String, String> data) {
        return null;
    }
}
