// Stand-in for the Flutter engine (a host program no registry here serves): only what the app calls.
package io.flutter;

public final class Log {
    public static void i(String tag, String message) {
        android.util.Log.i(tag, message);
    }
}
