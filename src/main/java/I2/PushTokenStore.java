package I2;

import android.content.Context;

// SKELETON: to be written (issue 5)
public final class PushTokenStore {
    public static void setToken(String token) {
    }

    public static void cacheToken(String token) {
    }

    public static void putString(Context context, String key, String value) {
    }

    public static String readValue(Context context, String key) {
        return null;
    }
}
