package D5;

import N5.Messenger;

/** Stand-in for the Flutter engine: only its Dart executor's messenger, c.f, is used. */
public final class c_2 {
    public final Executor c = new Executor();

    public static final class Executor {
        public final Messenger f = new Messenger();
    }
}
