/*
 * Queues SyncJobService to run once any network is available, carrying a push's payload as job
 * extras.
 */
package runtime;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;
import java.util.Map;

public final class SyncScheduler {
    /** Schedules SyncJobService once the network is up; a newer sync push replaces a pending one. */
    public static void schedule(Context context, Map<String, String> payload) {
        final PersistableBundle extras = new PersistableBundle();
        // Each payload entry is copied by key as a string extra.
        payload.forEach(extras::putString);
        // Scheduling under the fixed JOB_ID replaces a pending job with that id, so a burst of
        // pushes collapses into one run.
        context.getSystemService(JobScheduler.class).schedule(
                new JobInfo.Builder(SyncJobService.JOB_ID, new ComponentName(context, SyncJobService.class))
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .setExtras(extras)
                        .build());
    }
}
