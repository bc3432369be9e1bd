package d5;

import android.hardware.biometrics.BiometricManager;
import android.os.Build;

/** Stand-in for androidx.biometric's BiometricManager; hands on to the framework's. */
public final class e_2 {
    private final P2.j injector;

    public e_2(P2.j injector) {
        this.injector = injector;
    }

    /** canAuthenticate(authenticators), answered with the framework's BiometricManager codes. */
    public int u(int authenticators) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE;
        BiometricManager manager = injector.context.getSystemService(BiometricManager.class);
        return manager == null ? BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE : manager.canAuthenticate(authenticators);
    }
}
