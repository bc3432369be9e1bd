package app.mirilio.privatechat;

import static org.robolectric.Shadows.shadowOf;

import N5.Messenger;
import N5.q_2;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Plays the host's part for tests and the runner: Android (the app, MainActivity, started and
 * stopped services, permission answers) and the Dart side (channel calls, what the app sends).
 */
public final class Host {
    public static final String PREFIX = "app.mirilio.privatechat/";

    /** One reply to a channel call. */
    public static final class Reply implements q_2 {
        public volatile boolean done;
        public Object value;
        public String code;
        public String message;
        public boolean notImplemented;

        @Override public void success(Object result) {
            value = result;
            done = true;
        }

        @Override public void error(String code, String message, Object details) {
            this.code = code;
            this.message = message;
            done = true;
        }

        @Override public void notImplemented() {
            notImplemented = true;
            done = true;
        }

        @Override public String toString() {
            if (!done) return "no reply";
            if (notImplemented) return "notImplemented";
            return code != null ? "error " + code + " " + message : "success " + format(value);
        }
    }

    /** A call the app sent to Dart. */
    public static final class Sent {
        public final String channel;
        public final String method;
        public final Object arguments;

        Sent(String channel, String method, Object arguments) {
            this.channel = channel;
            this.method = method;
            this.arguments = arguments;
        }

        @Override public String toString() {
            return channel.substring(channel.lastIndexOf('/') + 1) + " " + method + " " + format(arguments);
        }
    }

    public final Application app = RuntimeEnvironment.getApplication();
    public final List<Sent> sent = new ArrayList<>();
    public final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    /** Called with every call the app sends to Dart, as it is sent. */
    public java.util.function.Consumer<Sent> onSent = sent -> { };
    private int startId;

    /** Starts MainActivity as the launcher does (the application is already created), with an optional intent. */
    public static Host start(Intent intent) {
        CallForegroundService.callActive = false;
        CallForegroundService.videoCall = false;
        CallForegroundService.activeRunId = null;
        CallForegroundService.stateListener = null;
        Host host = new Host();
        // The installer grants the manifest's install-time permissions.
        host.permit(true, "android.permission.HIDE_OVERLAY_WINDOWS", "android.permission.FOREGROUND_SERVICE",
                "android.permission.FOREGROUND_SERVICE_CAMERA", "android.permission.FOREGROUND_SERVICE_MICROPHONE",
                "android.permission.USE_BIOMETRIC", "android.permission.USE_FULL_SCREEN_INTENT");
        host.controller = Robolectric.buildActivity(MainActivity.class, intent);
        host.activity = host.controller.get();
        host.controller.create();
        host.messenger().setDart((channel, method, arguments, reply) -> {
            Sent call = new Sent(channel, method, arguments);
            host.sent.add(call);
            host.onSent.accept(call);
            if (reply != null) reply.success(null);
        });
        host.controller.start().resume();
        host.settle();
        return host;
    }

    public static Host start() {
        return start(null);
    }

    public Messenger messenger() {
        return activity.engine.c.f;
    }

    /** Sends a call from Dart to channel (short name) and waits up to 10 s for its reply. */
    public Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        messenger().send(PREFIX + channel, method, arguments, reply);
        await(reply);
        return reply;
    }

    /** Runs the main looper, the started and stopped services and background tasks until reply is given. */
    public void await(Reply reply) {
        long end = System.currentTimeMillis() + 10_000;
        settle();
        while (!reply.done && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            settle();
        }
    }

    /** Lets the main looper run and starts or stops the services the app asked for, until nothing is left. */
    public void settle() {
        for (boolean busy = true; busy; ) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                busy = true;
                startService(intent);
            }
            while ((intent = shadowOf(app).getNextStoppedService()) != null) {
                busy = true;
                stopService(intent.getComponent().getClassName());
            }
            for (ServiceController<? extends Service> service : new ArrayList<>(services.values())) {
                if (shadowOf(service.get()).isStoppedBySelf()) {
                    busy = true;
                    stopService(service.get().getClass().getName());
                }
            }
        }
    }

    /** Moves the clock on, running what falls due (the 4 s timeouts). */
    public void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void startService(Intent intent) {
        Class type;
        try {
            type = Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ServiceController service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type, intent).create();
            services.put(type, service);
        }
        service.withIntent(intent).startCommand(0, ++startId);
    }

    private void stopService(String className) {
        services.entrySet().removeIf(entry -> {
            if (!entry.getKey().getName().equals(className)) return false;
            entry.getValue().destroy();
            return true;
        });
    }

    /** Grants (or, with granted false, denies) permissions to the app. */
    public void permit(boolean granted, String... permissions) {
        if (granted) shadowOf(app).grantPermissions(permissions);
        else shadowOf(app).denyPermissions(permissions);
    }

    /** Delivers the answer to the activity's last permission request, from the current grants. */
    public void answerPermissions() {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = activity.checkSelfPermission(request.requestedPermissions[i]);
        }
        // As the system does when the dialog closes, the activity may ask again.
        org.robolectric.util.ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        settle();
    }

    /** Opens a VIEW intent on the running activity. */
    public void view(String url) {
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        settle();
    }

    /** Starts a service the way the platform does, with an intent naming it. */
    public void startService(Class<? extends Service> type, Intent intent) {
        app.startService(intent.setClass(app, type));
        settle();
    }

    /** Values as the runner prints them: byte arrays as hex, maps in key order. */
    public static String format(Object value) {
        if (value instanceof byte[]) {
            StringBuilder hex = new StringBuilder("hex:");
            for (byte b : (byte[]) value) hex.append(String.format("%02x", b));
            return hex.toString();
        }
        if (value instanceof Map) {
            StringBuilder text = new StringBuilder("{");
            for (Object key : new java.util.TreeMap<Object, Object>((Map<?, ?>) value).keySet()) {
                if (text.length() > 1) text.append(", ");
                text.append(key).append('=').append(format(((Map<?, ?>) value).get(key)));
            }
            return text.append('}').toString();
        }
        return String.valueOf(value);
    }
}
