package O0;

import N0.ResultCallback;

/** Stand-in for the Flutter embedding's method-call handler. */
public interface MethodCallHandler {
    void onMethodCall(MethodCall call, ResultCallback result);
}
