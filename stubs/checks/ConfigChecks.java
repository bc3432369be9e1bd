package checks;

/** Stand-in for the push SDK's Preconditions.checkNotEmpty. */
public final class ConfigChecks {
    public static String checkNotEmpty(String value, String message) {
        if (value == null || value.isEmpty()) throw new IllegalStateException(message);
        return value;
    }
}
