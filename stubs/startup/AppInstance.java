package startup;

import android.content.Context;
import java.util.ArrayList;

/** Stand-in for Firebase's FirebaseApp: the registered push apps of this process, no server. */
public final class AppInstance {
    private static final ArrayList<AppInstance> APPS = new ArrayList<>();

    public final String name;
    public final AppOptions options;

    private AppInstance(String name, AppOptions options) {
        this.name = name;
        this.options = options;
    }

    public static synchronized ArrayList getApps() {
        return new ArrayList<>(APPS);
    }

    /** Registers the "[DEFAULT]" app; a second registration is refused. */
    public static synchronized AppInstance initialize(Context context, AppOptions options) {
        for (AppInstance app : APPS) {
            if ("[DEFAULT]".equals(app.name)) throw new IllegalStateException("[DEFAULT] already exists");
        }
        AppInstance app = new AppInstance("[DEFAULT]", options);
        APPS.add(app);
        return app;
    }

    /** Apps are never deleted here, so every listed app is active. */
    public void ensureActive() {
    }
}
