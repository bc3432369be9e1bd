/*
 * Does the same dispatch as the Firebase service, for HMS push. Both onNewToken overloads store
 * the token through persistRotatedToken under push.hms.token.v1. Data messages are parsed and
 * routed to SyncScheduler or CallController. Unlike the Firebase path, the parser gets the data
 * map as HMS returns it, without filtering or copying.
 */
package app.mirilio.privatechat;

import errors.UnknownPushTypeException;

import calls.CallController;

import core.PushMessage;
import core.PushMessageParser;
import I2.PushTokenStore;

import android.content.Context;
import android.os.Bundle;

import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;

import java.util.Map;

import runtime.SyncScheduler;

import kotlin.text.StringsKt;

public final class MirilioHmsPushService extends HmsMessageService {
    @Override public void onNewToken(final String token) {
        persistRotatedToken(token);
    }

    @Override public void onNewToken(final String token, final Bundle bundle) {
        // The bundle is ignored, so both overloads behave the same.
        persistRotatedToken(token);
    }

    private void persistRotatedToken(final String token) {
        // Null or blank tokens return early, so an empty token is neither set nor persisted.
        if (token == null || StringsKt.isBlank(token)) return;
        try {
            final Context applicationContext = getApplicationContext();
            PushTokenStore.setToken(token);
            final Context appContext = applicationContext.getApplicationContext();
            PushTokenStore.putString(appContext, "push.hms.token.v1", token);
        } catch (final Exception ignored) {
        }
    }

    @Override public void onMessageReceived(final RemoteMessage message) {
        // A null message or a null data map is dropped before parsing, and a null parse result is
        // dropped after it.
        if (message == null) return;
        final Map<String, String> data = message.getDataOfMap();
        if (data == null) return;
        final PushMessage pushMessage = PushMessageParser.parse(data);
        if (pushMessage == null) return;
        try {
            final Context context = getApplicationContext();
            switch (pushMessage.type) {
                case SYNC -> SyncScheduler.schedule(context, pushMessage.payload);
                case CALL -> new CallController(context).handleCallPush();
                // Unknown types throw into the catch and are ignored.
                default -> throw new UnknownPushTypeException();
            }
        } catch (final Exception ignored) {
        }
    }
}
