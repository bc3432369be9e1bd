package N5;

/** Stand-in for Flutter's MethodChannel.Result: the one reply of a method call. */
public interface q_2 {
    void success(Object result);

    void error(String code, String message, Object details);

    void notImplemented();
}
