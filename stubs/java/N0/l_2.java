package N0;

/** Stand-in for the Flutter embedding's method-channel reply: one answer per call. */
public interface l_2 {
    /** Error. */
    void a(String code, String message, Object details);

    /** Not implemented. */
    void b();

    /** Success. */
    void d(Object value);
}
