/*
 * Drives the app under Robolectric from a text script with one command per line. It prints each
 * command, each message the app sends, and each reply to the calls it made. run reads the file
 * named by the script system property and skips blank and # lines. It starts the Host before the
 * first command, hands each line to play, and prints the replies that have arrived so far. Calls
 * are kept in the order they were sent: replies print in that order once done, and the rest are
 * awaited at the end.
 */
package app.mirilio.privatechat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.huawei.hms.push.HmsMessageService;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

/**
 * Starts the app as Android does (MirilioApplication, then MainActivity created and resumed) and
 * plays the script named by -Dscript, which stands for the Dart side and the platform. Not run by
 * mvn test; the README gives its command and the script's commands.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {
    private Host host;
    /**
     * Insertion order keeps report's output in the order the calls were sent.
     */
    private final Map<Host.Reply, String> pending = new LinkedHashMap<>();

    @Test
    public void run() throws Exception {
        for (String raw : Files.readAllLines(Path.of(System.getProperty("script")))) {
            String line = raw.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            // Only the first run of whitespace splits the line, so the rest keeps its inner
            // spaces, such as a JSON argument.
            String[] words = line.split("\\s+", 2);
            String rest = words.length > 1 ? words[1] : "";
            System.out.println("> " + line);
            if (host == null) {
                // A start command with text opens the app with an ACTION_VIEW intent for that URI;
                // any other first command starts it with no intent.
                boolean link = words[0].equals("start") && !rest.isEmpty();
                host = Host.start(link ? new Intent(Intent.ACTION_VIEW, Uri.parse(rest)) : null);
                // Messages sent during start are printed from the host's list, and later ones
                // through the callback.
                host.sent.forEach(sent -> System.out.println("  sent " + sent));
                host.onSent = sent -> System.out.println("  sent " + sent);
            }
            play(words[0], rest);
            report(false);
        }
        report(true);
    }

    private void play(String command, String rest) throws Exception {
        // At most three parts are taken, so the JSON after the channel and method stays whole:
        // "call x y {"a": 1}" gives parts x, y and {"a": 1}.
        String[] parts = rest.split("\\s+", 3);
        switch (command) {
            case "start" -> { }
            case "call", "send" -> {
                Host.Reply reply = new Host.Reply();
                Object arguments = parts.length > 2 ? toJava(new JSONTokener(parts[2]).nextValue()) : null;
                host.messenger().send(Host.PREFIX + parts[0], parts[1], arguments, reply);
                pending.put(reply, parts[0] + " " + parts[1]);
                // call blocks until its reply comes; send only lets queued work run and leaves the
                // reply for report.
                if (command.equals("call")) host.await(reply); else host.settle();
            }
            case "grant", "deny" -> host.permit(command.equals("grant"), rest.split("\\s+"));
            case "permissions" -> host.answerPermissions();
            case "wait" -> host.advance(Long.parseLong(rest));
            case "view" -> host.view(rest);
            case "fcm-token" -> host.startService(MirilioFirebasePushService.class,
                    new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", rest));
            case "fcm-message" -> {
                // Each top-level key of the JSON object becomes an extra beside a fixed from
                // value.
                Intent intent = new Intent(FirebaseMessagingService.ACTION_RECEIVE).putExtra("from", "sender");
                JSONObject data = new JSONObject(rest);
                for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    intent.putExtra(key, data.getString(key));
                }
                host.startService(MirilioFirebasePushService.class, intent);
            }
            case "hms-token", "hms-message" -> host.startService(MirilioHmsPushService.class,
                    new Intent(HmsMessageService.ACTION_MESSAGING_EVENT)
                            .putExtra(command.equals("hms-token") ? "token" : "data", rest));
            // A second word overrides the display name; otherwise the file's own name is used.
            case "pick" -> PickedFiles.answer(host, new File(parts[0]), parts.length > 1 ? parts[1] : new File(parts[0]).getName());
            case "pick-cancel" -> PickedFiles.cancel(host);
            case "biometric-sensor" -> ((ShadowBiometricManager) Shadow.extract(
                    host.app.getSystemService(BiometricManager.class))).setCanAuthenticate(rest.equals("enrolled"));
            case "biometric" -> {
                q.m_2 prompt = (q.m_2) host.activity.p().D(U0.H_2.FRAGMENT_TAG);
                // Any word other than success or reject fails the prompt with code 7.
                switch (rest) {
                    case "success" -> prompt.succeed();
                    case "reject" -> prompt.reject();
                    default -> prompt.fail(7, "Слишком много попыток");
                }
                host.settle();
            }
            case "jobs" -> {
                JobScheduler scheduler = host.app.getSystemService(JobScheduler.class);
                for (JobInfo job : scheduler.getAllPendingJobs()) {
                    System.out.println("  job " + job.getId() + " " + job.getService().getShortClassName());
                    // Each pending job is cancelled and its service is started directly with null
                    // parameters, so jobs run at once regardless of their network condition.
                    scheduler.cancel(job.getId());
                    ((JobService) Robolectric.buildService(Class.forName(job.getService().getClassName())
                            .asSubclass(JobService.class)).create().get()).onStartJob(null);
                }
                host.settle();
            }
            case "notifications" -> {
                for (Notification n : shadowOf(host.app.getSystemService(NotificationManager.class)).getAllNotifications()) {
                    System.out.println("  notification channel=" + n.getChannelId() + " title="
                            + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " text="
                            + n.extras.getCharSequence(Notification.EXTRA_TEXT));
                }
            }
            case "finish" -> {
                // Tears the activity down through pause, stop and destroy, in lifecycle order.
                host.controller.pause().stop().destroy();
                host.settle();
            }
            default -> throw new IllegalArgumentException("unknown command: " + command);
        }
    }

    /** Prints the replies that have come; at the end, waits for the rest. */
    private void report(boolean end) {
        for (Iterator<Map.Entry<Host.Reply, String>> it = pending.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Host.Reply, String> entry = it.next();
            // At the end every reply is awaited, so none is left unprinted.
            if (end) host.await(entry.getKey());
            // Mid-script, replies still outstanding stay in the map for a later report.
            if (!entry.getKey().done && !end) continue;
            System.out.println("< " + entry.getValue() + ": " + entry.getKey());
            it.remove();
        }
    }

    /** JSON values as the channel codec gives them; a string "hex:..." is a byte array. */
    private static Object toJava(Object json) throws Exception {
        if (json instanceof JSONObject object) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray array) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(toJava(array.get(i)));
            return list;
        }
        if (json instanceof String text && text.startsWith("hex:")) {
            // Two hex digits make one byte: "hex:0aff" gives 2 bytes, 0x0a and 0xff, and the cast
            // turns 0xff into -1.
            byte[] bytes = new byte[(text.length() - 4) / 2];
            for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(text.substring(4 + 2 * i, 6 + 2 * i), 16);
            return bytes;
        }
        // JSONObject.NULL becomes Java null; numbers, booleans and other strings pass through as
        // parsed.
        return json == JSONObject.NULL ? null : json;
    }
}
