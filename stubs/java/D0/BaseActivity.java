package D0;

import N0.ResultCallback;

import O0.MethodCall;
import O0.MethodCallHandler;

import android.app.Activity;
import android.os.Bundle;

import java.util.HashMap;

/**
 * Stand-in for the Flutter activity of the Flutter embedding. When created it has the app register
 * a method-call handler for each channel name; the Dart side's calls reach a channel's handler
 * through invokeMethod, and a channel without a handler answers not implemented.
 */
public abstract class BaseActivity extends Activity {
    public final HashMap<String, MethodCallHandler> handlers = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureChannels();
    }

    /** Called once on create: the app registers its channels' handlers here. */
    public abstract void configureChannels();

    public final void setMethodCallHandler(String channel, MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    /** A call from the Dart side on a channel. */
    public final void invokeMethod(String channel, MethodCall call, ResultCallback result) {
        MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }
}
