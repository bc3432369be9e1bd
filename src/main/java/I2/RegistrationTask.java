/*
 * Reads or clears the stored push registration on a worker thread and posts the answer to the main
 * thread. Both kinds walk the hms and fcm preference keys. Kind 0 drops the in-memory token,
 * deletes each key and answers true. Any other kind answers a map of service and token taken from
 * a key that holds a value, or null when none does.
 */
package I2;

import N5.q_2;
import android.content.Context;
import app.mirilio.privatechat.MainActivity;
import java.util.Map;

/** background_push: kind 1 answers the stored registration, kind 0 clears it. */
public final class RegistrationTask implements Runnable {
    private final MainActivity activity;
    private final q_2 result;
    private final int kind;

    public RegistrationTask(MainActivity activity, q_2 result, int kind) {
        this.activity = activity;
        this.result = result;
        this.kind = kind;
    }

    @Override
    public void run() {
        final Context context = activity.getApplicationContext();
        Object answer = kind == 0 ? Boolean.TRUE : null;
        if (kind == 0) PushTokenStore.setToken(null);
        // FCM is read last, so its token wins when both services hold one.
        for (final String service : new String[] {"hms", "fcm"}) {
            final String key = "push." + service + ".token.v1";
            final String token = PushTokenStore.readValue(context, key);
            if (kind == 0) PushTokenStore.putString(context, key, null);
            else if (token != null) answer = Map.of("service", service, "token", token);
        }
        final Object value = answer;
        activity.mainHandler.post(() -> result.success(value));
    }
}
