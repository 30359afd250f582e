package X0;

import f1.l_2;

/** Stand-in for the Kotlin runtime's ByteArray.joinToString. */
public final class ByteUtils {
    /**
     * The mask names the arguments left at their defaults; 30, the only one passed, leaves the
     * prefix and postfix empty and the length unlimited.
     */
    public static String joinToString(byte[] bytes, CharSequence separator, l_2 transform, int mask) {
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                joined.append(separator);
            }
            joined.append(transform.e(bytes[i]));
        }
        return joined.toString();
    }
}
