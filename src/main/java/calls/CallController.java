package calls;

import android.content.Context;
import java.util.Map;

// SKELETON: to be written (issue 3)
public final class CallController {
    public final Context context;

    public CallController(Context context) {
        this.context = context;
    }

    public void handleCallPush() {
    }

    public void dismiss() {
    }

    public void startRingtone() {
    }

    public void stopRingtone() {
    }

    public void reportMissedCall() {
    }

    public Map<String, Object> readiness() {
        return null;
    }

    public void prepareChannel() {
    }

    public boolean canShowIncomingCalls() {
        return false;
    }
}
