// Stand-in for the Flutter engine (a host program no registry here serves): only what the app calls.
package io.flutter.plugin.common;

import java.util.Arrays;
import java.util.Collections;

/** Events travel in MethodChannel's envelopes; null ends the stream. */
public class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
            MethodCall call = (MethodCall) message;
            if (call.method.equals("listen")) {
                // A repeated listen here leaves the earlier sink live; Flutter's EventChannel
                // cancels the earlier stream first.
                handler.onListen(call.arguments, new EventSink() {
                    @Override
                    public void success(Object event) {
                        messenger.send(name, Collections.singletonList(event), null);
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        messenger.send(name, Arrays.asList(errorCode, errorMessage, errorDetails), null);
                    }

                    @Override
                    public void endOfStream() {
                        messenger.send(name, null, null);
                    }
                });
            } else {
                // Any method but listen cancels here; Flutter answers unknown methods as not
                // implemented and replies with an error to a cancel with no active stream.
                handler.onCancel(call.arguments);
            }
            reply.reply(Collections.singletonList(null));
        });
    }

    /** The Dart side's listen: each event the platform's sink sends goes to events. */
    public void receiveBroadcastStream(Object arguments, EventSink events) {
        messenger.setMessageHandler(name, (message, reply) -> MethodChannel.deliver(message, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                events.success(result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                events.error(errorCode, errorMessage, errorDetails);
            }

            @Override
            public void notImplemented() {
                events.endOfStream();
            }
        }));
        messenger.send(name, new MethodCall("listen", arguments), null);
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void endOfStream();
    }
}
