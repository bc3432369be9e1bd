/*
 * Bridges CallForegroundService's static fields and its start action. a copies the current flags
 * into a CallState snapshot, and b builds the start intent carrying the camera flag and the run
 * id.
 */
package v3;

import I2.CallState;
import android.content.Context;
import android.content.Intent;
import app.mirilio.privatechat.CallForegroundService;

/** Reads the call service's state and builds the intent that starts it. */
public final class U0_2 {
    public static CallState a() {
        return new CallState(CallForegroundService.callActive, CallForegroundService.activeRunId,
                CallForegroundService.videoCall);
    }

    public static Intent b(Context context, boolean video, String runId) {
        return new Intent(context, CallForegroundService.class)
                .setAction("app.mirilio.privatechat.action.START_CALL_FOREGROUND")
                .putExtra("video", video)
                .putExtra("run_id", runId);
    }
}
