package f1;

/** Stand-in for the Kotlin runtime's one-argument function. */
public interface l_2 {
    Object e(Object value);
}
