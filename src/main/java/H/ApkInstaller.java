package H;

import N5.q_2;
import app.mirilio.privatechat.MainActivity;

// SKELETON: to be written (issue 4)
public final class ApkInstaller implements Runnable {
    public ApkInstaller(MainActivity activity, String apkPath, String expectedSha256, long expectedVersionCode,
            String signedPayload, String signature, q_2 result) {
    }

    @Override
    public void run() {
    }
}
