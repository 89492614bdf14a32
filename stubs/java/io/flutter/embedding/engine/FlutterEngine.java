// Stand-in for the Flutter engine (a host program no registry here serves): only what the app calls.
package io.flutter.embedding.engine;

import android.app.Activity;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final Activity activity;
    private final DartExecutor dartExecutor = new DartExecutor();

    public FlutterEngine(Activity activity) {
        this.activity = activity;
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    /** The activity the engine is attached to, which plugins' registrars hand on. */
    public Activity getActivity() {
        return activity;
    }
}
