package v3;

import android.content.Context;

// SKELETON: to be written (issue 5)
public final class DeviceCredentialChecker {
    public static boolean isAvailable(Context context) {
        return false;
    }
}
