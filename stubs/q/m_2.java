package q;

import U0.BiometricPrompt;
import U0.H_2;
import U0.N_2;
import java.util.concurrent.Executor;

/**
 * Stand-in for androidx.biometric's BiometricFragment: the showing prompt. The sensor (a test or
 * the runner) gives its outcome through succeed, reject and fail; R cancels it.
 */
public final class m_2 {
    public final BiometricPrompt.PromptInfo info;
    private final N_2 manager;
    private final Executor executor;
    private final BiometricPrompt.AuthenticationCallback callback;

    public m_2(N_2 manager, Executor executor, BiometricPrompt.AuthenticationCallback callback,
            BiometricPrompt.PromptInfo info) {
        this.manager = manager;
        this.executor = executor;
        this.callback = callback;
        this.info = info;
    }

    /** A recognised strong biometric: the prompt closes. */
    public void succeed() {
        manager.remove(H_2.FRAGMENT_TAG);
        executor.execute(() -> callback.onAuthenticationSucceeded(new BiometricPrompt.AuthenticationResult()));
    }

    /** An unrecognised attempt: the prompt stays. */
    public void reject() {
        executor.execute(callback::onAuthenticationFailed);
    }

    /** An error such as lockout or the negative button: the prompt closes. */
    public void fail(int code, CharSequence message) {
        manager.remove(H_2.FRAGMENT_TAG);
        executor.execute(() -> callback.onAuthenticationError(code, message));
    }

    /** Cancels the prompt for the given reason (3: the client went away). */
    public void R(int reason) {
        fail(5, "Canceled");
    }
}
