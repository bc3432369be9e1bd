package U0;

import C5.p_2;
import java.util.concurrent.Executor;

/**
 * Stand-in for androidx.biometric's BiometricPrompt. There is no sensor: authenticate shows the
 * prompt as a {@link q.m_2} fragment in the activity's fragment manager {@link #a}, and the
 * sensor's outcome is given to that fragment.
 */
public class H_2 {
    public static final String FRAGMENT_TAG = "androidx.biometric.BiometricFragment";

    public final N_2 a;
    final Executor executor;
    final BiometricPrompt.AuthenticationCallback callback;

    public H_2(p_2 activity, Executor executor, BiometricPrompt.AuthenticationCallback callback) {
        this.a = activity.p();
        this.executor = executor;
        this.callback = callback;
    }

    public void authenticate(BiometricPrompt.PromptInfo info) {
        if (a.D(FRAGMENT_TAG) != null) throw new IllegalStateException("prompt already showing");
        a.add(FRAGMENT_TAG, new q.m_2(a, executor, callback, info));
    }
}
