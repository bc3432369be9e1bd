package U0;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for androidx FragmentManager: fragments found by tag. */
public final class N_2 {
    private final Map<String, Object> byTag = new HashMap<>();

    public Object D(String tag) {
        return byTag.get(tag);
    }

    public void add(String tag, Object fragment) {
        byTag.put(tag, fragment);
    }

    public void remove(String tag) {
        byTag.remove(tag);
    }
}
