package fcm;

import android.os.Bundle;
import android.util.ArrayMap;

/** Stand-in for Firebase's RemoteMessage: the transport's bundle and the data map built from it. */
public final class FcmRemoteMessage {
    public final Bundle bundle;
    public ArrayMap<String, String> data;

    public FcmRemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }
}
