/*
 * Shows and clears the incoming-call notification, plays the default ringtone, and reports whether
 * notifications can reach the user. handleCallPush and reportMissedCall both post on one channel,
 * which prepareChannel recreates before use. dismiss cancels the incoming notice and stops the
 * ringtone. The ringtone is kept in a static field, and startRingtone does nothing while one is
 * held. Failures reach the caller as CallException.
 */
package calls;

import I2.CallException;
import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import app.mirilio.privatechat.MainActivity;
import app.mirilio.privatechat.R;
import java.util.HashMap;
import java.util.Map;

/** The incoming call: a content-free notification that opens MainActivity, and the ringtone. */
public final class CallController {
    private static final String CHANNEL_ID = "mirilio_incoming_calls_v2";
    /**
     * This id differs from the missed-call notice's id, so dismiss leaves a missed-call notice in
     * place.
     */
    private static final int INCOMING_ID = 49102;

    /** Static so that the activity's controller stops what a push's controller started. */
    public static Ringtone ringtone;

    public final Context context;
    private final NotificationManager manager;

    public CallController(Context context) {
        this.context = context;
        manager = context.getSystemService(NotificationManager.class);
    }

    /** Shows the incoming call and rings; the push carries no caller data. */
    public void handleCallPush() {
        prepareChannel();
        PendingIntent open = openApp();
        // One PendingIntent serves both a tap and the full-screen launch. setOngoing keeps the
        // notice from being swiped away until dismiss cancels it.
        manager.notify(INCOMING_ID, new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_call)
                .setContentTitle("MIRILIO")
                .setContentText("Входящий защищённый звонок")
                .setCategory(Notification.CATEGORY_CALL)
                .setContentIntent(open)
                .setFullScreenIntent(open, true)
                .setOngoing(true)
                .build());
        startRingtone();
    }

    /** Stops ringing and removes the incoming call. */
    public void dismiss() {
        stopRingtone();
        manager.cancel(INCOMING_ID);
    }

    public void startRingtone() {
        // Returning early keeps a second push from starting a second looping ringtone.
        if (ringtone != null) return;
        Ringtone tone = RingtoneManager.getRingtone(context,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        // getRingtone can return null when no default ringtone resolves. In handleCallPush the
        // notification has already been posted by the time this throws.
        if (tone == null) {
            throw new CallException("ringtone_unavailable",
                    "На устройстве не найден сигнал входящего звонка.");
        }
        tone.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
        tone.setLooping(true);
        tone.play();
        ringtone = tone;
    }

    public void stopRingtone() {
        if (ringtone != null) ringtone.stop();
        ringtone = null;
    }

    /** Ends the incoming call and leaves a content-free missed-call notice. */
    public void reportMissedCall() {
        // The incoming notice and the ringtone are cleared before the check, so they stop even
        // when the missed-call notice cannot be shown.
        dismiss();
        if (!canShowIncomingCalls()) {
            throw new CallException("notifications_unavailable",
                    "Включите уведомления MIRILIO, чтобы видеть пропущенные звонки.");
        }
        manager.notify(49103, new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_call)
                .setContentTitle("MIRILIO")
                .setContentText("Пропущенный звонок")
                .setContentIntent(openApp())
                .setAutoCancel(true)
                .build());
    }

    public Map<String, Object> readiness() {
        prepareChannel();
        Map<String, Object> values = new HashMap<>();
        values.put("supported", true);
        // Before Android 13 there is no runtime notification permission, so it counts as granted.
        values.put("notificationPermissionGranted", Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        == PackageManager.PERMISSION_GRANTED);
        values.put("notificationsEnabled", manager.areNotificationsEnabled());
        // prepareChannel runs first, so getNotificationChannel finds the channel. A channel the
        // user has switched off reports IMPORTANCE_NONE.
        values.put("incomingChannelEnabled", manager.getNotificationChannel(CHANNEL_ID).getImportance()
                != NotificationManager.IMPORTANCE_NONE);
        return values;
    }

    /** Creates the high-importance channel; it stays silent because the ringtone rings. */
    public void prepareChannel() {
        // Creating a channel with an existing id keeps the user's settings for it, so calling this
        // before each use does not reset them.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Входящие звонки",
                NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("Входящие звонки MIRILIO без данных о собеседнике");
        channel.setSound(null, null);
        channel.enableVibration(true);
        manager.createNotificationChannel(channel);
    }

    public boolean canShowIncomingCalls() {
        // Ready only when every readiness value is true; a single false, such as a disabled
        // channel, makes the answer false.
        return !readiness().containsValue(false);
    }

    private PendingIntent openApp() {
        Intent intent = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
