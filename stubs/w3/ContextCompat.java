package w3;

import android.content.Context;
import android.os.Process;

/** Stand-in for androidx ContextCompat's permission check. */
public final class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        // Skips ContextCompat's check that permission is not null.
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
