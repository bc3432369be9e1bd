package bridge;

import N5.q_2;
import android.net.Uri;
import app.mirilio.privatechat.MainActivity;

// SKELETON: to be written (issue 6)
public final class AttachmentCopyTask implements Runnable {
    public AttachmentCopyTask(MainActivity activity, Uri uri, long limit, q_2 result, int kind) {
    }

    @Override
    public void run() {
    }
}
