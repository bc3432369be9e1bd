/*
 * Checks that an update request matches a manifest signed with the app's update key and that it
 * names a newer version than the one installed. check does the work and is also called by
 * ApkInstaller. run wraps check for a standalone call made off the main thread, posting true or
 * the CallException's code and message to the main thread. check stops at the first failed step,
 * always in this order: signature, then the manifest fields, then the installed version.
 */
package I2;

import N5.q_2;
import android.content.pm.PackageManager;
import app.mirilio.privatechat.MainActivity;
import app.mirilio.privatechat.R;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import org.json.JSONException;
import org.json.JSONObject;

/** verifyManifest: checks the signed update manifest against the request, answering true. */
public final class ApkVerifier implements Runnable {
    private final MainActivity activity;
    private final String signedPayload;
    private final String signature;
    private final String expectedSha256;
    private final long expectedVersionCode;
    private final q_2 result;

    public ApkVerifier(MainActivity activity, String signedPayload, String signature, String expectedSha256,
            long expectedVersionCode, q_2 result, int kind) {
        this.activity = activity;
        this.signedPayload = signedPayload;
        this.signature = signature;
        this.expectedSha256 = expectedSha256;
        this.expectedVersionCode = expectedVersionCode;
        this.result = result;
    }

    @Override
    public void run() {
        try {
            check(activity, signedPayload, signature, expectedSha256, expectedVersionCode);
            activity.mainHandler.post(() -> result.success(true));
        } catch (CallException e) {
            activity.mainHandler.post(() -> result.error(e.code, e.getMessage(), null));
        }
    }

    /** The payload {"versionCode": n, "sha256": hex}, signed with the update key, must name the expected newer update. */
    public static void check(MainActivity activity, String payload, String signature, String sha256,
            long versionCode) {
        boolean signed;
        try {
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            // The public key comes from a string resource holding Base64 X.509
            // SubjectPublicKeyInfo bytes.
            verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(
                    Base64.getDecoder().decode(activity.getString(R.string.update_public_key)))));
            // The signature covers the exact UTF-8 bytes of the payload string, so it is checked
            // on the raw text before the JSON is parsed.
            verifier.update(payload.getBytes(StandardCharsets.UTF_8));
            signed = verifier.verify(Base64.getDecoder().decode(signature));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // Bad Base64 raises IllegalArgumentException and a bad key or algorithm raises
            // GeneralSecurityException; both count as an invalid signature.
            signed = false;
        }
        if (!signed) {
            throw new CallException("update_signature_invalid", "Подпись обновления недействительна.");
        }
        try {
            JSONObject fields = new JSONObject(payload);
            // A missing or wrongly typed field throws JSONException, and a mismatch is turned into
            // one too, so both end as update_mismatch.
            if (fields.getLong("versionCode") != versionCode || !fields.getString("sha256").equalsIgnoreCase(sha256)) {
                throw new JSONException("mismatch");
            }
        } catch (JSONException e) {
            throw new CallException("update_mismatch", "Данные обновления не совпадают с подписанными.");
        }
        long installed;
        try {
            installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // Equal counts as not newer: with 42 installed, a manifest for 42 fails and one for 43
        // passes.
        if (versionCode <= installed) {
            throw new CallException("update_not_newer", "Обновление не новее установленной версии.");
        }
    }
}
