/*
 * Creates the high-importance channel for message notices, with private lock-screen visibility,
 * the default notification sound and vibration.
 */
package d3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.RingtoneManager;

public final class NotificationHelper {
    public static final String CHANNEL_ID = "mirilio_private_messages_v2";

    /** Creates the message channel as MainActivity does. */
    public static void ensureChannel(Context context, String channelId) {
        final NotificationChannel channel =
                new NotificationChannel(channelId, "Защищённые сообщения", NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("Уведомления о сообщениях без раскрытия их содержимого");
        // VISIBILITY_PRIVATE hides a notice's content on a secure lock screen.
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        channel.enableVibration(true);
        // Calling this again with the same id keeps the user's settings for that channel, so
        // SyncJobService can call it on every run.
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }
}
