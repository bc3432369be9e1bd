package b6;

import java.util.HashMap;

/** Stand-in for kotlin-stdlib's hashMapOf(vararg pairs). */
public final class v_2 {
    public static HashMap a(a6.h_2... pairs) {
        HashMap<Object, Object> map = new HashMap<>();
        for (a6.h_2 pair : pairs) map.put(pair.a, pair.b);
        return map;
    }
}
