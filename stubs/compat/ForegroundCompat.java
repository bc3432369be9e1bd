package compat;

import android.app.Notification;
import android.app.Service;

/** Stand-in for androidx ServiceCompat.startForeground with the call notification id 49101. */
public final class ForegroundCompat {
    public static void startForegroundApi34(Service service, Notification notification, int type) {
        // The id is fixed at 49101, unlike ServiceCompat, whose caller passes it.
        service.startForeground(49101, notification, type);
    }

    public static void startForegroundApi29(Service service, Notification notification, int type) {
        service.startForeground(49101, notification, type);
    }
}
