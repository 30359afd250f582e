package O0;

import java.util.Map;

/** Stand-in for the Flutter embedding's method call: the method's name and its arguments. */
public final class n_2 {
    public final String a;
    public final Object arguments;

    public n_2(String method, Object arguments) {
        this.a = method;
        this.arguments = arguments;
    }

    /** That argument of the call's map, null when absent. */
    public Object a(String key) {
        return arguments == null ? null : ((Map<?, ?>) arguments).get(key);
    }
}
