// Stand-in for the Flutter engine (a host program no registry here serves): only what the app calls.
package io.flutter.embedding.engine.plugins.shim;

import android.app.Activity;
import android.content.Context;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry;

public class ShimPluginRegistry implements PluginRegistry {
    private final FlutterEngine flutterEngine;

    public ShimPluginRegistry(FlutterEngine flutterEngine) {
        this.flutterEngine = flutterEngine;
    }

    @Override
    public Registrar registrarFor(String pluginKey) {
        // A repeated pluginKey gets a new registrar here; Flutter's ShimPluginRegistry throws
        // IllegalStateException for a key already in use.
        return new Registrar() {
            @Override
            public BinaryMessenger messenger() {
                return flutterEngine.getDartExecutor();
            }

            @Override
            public Context context() {
                return flutterEngine.getActivity().getApplicationContext();
            }

            @Override
            public Activity activity() {
                return flutterEngine.getActivity();
            }
        };
    }
}
