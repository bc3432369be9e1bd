package fcm;

import android.os.Bundle;
import collections.StringMap;

/** Stand-in for Firebase's RemoteMessage: the transport's bundle and the data map built from it. */
public final class FcmRemoteMessage {
    public final Bundle bundle;
    public StringMap data;

    public FcmRemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }
}
