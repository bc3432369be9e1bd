/*
 * Settles a call start or stop that is still waiting when its timer fires, reading and clearing
 * MainActivity's pending fields. Kind 0 fails a start the service has not confirmed and stops the
 * service. Any other kind finishes a stop by reporting a non-running state.
 */
package I2;

import N5.q_2;
import android.content.Intent;
import app.mirilio.privatechat.CallForegroundService;
import app.mirilio.privatechat.MainActivity;
import java.util.HashMap;

/** The 4 s call timeouts: kind 0 fails a start the service never confirmed, kind 1 ends a stop. */
public final class StopTimeoutRunnable implements Runnable {
    private final MainActivity activity;
    private final int kind;

    public StopTimeoutRunnable(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 0) {
            // A start that the service has already confirmed has cleared pendingCall, so a timer
            // that fires late does nothing.
            if (activity.pendingCall == null) return;
            activity.finishWithError("foreground_start_timeout",
                    "Системная поддержка звонка не запустилась вовремя.");
            activity.stopService(new Intent(activity, CallForegroundService.class));
            return;
        }
        q_2 pending = activity.pendingStopCall;
        String runId = activity.pendingStopRunId;
        activity.pendingStopCall = null;
        activity.pendingStopRunId = null;
        // activeCallId is cleared only when it still names the run being stopped, so a newer
        // call's id is kept.
        if (runId != null && runId.equals(activity.activeCallId)) activity.activeCallId = null;
        HashMap state = MainActivity.buildCallState(runId, false, false);
        activity.sendStateChanged(state);
        // The state change is sent even when no reply is waiting.
        if (pending != null) pending.success(state);
    }
}
