package v3;

import android.content.Context;
import startup.AppInstance;

public final class DeviceCredentialChecker {
    /** Background push is configured when the default push app is registered. */
    public static boolean isAvailable(Context context) {
        for (final Object app : AppInstance.getApps()) {
            if ("[DEFAULT]".equals(((AppInstance) app).name)) return true;
        }
        return false;
    }
}
