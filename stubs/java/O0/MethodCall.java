package O0;

import java.util.Map;

/** Stand-in for the Flutter embedding's method call: the method's name and its arguments. */
public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** That argument of the call's map, null when absent. */
    public Object argument(String key) {
        // Arguments that are a JSONObject throw here, unlike Flutter's MethodCall, which reads
        // their keys.
        return arguments == null ? null : ((Map<?, ?>) arguments).get(key);
    }
}
