/*
 * Runs a call as a foreground service with an ongoing, silent notification, after checking the
 * microphone permission and, for video, the camera permission. onStartCommand checks the
 * START_CALL_FOREGROUND intent and its run id, records the run in static volatile fields that
 * other components read, promotes the service, then tells stateListener; failures go through
 * failCall. failCall and onDestroy both settle MainActivity's pending start or stop request for
 * the same run id, and clear the static call flags only while that run id still matches
 * activeRunId. Every return from onStartCommand is START_NOT_STICKY, so a killed service is not
 * restarted.
 */
package app.mirilio.privatechat;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import D5.k_2;

import N5.q_2;

import compat.ForegroundCompat;

import I2.CallState;

import notifications.NotificationBuilder;

import w3.ContextCompat;

import v3.U0_2;

import kotlin.text.StringsKt;

import java.util.Objects;

public final class CallForegroundService extends Service {
    /**
     * Static and volatile so other components can read them without binding; set true only after
     * the foreground start succeeds, and cleared by failCall or onDestroy for the matching run.
     */
    public static volatile boolean callActive;
    public static volatile boolean videoCall;
    /**
     * Run id that currently owns the static flags; a newer start overwrites it, so cleanup for an
     * older run leaves the newer run's flags alone.
     */
    public static volatile String activeRunId;
    public static volatile k_2 stateListener;

    /**
     * Run id this instance last accepted; onDestroy uses it to pick the run to settle, then resets
     * it.
     */
    public String pendingRunId;

