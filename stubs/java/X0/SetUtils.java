package X0;

import java.util.Collections;
import java.util.Set;

/** Stand-in for the Kotlin runtime's empty set. */
public final class SetUtils {
    public static final Set EMPTY = Collections.emptySet();
}
