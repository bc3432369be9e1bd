/*
 * Checks what starting MainActivity through Host sets up. Before the start, a cached attachment
 * and a posted notification are seeded; afterwards the test expects both to be gone and push
 * auto-init to be on. It also expects the window to be kept out of screenshots and overlays,
 * touches to be filtered when obscured, and each channel to have a handler.
 */
package app.mirilio.privatechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.view.WindowManager;
import com.google.firebase.messaging.FirebaseMessaging;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import startup.AppInstance;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startRegistersPushAndChannelsAndSecuresTheWindow() throws Exception {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // Seeded before Host.start so that the later assertions show start-up deleting it.
        File stale = new File(app.getCacheDir(), "attachments/old.bin");
        stale.getParentFile().mkdirs();
        assertTrue(stale.createNewFile());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The same id is checked after start to show the start clears it.
        notifications.notify(49102, new Notification());

        Host host = Host.start();

        assertTrue(app instanceof MirilioApplication);
        // Exactly one app instance exists once the activity is up.
        assertEquals(1, AppInstance.getApps().size());
        assertTrue(FirebaseMessaging.d().autoInitEnabled);
        assertTrue(!stale.exists());
        assertNull(shadowOf(notifications).getNotification(49102));
        WindowManager.LayoutParams window = host.activity.getWindow().getAttributes();
        assertTrue((window.flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        int hideOverlays = 1 << 19; // SYSTEM_FLAG_HIDE_NON_SYSTEM_OVERLAY_WINDOWS
        // privateFlags is not part of the public LayoutParams API, so it is read by field name.
        assertTrue(((int) ReflectionHelpers.getField(window, "privateFlags") & hideOverlays) != 0);
        assertTrue(host.activity.findViewById(android.R.id.content).getFilterTouchesWhenObscured());
        for (String channel : new String[] {"call_runtime", "app_updates", "background_push", "official_site",
                "strong_biometrics", "local_notifications", "deep_links", "attachments", "pin_kdf",
                "durable_media_outbox"}) {
            // Handlers are registered under the full name, prefix plus short channel name.
            assertTrue(channel, host.messenger().hasHandler(Host.PREFIX + channel));
        }
        // The call service's static listener must point at this activity, not an earlier one.
        assertSame(host.activity, CallForegroundService.stateListener.owner);
        // The outbox channel is registered, yet its enqueue method answers notImplemented.
        assertTrue(host.call("durable_media_outbox", "enqueue", null).notImplemented);
    }
}
