package D0;

import N0.l_2;

import O0.n_2;
import O0.o_2;

import android.app.Activity;
import android.os.Bundle;

import java.util.HashMap;

/**
 * Stand-in for the Flutter activity of the Flutter embedding. When created it has the app register
 * a method-call handler for each channel name; the Dart side's calls reach a channel's handler
 * through invokeMethod, and a channel without a handler answers not implemented.
 */
public abstract class BaseActivity extends Activity {
    public final HashMap<String, o_2> handlers = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureChannels();
    }

    /** Called once on create: the app registers its channels' handlers here. */
    public abstract void configureChannels();

    public final void setMethodCallHandler(String channel, o_2 handler) {
        handlers.put(channel, handler);
    }

    /** A call from the Dart side on a channel. */
    public final void invokeMethod(String channel, n_2 call, l_2 result) {
        o_2 handler = handlers.get(channel);
        if (handler == null) {
            result.b();
        } else {
            handler.q(call, result);
        }
    }
}
