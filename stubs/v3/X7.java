package v3;

import java.io.Closeable;
import kotlin.io.CloseableKt;

/** Stand-in for kotlin-stdlib's closeFinally (use { }); hands on to kotlin-stdlib. */
public final class X7 {
    public static void a(Closeable closeable, Throwable cause) {
        CloseableKt.closeFinally(closeable, cause);
    }
}
