package app.mirilio.privatechat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInstaller;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    static final String APK = "src/test/resources/update/app-v2.apk";

    /** A request whose payload names version and sha256, signed with the development key. */
    static Map<String, Object> request(long version, String sha256, String signedSha256) throws Exception {
        String payload = "{\"versionCode\":" + version + ",\"sha256\":\"" + signedSha256 + "\"}";
        String key = Files.readAllLines(new File("src/test/resources/update/dev_private_key.txt").toPath()).get(1);
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(key))));
        signer.update(payload.getBytes(StandardCharsets.UTF_8));
        Map<String, Object> request = new HashMap<>();
        request.put("expectedVersionCode", version);
        request.put("expectedSha256", sha256);
        request.put("signedPayload", payload);
        request.put("signature", Base64.getEncoder().encodeToString(signer.sign()));
        request.put("apkPath", APK);
        return request;
    }

    static String sha256(String path) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(new File(path).toPath()));
        return String.format("%064x", new java.math.BigInteger(1, digest));
    }

    @Test
    public void statusReportsTheManifestValues() {
        assertEquals("success {canRequestPackageInstalls=false, versionCode=1, versionName=1.0.0}",
                Host.start().call("app_updates", "status", null).toString());
    }

    @Test
    public void verifyManifestAcceptsOnlyASignedMatchingNewerUpdate() throws Exception {
        Host host = Host.start();
        String sha = sha256(APK);
        assertEquals("success true", host.call("app_updates", "verifyManifest", request(2, sha, sha)).toString());
        Map<String, Object> forged = request(2, sha, sha);
        forged.put("signedPayload", "{\"versionCode\":3,\"sha256\":\"" + sha + "\"}");
        assertEquals("update_signature_invalid", host.call("app_updates", "verifyManifest", forged).code);
        Map<String, Object> other = request(2, sha, sha);
        other.put("expectedSha256", "00");
        assertEquals("update_mismatch", host.call("app_updates", "verifyManifest", other).code);
        assertEquals("update_not_newer", host.call("app_updates", "verifyManifest", request(1, sha, sha)).code);
        assertEquals("invalid_update", host.call("app_updates", "verifyManifest", new HashMap<>()).code);
    }

    @Test
    public void verifyAndInstallCommitsTheApkToTheInstaller() throws Exception {
        Host host = Host.start();
        String sha = sha256(APK);
        assertEquals("success true", host.call("app_updates", "verifyAndInstall", request(2, sha, sha)).toString());
        PackageInstaller installer = host.app.getPackageManager().getPackageInstaller();
        assertEquals(1, installer.getAllSessions().size());
        assertEquals("app.mirilio.privatechat.INSTALL_STATUS", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void verifyAndInstallChecksTheFile() throws Exception {
        Host host = Host.start();
        String sha = sha256(APK);
        Map<String, Object> changed = request(2, sha, sha);
        changed.put("apkPath", "pom.xml");
        assertEquals("apk_hash_mismatch", host.call("app_updates", "verifyAndInstall", changed).code);
        Map<String, Object> missing = request(2, sha, sha);
        missing.put("apkPath", "missing.apk");
        assertEquals("apk_missing", host.call("app_updates", "verifyAndInstall", missing).code);
        assertEquals("apk_package_mismatch", host.call("app_updates", "verifyAndInstall", request(3, sha, sha)).code);
        assertEquals("update_not_newer", host.call("app_updates", "verifyAndInstall", request(1, sha, sha)).code);
        assertEquals(0, host.app.getPackageManager().getPackageInstaller().getAllSessions().size());
    }
}
