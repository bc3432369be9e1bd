/*
 * Robolectric tests of the push paths. They cover tokens stored per push service and the readiness
 * flag derived from them, sync pushes from both services scheduling one SyncJobService job that
 * carries only the non-type keys, and the notice that job posts. They also cover the parser's type
 * rules and pushes that schedule nothing. Each test starts a fresh Host, and services are driven
 * by starting them with platform-shaped intents.
 */
package app.mirilio.privatechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import I2.PushTokenStore;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.PersistableBundle;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.huawei.hms.push.HmsMessageService;
import core.PushMessage;
import core.PushMessageParser;
import d3.NotificationHelper;
import java.util.Map;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import runtime.SyncJobService;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * The "from" and "google.message_id" extras shape the intent as an FCM delivery; callers add
     * the data keys as further extras.
     */
    private static Intent fcm(String action) {
        return new Intent(action).putExtra("from", "42").putExtra("google.message_id", "m1");
    }

    /**
     * An HMS intent carries either a "token" extra or a "data" extra holding the message as a JSON
     * string.
     */
    private static Intent hms(String key, String value) {
        return new Intent(HmsMessageService.ACTION_MESSAGING_EVENT).putExtra(key, value);
    }

    /**
     * Reads backgroundPushTokenReady from the map that getIncomingCallReadiness returns.
     */
    private static Object ready(Host host) {
        return ((Map<?, ?>) host.call("call_runtime", "getIncomingCallReadiness", null).value)
                .get("backgroundPushTokenReady");
    }

    @Test
    public void tokensAreStoredPerServiceAndRegistrationIsReadAndCleared() {
        Host host = Host.start();
        assertEquals("success null", host.call("background_push", "getRegistration", null).toString());
        host.startService(MirilioHmsPushService.class, hms("token", "h1"));
        assertEquals("success {service=hms, token=h1}", host.call("background_push", "getRegistration", null).toString());
        // An HMS token alone leaves readiness false; it turns true only after the FCM token below.
        assertEquals(false, ready(host));
        host.startService(MirilioFirebasePushService.class,
                new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "f1"));
        // Registration reports the newest token (fcm) while the HMS token stays stored under its
        // own key.
        assertEquals("success {service=fcm, token=f1}", host.call("background_push", "getRegistration", null).toString());
        assertEquals("h1", PushTokenStore.readValue(host.app, "push.hms.token.v1"));
        assertEquals(true, ready(host));

        // Clearing empties both the in-memory token and the per-service key, so registration is
        // null again and readiness false.
        assertEquals("success true", host.call("background_push", "clearRegistration", null).toString());
        assertNull(PushTokenStore.token);
        assertNull(PushTokenStore.readValue(host.app, "push.hms.token.v1"));
        assertEquals("success null", host.call("background_push", "getRegistration", null).toString());
        assertEquals(false, ready(host));
    }

    @Test
    public void syncPushSchedulesTheJobThatPostsTheContentFreeNotice() {
        Host host = Host.start();
        JobScheduler jobs = host.app.getSystemService(JobScheduler.class);
        host.startService(MirilioFirebasePushService.class,
                fcm(FirebaseMessagingService.ACTION_RECEIVE).putExtra("type", "sync").putExtra("chat", "c1"));
        PersistableBundle extras = jobs.getPendingJob(SyncJobService.JOB_ID).getExtras();
        // Only "chat" reaches the job's extras: "type" is removed before scheduling, as the parser
        // does.
        assertEquals(Set.of("chat"), extras.keySet());
        assertEquals("c1", extras.getString("chat"));
        host.startService(MirilioHmsPushService.class, hms("data", "{\"type\":\"sync\",\"chat\":\"c2\"}"));
        // The second sync reuses JOB_ID, so it replaces the pending job instead of adding one; the
        // extras become c2.
        assertEquals(1, jobs.getAllPendingJobs().size());
        assertEquals(SyncJobService.class.getName(), jobs.getPendingJob(SyncJobService.JOB_ID).getService().getClassName());
        assertEquals("c2", jobs.getPendingJob(SyncJobService.JOB_ID).getExtras().getString("chat"));

        NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
        // Deleting the channel first shows that the job recreates it, with high importance.
        notifications.deleteNotificationChannel(NotificationHelper.CHANNEL_ID);
        // false from onStartJob means the job finished its work inside the call, so the notice can
        // be checked at once.
        assertFalse(Robolectric.buildService(SyncJobService.class).create().get().onStartJob(null));
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
                notifications.getNotificationChannel(NotificationHelper.CHANNEL_ID).getImportance());
        // The notice is posted with JOB_ID as its notification id.
        Notification notice = shadowOf(notifications).getNotification(SyncJobService.JOB_ID);
        assertEquals(NotificationHelper.CHANNEL_ID, notice.getChannelId());
        assertEquals("MIRILIO", notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Новое защищённое сообщение", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void parserReadsTheTypeAndKeepsTheRestAsPayload() {
        PushMessage sync = PushMessageParser.parse(Map.of("type", "sync", "chat", "c1"));
        assertEquals(PushMessage.Type.SYNC, sync.type);
        assertEquals(Map.of("chat", "c1"), sync.payload);
        assertEquals(PushMessage.Type.CALL, PushMessageParser.parse(Map.of("type", "call")).type);
        // The type match is case-sensitive: "Sync" gives UNKNOWN.
        assertEquals(PushMessage.Type.UNKNOWN, PushMessageParser.parse(Map.of("type", "Sync")).type);
        // A map without "type" gives null, not an UNKNOWN message.
        assertNull(PushMessageParser.parse(Map.of("chat", "c1")));
    }

    @Test
    public void messagesWithoutOrWithUnknownTypeEndQuietly() {
        Host host = Host.start();
        // An FCM push without a type and an HMS push typed "poll" both end without scheduling a
        // job.
        host.startService(MirilioFirebasePushService.class,
                fcm(FirebaseMessagingService.ACTION_RECEIVE).putExtra("chat", "c1"));
        host.startService(MirilioHmsPushService.class, hms("data", "{\"type\":\"poll\"}"));
        assertTrue(host.app.getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());
    }
}
