package X0;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Stand-in for the Kotlin runtime's toList and toSet. */
public final class CollectionUtils {
    public static List toList(Iterable items) {
        ArrayList<Object> list = new ArrayList<>();
        items.forEach(list::add);
        return list;
    }

    public static Set toSet(Iterable items) {
        return new LinkedHashSet<Object>(toList(items));
    }
}
