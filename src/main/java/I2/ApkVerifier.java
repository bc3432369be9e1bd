package I2;

import N5.q_2;
import app.mirilio.privatechat.MainActivity;

// SKELETON: to be written (issue 4)
public final class ApkVerifier implements Runnable {
    public ApkVerifier(MainActivity activity, String signedPayload, String signature, String expectedSha256,
            long expectedVersionCode, q_2 result, int kind) {
    }

    @Override
    public void run() {
    }
}
