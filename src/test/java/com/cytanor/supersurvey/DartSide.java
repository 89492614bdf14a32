/*
 * Constructing a DartSide builds and resumes the activity in the field initializers before the
 * constructor body runs, so the engine and its messenger exist when the listeners are attached.
 * Events and incoming calls are kept per channel in the two maps, which tests read by channel
 * name. call() is synchronous only as far as the main looper delivers the reply while it is being
 * idled. await() is the way to wait for work that finishes later, such as socket, server or
 * delayed tasks.
 */
package com.cytanor.supersurvey;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * The host's part under Robolectric: launches MainActivity as the Flutter host would, then plays the
 * Dart app through the stand-in engine's messenger. It listens on both event channels and takes the
 * platform's calls on both method channels, keeping each and handing a line for it to the printer.
 */
public class DartSide {
    /**
     * These names must match the channels the app registers, or calls and events on them go
     * nowhere.
     */
    public static final String CHANNEL = "com.cytanor.supersurvey";
    public static final String OSS_CHANNEL = "eav.oss/aly_oss";
    public static final String INTEROP = "com.cytanor.supersurvey/interop";
    public static final String LOCATION = "com.cytanor.supersurvey/location";

    /**
     * kind is "success", "error" or "notImplemented"; for an error the value is "code: message"
     * and the details are dropped.
     */
    public record Reply(String kind, Object value) { }

    /**
     * setup() takes the activity through create, start, postCreate, resume and visible, so
     * MainActivity has set up its channels before anything below runs.
     */
    public final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    public final MainActivity activity = controller.get();
    /**
     * An entry is made in the constructor for each channel listened on, so get() never gives null
     * for the four channel names.
     */
    public final Map<String, List<Object>> events = new ConcurrentHashMap<>();
    public final Map<String, List<MethodCall>> platformCalls = new ConcurrentHashMap<>();
    private final BinaryMessenger messenger = activity.getFlutterEngine().getDartExecutor().getDartSide();
    private final Consumer<String> printer;

    public DartSide(Consumer<String> printer) {
        this.printer = printer;
        for (String channel : new String[] {INTEROP, LOCATION}) {
            // The list in the map is the same one the sink captures, so an event added here is
            // seen by anyone holding the map entry.
            List<Object> received = events.computeIfAbsent(channel, c -> new CopyOnWriteArrayList<>());
            // Listening sends the stream's listen call with null arguments; the app's stream
            // handler emits nothing before it.
            new EventChannel(messenger, channel).receiveBroadcastStream(null, new EventChannel.EventSink() {
                @Override
                public void success(Object event) {
                    received.add(event);
                    printer.accept("event " + channel + " " + event);
                }

                @Override
                public void error(String errorCode, String errorMessage, Object errorDetails) {
                    printer.accept("event error " + channel + " " + errorCode + " " + errorMessage);
                }

                @Override
                public void endOfStream() {
                    printer.accept("event end " + channel);
                }
            });
        }
        for (String channel : new String[] {CHANNEL, OSS_CHANNEL}) {
            List<MethodCall> received = platformCalls.computeIfAbsent(channel, c -> new CopyOnWriteArrayList<>());
            // Every call from the platform is recorded and answered with success(null), so its
            // result callback always completes.
            new MethodChannel(messenger, channel).setMethodCallHandler((call, result) -> {
                received.add(call);
                printer.accept("platform call " + channel + " " + call.method + " " + call.arguments);
                result.success(null);
            });
        }
    }

    /** Calls the method as the Dart app does, lets the main looper run, and gives the reply (null for none). */
    public Reply call(String channel, String method, Object arguments) {
        // The one-element array lets the anonymous Result hand the reply out; it stays null if no
        // reply comes during idle().
        Reply[] reply = new Reply[1];
        new MethodChannel(messenger, channel).invokeMethod(method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply[0] = new Reply("success", result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                reply[0] = new Reply("error", errorCode + ": " + errorMessage);
            }

            @Override
            public void notImplemented() {
                reply[0] = new Reply("notImplemented", null);
            }
        });
        // idle() runs only the tasks due now on the paused main looper; a reply posted later or
        // from another thread after this is missed, and the method gives null.
        shadowOf(getMainLooper()).idle();
        printer.accept(channel + " " + method + " -> " + (reply[0] == null ? "no reply" : reply[0].kind() + " " + reply[0].value()));
        return reply[0];
    }

    /** Runs the main looper until the condition holds or the seconds pass; says whether it held. */
    public boolean await(BooleanSupplier condition, double seconds) throws InterruptedException {
        // For example, 0.5 seconds sets the deadline 500,000,000 ns ahead; with a condition of ()
        // -> false this is a plain wait that returns false.
        long end = System.nanoTime() + (long) (seconds * 1e9);
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                return false;
            }
            // The real sleep lets background threads make progress, and idleFor moves the looper's
            // clock by the same 20 ms so delayed tasks fall due.
            Thread.sleep(20);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        return true;
    }
}
