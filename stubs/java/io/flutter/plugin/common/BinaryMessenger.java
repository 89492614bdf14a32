// Stand-in for the Flutter engine (a host program no registry here serves): only what the app calls.
package io.flutter.plugin.common;

/** Carries messages by channel name to the other side; messages are values, as the codec would give them. */
public interface BinaryMessenger {
    void send(String channel, Object message, BinaryReply callback);

    /** Sets this side's handler of the channel; null removes it. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);

    interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }

    interface BinaryReply {
        void reply(Object reply);
    }
}
