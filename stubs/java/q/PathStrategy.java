package q;

import java.util.HashMap;

/** Stand-in for androidx FileProvider's path strategy: each root's name to its directory. */
public final class PathStrategy {
    public final HashMap roots = new HashMap();
    public final String authority;

    public PathStrategy(String authority) {
        this.authority = authority;
    }
}
