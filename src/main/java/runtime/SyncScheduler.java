package runtime;

import android.content.Context;
import java.util.Map;

// SKELETON: to be written (issue 5)
public final class SyncScheduler {
    public static void schedule(Context context, Map<String, String> payload) {
    }
}
