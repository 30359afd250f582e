package X0;

import W0.Pair;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the Kotlin runtime's mapOf: an insertion-ordered map. */
public final class MapUtils {
    public static Map mapOf(Pair... pairs) {
        LinkedHashMap<Object, Object> map = new LinkedHashMap<>();
        for (Pair pair : pairs) {
            map.put(pair.first, pair.second);
        }
        return map;
    }
}
