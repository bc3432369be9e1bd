/*
 * Plays the system document picker in Robolectric tests. answer stores the file and display name
 * in static fields, registers this provider under the authority "picked.files" and serves the
 * file's bytes as a stream. It then delivers a successful result whose data is that content URI to
 * the activity's pending picker launch, while cancel delivers a cancelled result with no data.
 * query then reports the name and a size for that URI. The static fields outlive a test, so a test
 * that sets size resets it to null.
 */
package app.mirilio.privatechat;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** Plays the system document picker: answers the activity's picker with a file this provider describes. */
public final class PickedFiles extends ContentProvider {
    /**
     * Static because the provider instance Robolectric builds reads them in query; they always
     * hold the latest answer.
     */
    static File file;
    static String name;
    /** The _size reported, when not the file's own. */
    static Long size;

    public static void answer(Host host, File file, String displayName) {
        PickedFiles.file = file;
        name = displayName;
        Uri uri = Uri.parse("content://picked.files/1");
        Robolectric.setupContentProvider(PickedFiles.class, "picked.files");
        // Robolectric cannot close a provider's file descriptor on Java 17, so the stream is served directly.
        shadowOf(host.app.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        // -1 is Activity.RESULT_OK, so the activity reads the picked URI from the data intent.
        reply(host, -1, new Intent().setData(uri));
    }

    public static void cancel(Host host) {
        // 0 is Activity.RESULT_CANCELED, sent with no data intent.
        reply(host, 0, null);
    }

    private static void reply(Host host, int resultCode, Intent data) {
        ShadowActivity activity = shadowOf(host.activity);
        // Each reply consumes one launch started for result and answers it with its own intent, so
        // answer or cancel must follow a picker launch.
        activity.receiveResult(activity.getNextStartedActivityForResult().intent, resultCode, data);
        host.settle();
    }

    @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(new String[] {"_display_name", "_size"});
        // With size set to 6 for a five-byte file, the reported size is 6 rather than the file's
        // length, so the size limit can be tested apart from the bytes read.
        cursor.addRow(new Object[] {name, size != null ? size : file.length()});
        return cursor;
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String where, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
}
