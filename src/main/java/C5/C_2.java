package C5;

import N5.MethodCall;
import N5.MethodCallHandler;
import N5.q_2;
import android.content.Context;

/** The durable_media_outbox channel's handler: no method of it is implemented on this side. */
public final class C_2 implements MethodCallHandler {
    private final Context context;

    public C_2(Context context, int kind) {
        this.context = context;
    }

    @Override
    public void onMethodCall(MethodCall call, q_2 result) {
        result.notImplemented();
    }
}
