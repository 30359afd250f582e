package l1;

/** Stand-in for the Kotlin runtime's string trim and startsWith. */
public final class StringUtils {
    public static CharSequence trim(String text) {
        return text.strip();
    }

    public static boolean startsWith(String text, String prefix) {
        return text.startsWith(prefix);
    }
}
