/*
 * Verifies an update APK and hands it to Android's PackageInstaller on a worker thread, answering
 * the caller on the main thread. run first checks the signed manifest through ApkVerifier.check.
 * It then confirms the file exists, hashes it with SHA-256, and compares the package name and
 * version code read from the archive. Only after all of these does install open a session, stream
 * the file in and commit it. Each failure becomes result.error: a CallException keeps its own code
 * and message, and any other exception reports install_failed.
 */
package H;

import I2.ApkVerifier;
import I2.CallException;
import N5.q_2;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import app.mirilio.privatechat.MainActivity;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

/** verifyAndInstall: checks the manifest and the APK file, then hands the file to the system installer. */
public final class ApkInstaller implements Runnable {
    private final MainActivity activity;
    private final String apkPath;
    private final String expectedSha256;
    private final long expectedVersionCode;
    private final String signedPayload;
    private final String signature;
    private final q_2 result;

    public ApkInstaller(MainActivity activity, String apkPath, String expectedSha256, long expectedVersionCode,
            String signedPayload, String signature, q_2 result) {
        this.activity = activity;
        this.apkPath = apkPath;
        this.expectedSha256 = expectedSha256;
        this.expectedVersionCode = expectedVersionCode;
        this.signedPayload = signedPayload;
        this.signature = signature;
        this.result = result;
    }

    @Override
    public void run() {
        try {
            // The manifest check comes first, so a bad signature or a version that is not newer
            // fails before the file is read at all.
            ApkVerifier.check(activity, signedPayload, signature, expectedSha256, expectedVersionCode);
            File apk = new File(apkPath);
            if (!apk.isFile()) {
                throw new CallException("apk_missing", "Файл обновления не найден.");
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // A null output makes copy only feed the digest, so this pass reads the file just to
            // hash it.
            copy(apk, null, digest);
            // The digest is printed as 64 zero-padded hex digits. BigInteger with signum 1 keeps
            // it non-negative, so a digest that starts with a zero byte still gives 64 characters.
            // equalsIgnoreCase accepts an uppercase expected hash.
            if (!String.format("%064x", new BigInteger(1, digest.digest())).equalsIgnoreCase(expectedSha256)) {
                throw new CallException("apk_hash_mismatch", "Файл обновления повреждён.");
            }
            // Flags 0 are enough to get packageName and the version code; a null info means the
            // file does not parse as a package.
            PackageInfo info = activity.getPackageManager().getPackageArchiveInfo(apkPath, 0);
            if (info == null || !activity.getPackageName().equals(info.packageName)
                    || info.getLongVersionCode() != expectedVersionCode) {
                throw new CallException("apk_package_mismatch", "Файл обновления не подходит к приложению.");
            }
            install(apk);
            activity.mainHandler.post(() -> result.success(true));
        } catch (CallException e) {
            activity.mainHandler.post(() -> result.error(e.code, e.getMessage(), null));
        } catch (Exception e) {
            // Any other exception, such as an IOException while reading the file or writing the
            // session, is reported under one fixed code.
            activity.mainHandler.post(() -> result.error("install_failed", "Не удалось начать установку обновления.", null));
        }
    }

    private void install(File apk) throws IOException {
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        int id = installer.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
        // The action is specific to this package and the broadcast intent is limited with
        // setPackage, so the receiver hears only this app's session status.
        String action = activity.getPackageName() + ".INSTALL_STATUS";
        // The installer's answer: start its confirmation page when it asks the user.
        activity.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing status extra reads as 1, which is STATUS_FAILURE, so it takes the
                // unregister branch.
                if (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, 1) == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    // The extra intent opens the system confirmation screen; the receiver stays
                    // registered so it can hear the final status after the user answers.
                    activity.startActivity(intent.getParcelableExtra(Intent.EXTRA_INTENT));
                } else {
                    activity.unregisterReceiver(this);
                }
            }
        }, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
        try (PackageInstaller.Session session = installer.openSession(id)) {
            try (OutputStream out = session.openWrite("base.apk", 0, apk.length())) {
                copy(apk, out, null);
            }
            // The session id doubles as the PendingIntent request code, which keeps each session's
            // broadcast distinct. FLAG_MUTABLE lets the installer add its status extras to the
            // intent.
            session.commit(PendingIntent.getBroadcast(activity, id, new Intent(action).setPackage(activity.getPackageName()),
                    PendingIntent.FLAG_MUTABLE).getIntentSender());
        }
    }

    private static void copy(File file, OutputStream out, MessageDigest digest) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            // The loop reads until read returns 0 or -1, and each chunk goes to whichever of out
            // and digest is non-null.
            for (int n; (n = in.read(buffer)) > 0; ) {
                if (out != null) out.write(buffer, 0, n);
                if (digest != null) digest.update(buffer, 0, n);
            }
        }
    }
}
