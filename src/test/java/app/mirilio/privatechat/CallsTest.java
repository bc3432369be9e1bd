/*
 * Drives the call_runtime channel from the Dart side through Host. It covers starting and stopping
 * the call foreground service, including its permission, visibility, busy, cancel and 4-second
 * timeout paths. It also covers the push-driven incoming-call notification and ringtone, the
 * readiness and prepare methods, and the settings pages. call waits for a reply, while send leaves
 * it pending so a test can act in between. state rebuilds the expected map text in the key order
 * Host.format prints. JUnit makes a fresh instance per test, so each test gets its own Host.
 */
package app.mirilio.privatechat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.provider.Settings;
import calls.CallController;
import com.google.firebase.messaging.FirebaseMessagingService;
import java.util.Map;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import v3.U0_2;

@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    static final String MIC = "android.permission.RECORD_AUDIO", CAM = "android.permission.CAMERA",
            POST = "android.permission.POST_NOTIFICATIONS", INCOMING = "mirilio_incoming_calls_v2";
    /**
     * A field initializer, so every test method starts a new activity and resets the service's
     * static state.
     */
    final Host host = Host.start();

    Host.Reply call(String method, Object args) {
        return host.call("call_runtime", method, args);
    }

    Host.Reply call(String method) {
        return call(method, null);
    }

    /** Sends without waiting or running the services. */
    Host.Reply send(String method, Object args) {
        Host.Reply reply = new Host.Reply();
        // The reply stays not done until something later settles the host, for example call,
        // answerPermissions, settle or advance.
        host.messenger().send(Host.PREFIX + "call_runtime", method, args, reply);
        return reply;
    }

    static Map<String, Object> video(boolean video) {
        return Map.of("video", video);
    }

    /**
     * Matches Host.format's sorted keys, so state(null, false) is "{runId=null, state=stopped,
     * video=false}". It takes a running state to be a video call, which fits each running
     * comparison here.
     */
    static String state(Object runId, boolean running) {
        return "{runId=" + runId + ", state=" + (running ? "running" : "stopped") + ", video=" + running + "}";
    }

    /**
     * A null runId prints as "null", which is what a never-started state reports.
     */
    static Object runId(Host.Reply reply) {
        return ((Map<?, ?>) reply.value).get("runId");
    }

    /**
     * The newest call the app sent to Dart.
     */
    String last() {
        return host.sent.get(host.sent.size() - 1).toString();
    }

    @Test public void startRunsTheServiceThatGetStateReads() {
        assertEquals(state(null, false), Host.format(call("getState").value));
        host.permit(true, MIC, CAM);
        Host.Reply start = call("start", video(true));
        String running = state(runId(start), true);
        assertEquals(running, Host.format(start.value));
        // A successful start is also pushed to Dart as stateChanged with the same map.
        assertEquals("call_runtime stateChanged " + running, last());
        assertEquals(running, Host.format(call("getState").value));
        // A second start while running returns the existing run, even with video false.
        assertEquals(runId(start), runId(call("start", video(false))));
    }

    @Test public void startAsksForPermissionsAndRunsOnceResumed() {
        Host.Reply start = send("start", video(true));
        // Without grants, start asks for permissions rather than answering.
        assertEquals(7403, shadowOf(host.activity).getLastRequestedPermission().requestCode);
        // A start that arrives while one is waiting on permissions is refused.
        assertEquals("foreground_start_busy", call("start", video(false)).code);
        host.answerPermissions();
        // With nothing granted, the microphone is checked first.
        assertEquals("microphone_permission_denied", start.code);
        host.permit(true, MIC);
        start = send("start", video(true));
        host.answerPermissions();
        // With only the microphone granted, a video start fails on the camera.
        assertEquals("camera_permission_denied", start.code);
        start = send("start", video(true));
        host.permit(true, CAM);
        host.controller.pause();
        host.answerPermissions();
        // Permissions are granted, but the activity is paused, so the start stays pending.
        assertFalse(start.done);
        assertEquals("app_not_visible", call("start", video(false)).code);
        host.controller.resume();
        host.settle();
        // Once the activity resumes and the host settles, the pending start completes with a
        // running state.
        assertEquals(state(runId(start), true), Host.format(start.value));
        assertEquals("invalid_arguments", call("start", Map.of()).code);
    }

    @Test public void startFailsAfterFourSecondsWithoutTheService() {
        host.permit(true, MIC);
        Host.Reply start = send("start", video(false));
        // send does not settle, so the service the app asks for is not started before the clock
        // jumps 4000 ms. The timeout therefore answers first.
        host.advance(4000);
        assertEquals("foreground_start_timeout", start.code);
        // After the timeout, no service is left running.
        assertTrue(host.services.isEmpty());
    }

    @Test public void stopAnswersWhenTheServiceEnds() {
        host.permit(true, MIC);
        String stopped = state(runId(call("start", video(false))), false);
        // stop answers with the stopped state of the run it ended.
        assertEquals(stopped, Host.format(call("stop").value));
        assertEquals("call_runtime stateChanged " + stopped, last());
        // A stop with nothing running answers the idle state, with no runId.
        assertEquals(state(null, false), Host.format(call("stop").value));

        stopped = state(runId(call("start", video(false))), false);
        Host.Reply stop = send("stop", null);
        // A second stop while one is pending is refused.
        assertEquals("foreground_stop_busy", send("stop", null).code);
        int sent = host.sent.size();
        host.advance(4000);
        assertEquals(stopped, Host.format(stop.value));
        // The pending stop is answered after the clock moves, and exactly one more stateChanged
        // reaches Dart.
        assertEquals(sent + 1, host.sent.size());

        Host.Reply start = send("start", video(false));
        call("stop");
        // A stop that arrives while a start is pending cancels that start.
        assertEquals("foreground_start_cancelled", start.code);
        host.permit(false, MIC);
        start = send("start", video(false));
        call("stop");
        // With the microphone denied, the start is still waiting on the permission request, so
        // stop cancels it with a different code.
        assertEquals("media_permission_cancelled", start.code);
    }

    @Test public void serviceRunsInTheForegroundAndReportsFailures() {
        host.permit(true, MIC, CAM);
        Object runId = runId(call("start", video(true)));
        // Host keeps one controller per service class.
        CallForegroundService service = (CallForegroundService) host.services.get(CallForegroundService.class).get();
        var shown = shadowOf(service).getLastForegroundNotification();
        // The foreground notification id and icon resource are pinned to exact values.
        assertEquals(49101, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("mirilio_active_call", shown.getChannelId());
        assertEquals(2131230838, shown.getSmallIcon().getResId());
        // Removing the task ends the call, and Dart receives the stopped state for that run.
        service.onTaskRemoved(null);
        host.settle();
        assertEquals("call_runtime stateChanged " + state(runId, false), last());

        runId = runId(call("start", video(false)));
        host.permit(false, CAM);
        // Starting the service directly for the current run, with the camera denied, reports the
        // failure to Dart instead of answering a reply.
        host.startService(CallForegroundService.class, U0_2.b(host.app, true, (String) runId));
        assertTrue(last().startsWith("call_runtime failure {code=camera_permission_missing"));

        Host.Reply start = send("start", video(false));
        host.permit(false, MIC);
        // The microphone is revoked between send and settle, so the pending start fails when the
        // service checks it.
        host.settle();
        assertEquals("microphone_permission_missing", start.code);
        int sent = host.sent.size();
        host.startService(CallForegroundService.class, U0_2.b(host.app, false, "other"));
        // A service start for a run id other than this one sends nothing to Dart.
        assertEquals(sent, host.sent.size());
    }

    @Test public void callPushShowsAndRingsTheIncomingCall() {
        NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
        host.permit(true, POST);
        // Until media info is registered for the default ringtone URI, ShadowMediaPlayer cannot
        // play it.
        assertEquals("ringtone_unavailable", call("startIncomingRingtone").code);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.app, RingtoneManager.getDefaultUri(
                RingtoneManager.TYPE_RINGTONE)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The ring stream volume is set above zero before the push.
        host.app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // Delivers a data message of type call to the push service as the platform would.
        host.startService(MirilioFirebasePushService.class,
                new Intent(FirebaseMessagingService.ACTION_RECEIVE).putExtra("type", "call"));
        var incoming = shadowOf(notifications).getNotification(49102);
        assertEquals(INCOMING, incoming.getChannelId());
        assertEquals("call", incoming.category);
        assertEquals(MainActivity.class.getName(),
                shadowOf(incoming.fullScreenIntent).getSavedIntent().getComponent().getClassName());
        // The controller keeps the ringtone in a static field, and stopping it clears the field to
        // null.
        assertTrue(CallController.ringtone.isPlaying());
        call("stopIncomingRingtone");
        assertNull(CallController.ringtone);
        call("startIncomingRingtone");
        assertTrue(CallController.ringtone.isPlaying());
        // A missed call stops the ringtone, cancels the incoming notification and posts another
        // one on the same channel.
        call("reportMissedCall");
        assertNull(CallController.ringtone);
        assertNull(shadowOf(notifications).getNotification(49102));
        assertEquals(INCOMING, shadowOf(notifications).getNotification(49103).getChannelId());
        host.permit(false, POST);
        // Without the notification permission, a missed call cannot be reported.
        assertEquals("notifications_unavailable", call("reportMissedCall").code);
    }

    @Test public void readinessAddsTheBackgroundKeysToTheController() {
        host.permit(true, POST);
        Map<?, ?> readiness = (Map<?, ?>) call("getIncomingCallReadiness").value;
        assertTrue(readiness.keySet().containsAll(
                Set.of("backgroundPushConfigured", "backgroundPushTokenReady", "batteryOptimizationExempt")));
        assertEquals(true, readiness.get("notificationPermissionGranted"));
        assertEquals(true, readiness.get("incomingChannelEnabled"));
    }

    @Test public void prepareAsksForNotificationsUntilPrepared() {
        Host.Reply prepare = send("prepareIncomingCalls", null);
        // prepare requests the notification permission with its own request code.
        assertEquals(7404, shadowOf(host.activity).getLastRequestedPermission().requestCode);
        assertEquals("permission_request_busy", call("prepareIncomingCalls").code);
        host.answerPermissions();
        assertEquals("notification_permission_denied", prepare.code);
        prepare = send("prepareIncomingCalls", null);
        host.permit(true, POST);
        host.answerPermissions();
        // Once granted, prepare completes successfully, and the next prepare needs no dialog.
        assertTrue(prepare.done && prepare.code == null);
        assertNull(call("prepareIncomingCalls").code);
        // Notifications turned off for the whole app make prepare fail even with the permission
        // granted.
        shadowOf(host.app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertEquals("notifications_unavailable", call("prepareIncomingCalls").code);
        host.controller.pause();
        assertEquals("app_not_visible", call("prepareIncomingCalls").code);
    }

    @Test public void settingsPagesOpenOrAnswerTheirCodes() {
        // The install-permission page belongs to the app_updates channel, not call_runtime.
        assertEquals(true, host.call("app_updates", "openInstallPermissionSettings", null).value);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(host.app).getNextStartedActivity().getAction());
        assertNull(call("openIncomingCallSettings").code);
        Intent page = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, page.getAction());
        // The page opens on the incoming-call channel, not the app's general settings.
        assertEquals(INCOMING, page.getStringExtra(Settings.EXTRA_CHANNEL_ID));
        call("openBackgroundDeliverySettings");
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
                shadowOf(host.app).getNextStartedActivity().getAction());
        // From here on, startActivity fails for intents with no matching activity, so each page
        // answers its unavailable code.
        shadowOf(host.app).checkActivities(true);
        assertEquals("notification_settings_unavailable", call("openIncomingCallSettings").code);
        assertEquals("background_settings_unavailable", call("openBackgroundDeliverySettings").code);
        host.controller.pause();
        assertEquals("app_not_visible", call("openIncomingCallSettings").code);
        // With the activity paused, the two settings methods answer different codes.
        assertEquals("activity_unavailable", call("openBackgroundDeliverySettings").code);
    }
}
