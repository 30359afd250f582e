package X0;

import java.util.Collection;

/** Stand-in for the Kotlin runtime's collectionSizeOrDefault. */
public final class IterableUtils {
    public static int sizeOrDefault(Iterable items) {
        return items instanceof Collection ? ((Collection) items).size() : 10;
    }
}
