package errors;

// SKELETON: to be written (issue 5)
public final class UnknownPushTypeException extends RuntimeException {
}
