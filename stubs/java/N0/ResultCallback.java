package N0;

/** Stand-in for the Flutter embedding's method-channel reply: one answer per call. */
public interface ResultCallback {
    void error(String code, String message, Object details);

    void notImplemented();

    void complete(Object value);
}