    @Override public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override public int onStartCommand(
            final Intent intent,
            final int flags,
            final int startId
    ) {
        // A null intent or any other action stops the service at once, so an unexpected start
        // never leaves it running.
        if (!"app.mirilio.privatechat.action.START_CALL_FOREGROUND".equals(
                intent == null ? null : intent.getAction()
        )) {
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return START_NOT_STICKY;
        }

        final boolean video = intent.getBooleanExtra("video", false);
        final String runId = intent.getStringExtra("run_id");
        // A missing or blank run_id cannot be matched against waiting requests, so the start is
        // dropped before any state is touched.
        if (runId == null || StringsKt.isBlank(runId)) {
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return START_NOT_STICKY;
        }
        final CallState callState = U0_2.a();
        // The camera is needed if the intent asks for video or the current call state is already
        // video; for example, video=false with a video call state still needs the camera
        // permission and type.
        final boolean requiresCamera = video || callState.video;
        // Both ids are recorded before the permission checks, so failCall and onDestroy can match
        // this run even when the start fails.
        pendingRunId = runId;

        activeRunId = runId;

        // The microphone is checked for every call and before the camera; a denial reports through
        // failCall, which also stops the service.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.RECORD_AUDIO
        ) != PackageManager.PERMISSION_GRANTED) {
            failCall(
                    "microphone_permission_missing",
                    "Разрешите MIRILIO доступ к микрофону перед началом звонка.",
                    runId
            );
            return START_NOT_STICKY;
        }

        if (requiresCamera && ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
        ) != PackageManager.PERMISSION_GRANTED) {
            failCall(
                    "camera_permission_missing",
                    "Разрешите MIRILIO доступ к камере перед видеозвонком.",
                    runId
            );
            return START_NOT_STICKY;
        }

        // Recreating the channel on each start is harmless, because an existing channel with this
        // id keeps its importance; the channel has no sound or vibration and keeps content private
        // on the lock screen.
        final NotificationChannel channel = new NotificationChannel(
                "mirilio_active_call",
                "Активный защищённый звонок",
                NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("Системный индикатор активного звонка MIRILIO");
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        channel.setShowBadge(false);
        channel.setSound(null, null);
        channel.enableVibration(false);
        getSystemService(NotificationManager.class).createNotificationChannel(channel);

        // Only the ternary is parenthesised, so on API 30 and up the microphone flag is always
        // ORed in: a video call gets CAMERA | MICROPHONE and an audio call gets MICROPHONE. Below
        // API 30 the type is 0, and that includes the API 29 path.
        final int foregroundType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? (requiresCamera
                        ? ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
                        : 0)
                        | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                : 0;

        try {
            final Notification notification = buildNotification();
            // The API 34 and API 29 paths pass the type through ForegroundCompat; older releases
            // use startForeground without a type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                ForegroundCompat.startForegroundApi34(
                        this,
                        notification,
                        foregroundType
                );
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ForegroundCompat.startForegroundApi29(
                        this,
                        notification,
                        foregroundType
                );
            } else {
                startForeground(49101, notification);
            }
            // Flags are published and the listener told only after promotion returns without
            // throwing.
            callActive = true;
            videoCall = requiresCamera;
            final k_2 listener = stateListener;
            if (listener != null) listener.onForegroundStarted(runId, requiresCamera);
        } catch (final SecurityException error) {
            // The specific catches come before RuntimeException, which both extend, so each keeps
            // its own error code; ForegroundServiceStartNotAllowedException extends
            // IllegalStateException and so lands in foreground_not_allowed.
            failCall(
                    "foreground_security",
                    "Android не разрешил доступ к микрофону или камере для звонка.",
                    runId
            );
        } catch (final IllegalStateException error) {
            failCall(
                    "foreground_not_allowed",
                    "Android запретил запуск звонка из фонового режима.",
                    runId
            );
        } catch (final RuntimeException error) {
            failCall(
                    "foreground_start_failed",
                    "Не удалось запустить системную поддержку активного звонка.",
                    runId
            );
        }

        return START_NOT_STICKY;
    }

    @Override public void onTaskRemoved(final Intent rootIntent) {
        // Removing the app's task ends the call service; onDestroy then does the reporting and
        // cleanup.
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    @Override public void onDestroy() {
        final String runId = pendingRunId;
        // Static flags are cleared only if no newer run has taken activeRunId; after failCall they
        // are already null, so this step is skipped.
        if (
                runId != null
                        && runId.equals(activeRunId)
        ) {
            callActive = false;
            videoCall = false;
            activeRunId = null;
        }
        if (runId != null) {
            final k_2 listener = stateListener;
            if (
                    listener != null
            ) {
                final MainActivity activity = (MainActivity) listener.owner;
                // A stop was requested for this run, so the stop timeout is cancelled, and the
                // waiting stop request succeeds with an inactive call state that is also
                // broadcast.
                if (runId.equals(activity.pendingStopRunId)) {
                    activity.mainHandler.removeCallbacks(activity.stopCallRunnable);
                    final q_2 pending = activity.pendingStopCall;
                    activity.pendingStopCall = null;
                    activity.pendingStopRunId = null;
                    if (runId.equals(activity.activeCallId)) activity.activeCallId = null;
                    final java.util.HashMap<String, Object> event = MainActivity.buildCallState(
                            runId,
                            false,
                            false
                    );
                    activity.sendStateChanged(event);
                    if (pending != null) pending.success(event);
                } else if (runId.equals(activity.pendingCallId)
                        || runId.equals(activity.activeCallId)) {
                    // Otherwise the run was still starting or active: the start timeout is
                    // cancelled, a waiting start request fails, and an inactive state is
                    // broadcast. After failCall both ids are already null, so a failed start is
                    // not reported twice.
                    activity.mainHandler.removeCallbacks(activity.callTimeoutRunnable);
                    if (runId.equals(activity.pendingCallId)) {
                        final q_2 pending = activity.pendingCall;
                        if (pending != null) pending.error(
                                "foreground_stopped_before_start",
                                "Системная поддержка звонка остановилась до запуска.",
                                null
                        );
                        activity.pendingCall = null;
                        activity.pendingCallId = null;
                    }
                    if (runId.equals(activity.activeCallId)) activity.activeCallId = null;
                    activity.sendStateChanged(MainActivity.buildCallState(
                            runId,
                            false,
                            false
                    ));
                }
            }
        }
        pendingRunId = null;
        super.onDestroy();
    }

    public final void failCall(
            final String code,
            final String error,
            final String runId
    ) {
        // Objects.equals allows activeRunId to be null already; flags are cleared only for the run
        // that owns them.
        if (Objects.equals(activeRunId, runId)) {
            callActive = false;
            videoCall = false;
            activeRunId = null;
        }
        final k_2 listener = stateListener;
        if (listener != null) {
            final MainActivity activity = (MainActivity) listener.owner;
            // Only a run that MainActivity is starting or running is reported; any other run is
            // just stopped.
            if (runId.equals(activity.pendingCallId)
                    || runId.equals(activity.activeCallId)) {
                activity.mainHandler.removeCallbacks(activity.callTimeoutRunnable);
                activity.rememberCallId(runId);
                final q_2 pending = activity.pendingCall;
                // Clearing the pending start and the ids before stopSelf means the later onDestroy
                // finds no matching call and does not report again.
                activity.pendingCall = null;
                activity.pendingCallId = null;
                if (runId.equals(activity.activeCallId)) activity.activeCallId = null;
                // Report through the waiting start request, or as a standalone event.
                if (pending != null) {
                    pending.error(code, error, null);
                } else {
                    activity.sendFailure(code, error);
                }
            }
        }
        // Reached on every failure, including failures before startForeground, so a failed start
        // never leaves the service running.
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    public final Notification buildNotification() {
        // Tapping the notification opens the package's launch activity, or MainActivity if there
        // is none; SINGLE_TOP with CLEAR_TOP brings an existing instance forward instead of
        // stacking a new one.
        Intent launch = getPackageManager()
                .getLaunchIntentForPackage(getPackageName());
        if (launch == null) launch = new Intent(
                this,
                MainActivity.class
        );
        launch.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across starts;
        // FLAG_IMMUTABLE is required when targeting API 31 and up.
        final PendingIntent contentIntent = PendingIntent.getActivity(
                this,
                0,
                launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        final NotificationBuilder builder = new NotificationBuilder(this, "mirilio_active_call");
        builder.notification.icon = R.drawable.ic_call;
        builder.contentTitle = NotificationBuilder.limitLength("Защищённый звонок MIRILIO");
        builder.contentIntent = contentIntent;
        builder.category = Notification.CATEGORY_CALL;
        builder.visibility = Notification.VISIBILITY_PRIVATE;
        builder.priority = Notification.PRIORITY_LOW;
        // Ongoing, alert-once and silent flags keep the indicator from being swiped away or making
        // sound again on updates.
        builder.setFlag(Notification.FLAG_ONGOING_EVENT, true);
        builder.setFlag(Notification.FLAG_ONLY_ALERT_ONCE, true);
        builder.silent = true;
        return builder.build();
    }
}
