package C5;

import U0.N_2;
import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for FlutterFragmentActivity. It makes one engine in onCreate and hands it to the
 * configure hook {@link #i}, as the embedding does when its fragment attaches. No Flutter UI.
 */
public class p_2 extends Activity {
    public o_2 w;
    public D5.c_2 engine;
    private final N_2 fragments = new N_2();

    public N_2 p() {
        return fragments;
    }

    /** configureFlutterEngine hook. */
    public void i(D5.c_2 flutterEngine) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engine = new D5.c_2();
        i(engine);
    }
}
