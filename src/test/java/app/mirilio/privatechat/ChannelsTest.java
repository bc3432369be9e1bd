package app.mirilio.privatechat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {
    static final String ID = "0f8fad5b-d9cb-469f-a165-70867728950e";
    static final String INVITE = "https://invite.messenger.example/i/";
    static final String TOKEN = "#" + "aZ9_-".repeat(9);

    static Host.Reply send(Host host, String channel, String method, Object arguments) {
        Host.Reply reply = new Host.Reply();
        host.messenger().send(Host.PREFIX + channel, method, arguments, reply);
        host.settle();
        return reply;
    }

    static Host.Reply pick(Host host, Object limit, File file, String name) {
        Host.Reply reply = send(host, "attachments", "pickFile", Map.of("maxBytes", limit, "mimeType", "image/gif"));
        PickedFiles.answer(host, file, name);
        host.await(reply);
        return reply;
    }

    static q.m_2 prompt(Host host) {
        return (q.m_2) host.activity.p().D(U0.H_2.FRAGMENT_TAG);
    }

    @Test
    public void officialSiteOpensInTheBrowser() {
        Host host = Host.start();
        assertEquals("browser_unavailable", host.call("official_site", "open", null).code);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://official-site.example/"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = browser.activityInfo.name = "org.browser";
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(view, browser);
        assertEquals(true, host.call("official_site", "open", null).value);
        assertTrue(view.filterEquals(shadowOf(host.activity).getNextStartedActivity()));
    }

    @Test
    public void biometricPromptAnswersFromTheSensorAndEndsWithTheActivity() {
        Host host = Host.start();
        String bio = "strong_biometrics";
        ShadowBiometricManager sensor = Shadow.extract(host.app.getSystemService(BiometricManager.class));
        sensor.setCanAuthenticate(false);
        assertEquals("unavailable", host.call(bio, "authenticate", null).value);
        sensor.setCanAuthenticate(true);
        assertEquals("available", host.call(bio, "availability", null).value);
        Host.Reply first = send(host, bio, "authenticate", null);
        assertEquals("busy", host.call(bio, "authenticate", null).value);
        prompt(host).succeed();
        host.settle();
        assertEquals("success", first.value);
        Host.Reply second = send(host, bio, "authenticate", null);
        prompt(host).fail(7, "Lockout");
        host.settle();
        assertEquals("failed", second.value);
        Host.Reply third = send(host, bio, "authenticate", null);
        host.controller.pause().stop().destroy();
        assertEquals("cancelled", third.value);
        assertNull(prompt(host));
    }

    @Test
    public void localNotificationsAskPermissionAndShowContentFreeMessages() {
        Host host = Host.start();
        String local = "local_notifications";
        NotificationManager manager = host.app.getSystemService(NotificationManager.class);
        assertEquals(true, host.call(local, "initialize", null).value);
        assertEquals(false, host.call(local, "checkPermission", null).value);
        assertEquals(false, host.call(local, "show", Map.of("id", 5)).value);
        assertEquals("invalid_id", host.call(local, "show", Map.of("id", -1)).code);
        Host.Reply request = send(host, local, "requestPermission", null);
        assertEquals(7402, shadowOf(host.activity).getLastRequestedPermission().requestCode);
        assertEquals("permission_busy", host.call(local, "requestPermission", null).code);
        host.permit(true, "android.permission.POST_NOTIFICATIONS");
        host.answerPermissions();
        assertEquals(true, request.value);
        assertEquals(true, host.call(local, "show", Map.of("id", 5)).value);
        Notification shown = shadowOf(manager).getNotification(5);
        assertEquals(2131230837, shown.getSmallIcon().getResId());
        assertEquals("Новое защищённое сообщение", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void onlyValidInviteLinksAreKeptSentAndAcknowledged() {
        String link = INVITE + ID + TOKEN;
        Host host = Host.start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        assertEquals("[deep_links onLink " + link + "]", host.sent.toString());
        assertEquals(link, host.call("deep_links", "getInitialLink", null).value);
        assertEquals(false, host.call("deep_links", "acknowledgeLink", Map.of("inviteId", "i")).value);
        assertEquals(true, host.call("deep_links", "acknowledgeLink", Map.of("inviteId", ID)).value);
        assertNull(host.call("deep_links", "getInitialLink", null).value);
        for (String bad : new String[] {link.replace("https", "http"), link.replace("invite.", "evil."),
                link.replace("example/", "example:8443/"), INVITE + ID + "?x" + TOKEN,
                link.replace("-469f-", "-069f-"), INVITE + ID + "#" + "a".repeat(42)}) {
            host.view(bad);
        }
        assertEquals(1, host.sent.size());
        assertNull(host.call("deep_links", "getInitialLink", null).value);
        String alt = "HTTPS://Invite.Messenger-Alt.Example/i/" + ID.toUpperCase() + "#" + "a".repeat(64);
        host.view(alt);
        assertEquals("deep_links onLink " + alt, host.sent.get(1).toString());
        assertEquals(alt, host.call("deep_links", "getInitialLink", null).value);
    }

    @Test
    public void pickedFileIsCopiedIntoTheCache() throws Exception {
        Host host = Host.start();
        File gif = Files.write(Files.createTempFile("pick", null), "GIF89a".getBytes()).toFile();
        Map<?, ?> copy = (Map<?, ?>) pick(host, 6, gif, "cat.gif").value;
        assertEquals("image/gif", shadowOf(host.app).getNextStartedActivity().getType());
        assertEquals("cat.gif", copy.get("name"));
        assertEquals(6L, copy.get("size"));
        File copied = new File((String) copy.get("path"));
        assertEquals(new File(host.app.getCacheDir(), "attachments"), copied.getParentFile());
        assertArrayEquals("GIF89a".getBytes(), Files.readAllBytes(copied.toPath()));
    }

    @Test
    public void attachmentLimitsNamesAndTypes() throws Exception {
        Host host = Host.start();
        assertEquals("bad_limit", host.call("attachments", "pickFile", Map.of("maxBytes", 0)).code);
        Host.Reply cancelled = send(host, "attachments", "pickFile", Map.of("maxBytes", 5));
        assertEquals("busy", host.call("attachments", "pickFile", Map.of("maxBytes", 5)).code);
        PickedFiles.cancel(host);
        assertEquals("cancelled", cancelled.code);
        File five = Files.write(Files.createTempFile("pick", null), "12345".getBytes()).toFile();
        assertEquals("blocked_file_type", pick(host, 5, five, "setup.APK").code);
        PickedFiles.size = 6L;
        assertEquals("file_too_large", pick(host, 5, five, "a.txt").code);
        PickedFiles.size = 4L;
        assertEquals("file_too_large", pick(host, 4, five, "a.txt").code);
        PickedFiles.size = null;
        assertEquals(".._a_b.txt", ((Map<?, ?>) pick(host, 5, five, " ../a\u202E\u0001b.txt ").value).get("name"));
        assertEquals(1, new File(host.app.getCacheDir(), "attachments").list().length);
    }

    static Host.Reply derive(Host host, String pin, byte[] salt, Integer iterations) {
        return host.call("pin_kdf", "derivePbkdf2Sha256", Map.of("pin", pin, "salt", salt, "iterations", iterations));
    }

    @Test
    public void pinKeyIsPbkdf2HmacSha256AndArgumentsAreChecked() {
        Host host = Host.start();
        byte[] salt = new byte[16];
        for (int i = 0; i < 16; i++) salt[i] = (byte) i;
        assertEquals("hex:942eed8586f04aa8cc4b14537eb02bb601b671749b6f95c07a2d2261f83e75a7",
                Host.format(derive(host, "1234", salt, 210000).value));
        for (Host.Reply bad : new Host.Reply[] {derive(host, "\u0661\u0662\u0663\u0664", salt, 210000),
                derive(host, "1234", new byte[15], 210000), derive(host, "1234", salt, 420001)}) {
            assertEquals("invalid_arguments", bad.code);
        }
    }
}
