/*
 * Copies a document picked through a content URI into a uniquely named file under the cache's
 * attachments folder, off the main thread. It rejects blocked extensions and reported oversize
 * files before copying. It then counts bytes while copying, because the reported size may be
 * absent. It answers a map of path, name and size, or an error code, on the main thread, and
 * deletes a partial copy when it fails.
 */
package bridge;

import N5.q_2;
import android.net.Uri;
import app.mirilio.privatechat.MainActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

/** Copies the picked document into cache/attachments on its own thread; answers on the main thread. */
public final class AttachmentCopyTask implements Runnable {
    private final MainActivity activity;
    private final Uri uri;
    private final long limit;
    private final q_2 result;

    public AttachmentCopyTask(MainActivity activity, Uri uri, long limit, q_2 result, int kind) {
        this.activity = activity;
        this.uri = uri;
        this.limit = limit;
        this.result = result;
    }

    @Override
    public void run() {
        File copy = null;
        try {
            a6.h_2 info = activity.queryAttachmentInfo(uri);
            String name = MainActivity.sanitizeFileName((String) info.a);
            int dot = name.lastIndexOf('.');
            // Only the text after the last dot is checked, lower-cased: report.PDF.EXE is judged
            // by exe, and a name without a dot passes.
            if (dot >= 0 && activity.blockedExtensions.contains(name.substring(dot + 1).toLowerCase(Locale.ROOT))) {
                fail("blocked_file_type", "Файлы этого типа нельзя отправить");
                return;
            }
            Long size = (Long) info.b;
            // An unknown size skips this check; the copy loop still enforces the limit.
            if (size != null && size > limit) {
                fail("file_too_large", "Файл больше допустимого размера");
                return;
            }
            File dir = new File(activity.getCacheDir(), "attachments");
            dir.mkdirs();
            // The random UUID prefix keeps two picks with the same name from overwriting each
            // other.
            copy = new File(dir, UUID.randomUUID() + "_" + name);
            long copied = 0;
            try (InputStream in = activity.getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(copy)) {
                byte[] buffer = new byte[65536];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    copied += n;
                    // The check runs before the write, so the file never holds more than limit
                    // bytes. For example, with limit 100 and two 64-byte chunks, copied reaches
                    // 128 and the second chunk is dropped.
                    if (copied > limit) {
                        break;
                    }
                    out.write(buffer, 0, n);
                }
            }
            // Breaking out leaves copied above limit, which tells the oversize case apart from a
            // normal end of stream.
            if (copied > limit) {
                copy.delete();
                fail("file_too_large", "Файл больше допустимого размера");
                return;
            }
            HashMap<String, Object> answer = new HashMap<>();
            answer.put("path", copy.getPath());
            answer.put("name", name);
            answer.put("size", copied);
            activity.mainHandler.post(() -> result.success(answer));
        } catch (IOException | RuntimeException e) {
            // A null stream from openInputStream makes in.read throw NullPointerException, which
            // is caught here as a RuntimeException.
            if (copy != null) {
                copy.delete();
            }
            fail("copy_failed", "Не удалось скопировать файл");
        }
    }

    private void fail(String code, String message) {
        activity.mainHandler.post(() -> result.error(code, message, null));
    }
}
