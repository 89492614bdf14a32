package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.shim.ShimPluginRegistry;

/**
 * The app's plugin registrant, as Flutter's tool writes it: registers each Android plugin with the engine.
 */
public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
        ShimPluginRegistry shimPluginRegistry = new ShimPluginRegistry(flutterEngine);
        eav.oss.aly_oss.AlyOssPlugin.registerWith(shimPluginRegistry.registrarFor("eav.oss.aly_oss.AlyOssPlugin"));
    }
}
