package I2;

import N5.q_2;
import app.mirilio.privatechat.MainActivity;

// SKELETON: to be written (issue 6)
public final class PinKdfTask implements Runnable {
    public PinKdfTask(String pin, byte[] salt, int iterations, MainActivity activity, q_2 result) {
    }

    @Override
    public void run() {
    }
}
