/*
 * Stretches a PIN into a 32-byte key with PBKDF2-HMAC-SHA256 on a background thread, then posts
 * either the key bytes or a kdf_failed error to the main thread.
 */
package I2;

import N5.q_2;
import app.mirilio.privatechat.MainActivity;
import java.security.GeneralSecurityException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/** Derives the 256-bit PIN key with PBKDF2-HMAC-SHA256 on its own thread; answers on the main thread. */
public final class PinKdfTask implements Runnable {
    private final String pin;
    private final byte[] salt;
    private final int iterations;
    private final MainActivity activity;
    private final q_2 result;

    public PinKdfTask(String pin, byte[] salt, int iterations, MainActivity activity, q_2 result) {
        this.pin = pin;
        this.salt = salt;
        this.iterations = iterations;
        this.activity = activity;
        this.result = result;
    }

    @Override
    public void run() {
        try {
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec(pin.toCharArray(), salt, iterations, 256)).getEncoded();
            activity.mainHandler.post(() -> result.success(key));
        } catch (GeneralSecurityException e) {
            activity.mainHandler.post(() -> result.error("kdf_failed", "Не удалось получить ключ из PIN", null));
        }
    }
}
