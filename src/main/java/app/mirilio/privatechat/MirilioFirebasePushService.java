/*
 * Receives push data messages and registration tokens from Firebase Cloud Messaging. Incoming data
 * becomes a string map that PushMessageParser turns into a PushMessage; SYNC messages go to
 * SyncScheduler with their payload, and CALL messages go to CallController. New tokens go to
 * PushTokenStore, set in memory and persisted under push.fcm.token.v1. Failures in both callbacks
 * are swallowed, so neither throws.
 */
package app.mirilio.privatechat;

import errors.UnknownPushTypeException;

import calls.CallController;

import core.PushMessage;
import core.PushMessageParser;
import I2.PushTokenStore;

import android.content.Context;
import android.os.BaseBundle;

import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.HashMap;

import android.util.ArrayMap;

import runtime.SyncScheduler;

import fcm.FcmRemoteMessage;

public final class MirilioFirebasePushService extends FirebaseMessagingService {
    // Handles an incoming data message.
    @Override public void c(final FcmRemoteMessage message) {
        // The map is built from the raw bundle only once and stored back into message.data, so
        // later reads reuse it.
        if (message.data == null) {
            // Collect the string extras, skipping the transport's own keys.
            final BaseBundle bundle = message.bundle;
            final ArrayMap<String, String> collected = new ArrayMap<>(0);
            for (final String key : bundle.keySet()) {
                final Object value = bundle.get(key);
                if (value instanceof String) {
                    final String text = (String) value;
                    // Only string values are kept, and transport keys are dropped: a bundle of
                    // from=abc, gcm.n.e=1 and kind=sync yields only kind=sync.
                    if (!key.startsWith("google.") && !key.startsWith("gcm.") && !key.equals("from")
                            && !key.equals("message_type") && !key.equals("collapse_key")) {
                        collected.put(key, text);
                    }
                }
            }
            message.data = collected;
        }
        final ArrayMap<String, String> data = message.data;
        // The parser receives a HashMap copy; a null result means no known message, and it is
        // ignored.
        final PushMessage pushMessage = PushMessageParser.parse(new HashMap<>(data));
        if (pushMessage == null) return;
        try {
            final Context context = getApplicationContext();
            switch (pushMessage.type) {
                case SYNC -> SyncScheduler.schedule(context, pushMessage.payload);
                case CALL -> new CallController(context).handleCallPush();
                // An unknown type throws into the catch below and is dropped, the same as a failed
                // sync or call.
                default -> throw new UnknownPushTypeException();
            }
        } catch (final Exception ignored) {
        }
    }

    // Handles a new registration token.
    @Override public void d(final String token) {
        try {
            final Context applicationContext = getApplicationContext();
            PushTokenStore.setToken(token);
            final Context appContext = applicationContext.getApplicationContext();
            PushTokenStore.putString(appContext, "push.fcm.token.v1", token);
        } catch (final Exception ignored) {
        }
    }
}
