package notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

/** Stand-in for androidx NotificationCompat.Builder; builds through the framework's builder. */
public final class NotificationBuilder {
    public final Notification notification = new Notification();
    public CharSequence contentTitle;
    public PendingIntent contentIntent;
    public String category;
    public int visibility;
    public int priority;
    public boolean silent;
    private final Context context;
    private final String channelId;

    public NotificationBuilder(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    public static CharSequence limitLength(CharSequence text) {
        return text != null && text.length() > 5120 ? text.subSequence(0, 5120) : text;
    }

    public void setFlag(int flag, boolean on) {
        notification.flags = on ? notification.flags | flag : notification.flags & ~flag;
    }

    @SuppressWarnings("deprecation")
    public Notification build() {
        Notification.Builder builder = new Notification.Builder(context, channelId)
                .setSmallIcon(notification.icon)
                .setContentTitle(contentTitle)
                .setContentIntent(contentIntent)
                .setCategory(category)
                .setVisibility(visibility)
                .setPriority(priority);
        if (silent) builder.setSound(null).setVibrate(null);
        Notification built = builder.build();
        // Only the flags, icon and builder fields reach the result, unlike
        // NotificationCompat.Builder, which also applies the notification's other fields, such as
        // when and sound.
        built.flags |= notification.flags;
        return built;
    }
}
