package d5;

import android.hardware.biometrics.BiometricManager;
import android.os.Build;

/** Stand-in for androidx.biometric's BiometricManager; hands on to the framework's. */
public final class e_2 {
    private final P2.j injector;

    public e_2(P2.j injector) {
        this.injector = injector;
    }

    /** canAuthenticate(authenticators): 0 success, 1 temporary, 11 none enrolled, 12 no hardware. */
    public int u(int authenticators) {
        if (Build.VERSION.SDK_INT < 30) return 12;
        BiometricManager manager = injector.context.getSystemService(BiometricManager.class);
        return manager == null ? 12 : manager.canAuthenticate(authenticators);
    }
}
