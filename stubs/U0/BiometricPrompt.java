package U0;

import C5.p_2;
import java.util.concurrent.Executor;

/** Stand-in for androidx.biometric's BiometricPrompt API types; the prompt itself is {@link H_2}. */
public class BiometricPrompt extends H_2 {
    public BiometricPrompt(p_2 activity, Executor executor, AuthenticationCallback callback) {
        super(activity, executor, callback);
    }

    public abstract static class AuthenticationCallback {
        public void onAuthenticationSucceeded(AuthenticationResult result) {
        }

        public void onAuthenticationFailed() {
        }

        public void onAuthenticationError(int code, CharSequence message) {
        }
    }

    public static final class AuthenticationResult {
    }

    public static final class PromptInfo {
        public final CharSequence title;
        public final CharSequence negativeButtonText;
        public final int allowedAuthenticators;

        PromptInfo(Builder builder) {
            title = builder.title;
            negativeButtonText = builder.negativeButtonText;
            allowedAuthenticators = builder.allowedAuthenticators;
        }

        public static final class Builder {
            CharSequence title;
            CharSequence negativeButtonText;
            int allowedAuthenticators;

            public Builder setTitle(CharSequence value) {
                title = value;
                return this;
            }

            public Builder setNegativeButtonText(CharSequence value) {
                negativeButtonText = value;
                return this;
            }

            public Builder setAllowedAuthenticators(int value) {
                allowedAuthenticators = value;
                return this;
            }

            public PromptInfo build() {
                if (title == null) throw new IllegalArgumentException("Title must be set");
                return new PromptInfo(this);
            }
        }
    }
}
