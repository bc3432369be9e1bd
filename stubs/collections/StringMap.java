package collections;

import java.util.HashMap;

/** Stand-in for the string ArrayMap that Firebase's RemoteMessage keeps its data in. */
public final class StringMap extends HashMap<String, String> {
    public StringMap(int capacity) {
        super(capacity);
    }
}
