package a.a.a;

import android.util.Log;

/**
 * Stand-in for the logging helper RoboSpice uses, under the obfuscated name the app uses:
 * c(tag, message) logs a warning through android.util.Log.
 */
public class a_2 {

    /** Logs a warning. */
    public static void c(String tag, String message) {
        Log.w(tag, message);
    }
}
