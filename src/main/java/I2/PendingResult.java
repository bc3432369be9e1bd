package I2;

import N5.q_2;
import android.util.Log;
import app.mirilio.privatechat.MainActivity;

/** Dart's reply to onLink; the link stays readable through getInitialLink until it is acknowledged. */
public final class PendingResult implements q_2 {
    private final MainActivity activity;
    private final String link;

    public PendingResult(MainActivity activity, String link) {
        this.activity = activity;
        this.link = link;
    }

    @Override
    public void success(Object result) {
    }

    @Override
    public void error(String code, String message, Object details) {
        Log.w("MainActivity", "onLink was not handled: " + code);
    }

    @Override
    public void notImplemented() {
    }
}
