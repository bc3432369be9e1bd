package P2;

import android.content.Context;

/** Stand-in for androidx.biometric's injector: holds the context for the biometric manager. */
public final class j {
    public final Context context;

    public j(Context context, int kind) {
        this.context = context;
    }
}
