package com.google.firebase.messaging;

import java.util.ArrayList;
import startup.AppInstance;

/** Stand-in for Firebase's FirebaseMessaging: needs the default app; no push server here. */
public final class FirebaseMessaging {
    private static FirebaseMessaging instance;
    public volatile boolean autoInitEnabled;

    /** getInstance(): refused until the "[DEFAULT]" app is registered. */
    public static synchronized FirebaseMessaging d() {
        if (instance == null) {
            boolean hasDefault = false;
            for (Object app : (ArrayList<?>) AppInstance.getApps()) {
                hasDefault |= "[DEFAULT]".equals(((AppInstance) app).name);
            }
            if (!hasDefault) throw new IllegalStateException("Default push app is not initialized");
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    /** Starts messaging: the platform may now deliver tokens and messages to the service. */
    public void i() {
        autoInitEnabled = true;
    }
}
