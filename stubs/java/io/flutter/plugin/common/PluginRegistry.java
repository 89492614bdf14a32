// Stand-in for the Flutter engine (a host program no registry here serves): only what the app calls.
package io.flutter.plugin.common;

import android.app.Activity;
import android.content.Context;

public interface PluginRegistry {
    Registrar registrarFor(String pluginKey);

    interface Registrar {
        BinaryMessenger messenger();

        Context context();

        Activity activity();
    }
}
