/*
 * Prepares push messaging when the process starts. It registers a default AppInstance with fixed
 * AppOptions unless one named "[DEFAULT]" already exists, then calls FirebaseMessaging.d().i().
 * Any exception in this work is caught and dropped, so onCreate always returns normally.
 */
package app.mirilio.privatechat;

import android.app.Application;

import checks.ConfigChecks;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;

import startup.AppInstance;
import startup.AppOptions;

public final class MirilioApplication extends Application {
    public static final int STATE_IDLE = 0;

    @Override public void onCreate() {
        super.onCreate();
        try {
            // Register the default app only if it is not registered yet.
            final ArrayList apps = AppInstance.getApps();
            boolean defaultAppExists = false;
            final int size = apps.size();
            // ensureActive runs on each app checked until the default one is found; an empty list
            // goes straight to registration.
            for (int i = 0; i < size; i++) {
                final AppInstance app = (AppInstance) apps.get(i);
                app.ensureActive();
                if ("[DEFAULT]".equals(app.name)) {
                    defaultAppExists = true;
                    break;
                }
            }
            if (!defaultAppExists) {
                ConfigChecks.checkNotEmpty("YOUR_FIREBASE_APP_ID", "ApplicationId must be set.");
                ConfigChecks.checkNotEmpty("YOUR_FIREBASE_API_KEY", "ApiKey must be set.");
                AppInstance.initialize(
                        this,
                        new AppOptions(
                                "YOUR_FIREBASE_APP_ID",
                                "YOUR_FIREBASE_API_KEY",
                                null,
                                null,
                                "YOUR_GCM_SENDER_ID",
                                null,
                                null,
                                "YOUR_FIREBASE_PROJECT_ID"
                        )
                );
            }
            // Runs whether the default app was found or just registered.
            FirebaseMessaging.d().i();
        } catch (final Exception ignored) {
        }
    }
}
