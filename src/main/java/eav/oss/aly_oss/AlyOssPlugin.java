/*
 * Registers the plugin's "eav.oss/aly_oss" channel and hands every call on it to one
 * MethodCallHandlerImpl.
 */
package eav.oss.aly_oss;

import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

public class AlyOssPlugin {

  public static void registerWith(PluginRegistry.Registrar registrar) {
    final MethodChannel channel = new MethodChannel(registrar.messenger(), "eav.oss/aly_oss");
    channel.setMethodCallHandler(new MethodCallHandlerImpl(channel, registrar));
  }
}
