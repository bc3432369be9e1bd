package t0;

import android.app.NotificationManager;
import android.content.Context;

/** Stand-in for androidx NotificationManagerCompat: b is the framework's NotificationManager. */
public final class l_2 {
    public final NotificationManager b;

    public l_2(Context context) {
        b = context.getSystemService(NotificationManager.class);
    }
}
