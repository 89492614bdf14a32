// Stand-in for the Flutter engine (a host program no registry here serves): only what the app calls.
package io.flutter.embedding.engine.dart;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.flutter.plugin.common.BinaryMessenger;

/**
 * The messenger between the platform side (this object) and the Dart side (getDartSide()). A message
 * sent on one side goes to the other side's handler of that channel name; with no handler, the reply
 * is null, as in the engine.
 */
public class DartExecutor implements BinaryMessenger {
    private final Map<String, BinaryMessageHandler> handlers = new ConcurrentHashMap<>();
    private final DartExecutor otherSide;

    public DartExecutor() {
        otherSide = new DartExecutor(this);
    }

    private DartExecutor(DartExecutor otherSide) {
        this.otherSide = otherSide;
    }

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    /** The Dart app's end, for a host that plays the Dart side. */
    public BinaryMessenger getDartSide() {
        return otherSide;
    }

    @Override
    public void send(String channel, Object message, BinaryReply callback) {
        BinaryMessageHandler handler = otherSide.handlers.get(channel);
        BinaryReply reply = callback != null ? callback : ignored -> { };
        if (handler == null) {
            reply.reply(null);
        } else {
            handler.onMessage(message, reply);
        }
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }
}
