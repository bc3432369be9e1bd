package I2;

import android.content.Context;

/** Push tokens: the latest one in memory, each service's own under its key in SharedPreferences. */
public final class PushTokenStore {
    public static volatile String token;

    public static void setToken(String value) {
        token = value;
    }

    /** Keeps a token read back from storage in memory. */
    public static void cacheToken(String value) {
        token = value;
    }

    /** A null value removes the key. */
    public static void putString(Context context, String key, String value) {
        context.getSharedPreferences("push_tokens", Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static String readValue(Context context, String key) {
        return context.getSharedPreferences("push_tokens", Context.MODE_PRIVATE).getString(key, null);
    }
}
