package X0;

import java.util.Collections;
import java.util.List;

/** Stand-in for the Kotlin runtime's empty list. */
public final class ListUtils {
    public static final List EMPTY = Collections.emptyList();
}
