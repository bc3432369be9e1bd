package d3;

import android.content.Context;

// SKELETON: to be written (issue 5)
public final class NotificationHelper {
    public static final String CHANNEL_ID = "mirilio_private_messages_v2";

    public static void ensureChannel(Context context, String channelId) {
    }
}
