package I2;

/** A call failure with its own snake_case code for Dart. */
public final class CallException extends RuntimeException {
    public final String code;

    public CallException(String code, String message) {
        super(message);
        this.code = code;
    }
}
