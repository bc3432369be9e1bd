/*
 * Runs as a scheduled job and posts one content-free new-message notification that opens the app.
 * It makes sure the message channel exists first. It finishes synchronously, so the system has no
 * running work to wait for or to stop.
 */
package runtime;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import app.mirilio.privatechat.R;
import d3.NotificationHelper;

/** The scheduled sync: the sync itself runs on the Dart side, the job posts the content-free message notice. */
public final class SyncJobService extends JobService {
    /**
     * Used both as the job id and as the notification id, so each run replaces the previous
     * notice.
     */
    public static final int JOB_ID = 49103;

    @Override
    public boolean onStartJob(JobParameters params) {
        NotificationHelper.ensureChannel(this, NotificationHelper.CHANNEL_ID);
        // The launch intent can be null; in that case the notice has no tap action.
        final Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // CLEAR_TOP together with SINGLE_TOP brings an existing app task forward instead of
        // stacking another activity on it.
        final Notification notice = new Notification.Builder(this, NotificationHelper.CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_message)
                .setContentTitle("MIRILIO")
                .setContentText("Новое защищённое сообщение")
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setAutoCancel(true)
                .setGroup("app.mirilio.privatechat.messages")
                .setContentIntent(launch == null ? null : PendingIntent.getActivity(this, 0,
                        launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build();
        getSystemService(NotificationManager.class).notify(JOB_ID, notice);
        // Returning false tells the scheduler the job is already complete, so no jobFinished call
        // follows.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
