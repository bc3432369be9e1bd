package D5;

import N5.q_2;
import app.mirilio.privatechat.MainActivity;
import java.util.HashMap;

/** The call service's listener: its owner is the activity whose start waits for the service. */
public final class k_2 {
    public final Object owner;

    public k_2(Object owner, int kind) {
        this.owner = owner;
    }

    /** The service is in the foreground for runId: the start parked on that run gets the running state. */
    public void onForegroundStarted(String runId, boolean video) {
        MainActivity activity = (MainActivity) owner;
        if (!runId.equals(activity.pendingCallId)) return;
        activity.mainHandler.removeCallbacks(activity.callTimeoutRunnable);
        q_2 pending = activity.pendingCall;
        activity.pendingCall = null;
        activity.pendingCallId = null;
        activity.activeCallId = runId;
        HashMap state = MainActivity.buildCallState(runId, true, video);
        activity.sendStateChanged(state);
        if (pending != null) pending.success(state);
    }
}
