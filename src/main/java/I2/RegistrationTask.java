package I2;

import N5.q_2;
import app.mirilio.privatechat.MainActivity;

// SKELETON: to be written (issue 5)
public final class RegistrationTask implements Runnable {
    public RegistrationTask(MainActivity activity, q_2 result, int kind) {
    }

    @Override
    public void run() {
    }
}
