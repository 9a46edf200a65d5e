/*
 * Lets tests act as the Flutter engine for the plugin. The constructor registers the plugin's
 * channels on the messenger, subscribes two lists to its event streams and then attaches it to a
 * fully set-up activity. Tests then reach the plugin by channel name through call and createView.
 * Anything the plugin posts to the main looper runs only when idle, reattach or detach drain it,
 * so results that depend on posted work appear only after one of those.
 */
package it.vista.usbcamerax.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewRegistry;

import it.vista.usbcamerax.UsbCameraPlugin;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * Does the Flutter engine's part for UsbCameraPlugin under Robolectric: attaches it to the engine
 * and to an activity, listens on its event streams and calls its channels by name. UsbService is
 * bound once the main looper runs.
 */
public class Engine {
    public static final String NOT_IMPLEMENTED = "not implemented";
    public static final String NO_REPLY = "no reply";

    /**
     * Holds the handlers the plugin registers, keyed by channel name; listen and call look them up
     * here.
     */
    public final BinaryMessenger messenger = new BinaryMessenger();
    public final PlatformViewRegistry registry = new PlatformViewRegistry();
    /**
     * Every event from the camera notification stream is appended here, in the order it arrives.
     */
    public final List<Object> notifications = new ArrayList<>();
    public final List<Object> focus = new ArrayList<>();
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final UsbCameraPlugin plugin = new UsbCameraPlugin();
    /**
     * The same binding, which answers the activity above, is passed on attach and on reattach.
     */
    private final ActivityPluginBinding activityBinding = () -> activity;
    /**
     * Passed to both onAttachedToEngine and onDetachedFromEngine, so both calls see the same
     * messenger and registry.
     */
    private final FlutterPlugin.FlutterPluginBinding pluginBinding =
            new FlutterPlugin.FlutterPluginBinding(messenger, registry);

    public Engine() {
        // Runs first because listen and call find handlers only after the plugin has registered
        // them on the messenger.
        plugin.onAttachedToEngine(pluginBinding);
        listen("it.vista/cameranotification", notifications);
        listen("it.vista/focusnotification", focus);
        // The streams are subscribed before the activity is attached, so events sent from
        // attachment onward are recorded.
        plugin.onAttachedToActivity(activityBinding);
    }

    private void listen(String channel, List<Object> events) {
        // The cast fails if the channel has no handler or holds a method handler, which makes a
        // wrong channel name fail the test.
        EventChannel.StreamHandler handler = (EventChannel.StreamHandler) messenger.getMessageHandler(channel);
        // The lambda acts as the sink: each event passed to it is recorded in the list and printed
        // with its channel name.
        handler.onListen(null, event -> {
            events.add(event);
            System.out.println(channel + " <- " + event);
        });
    }

    /** Calls method on the channel's handler; the answer, NOT_IMPLEMENTED, or NO_REPLY. */
    public Object call(String channel, String method, Object arguments) {
        // A one-element array lets the anonymous Result write the answer back; it stays NO_REPLY
        // unless the handler answers before onMethodCall returns.
        Object[] reply = {NO_REPLY};
        MethodChannel.MethodCallHandler handler = (MethodChannel.MethodCallHandler) messenger.getMessageHandler(channel);
        handler.onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply[0] = result;
            }

            @Override
            public void notImplemented() {
                reply[0] = NOT_IMPLEMENTED;
            }
        });
        // A success(null) answer returns null, which is not the same as NO_REPLY.
        return reply[0];
    }

    /**
     * Shorthand for the plugin's main method channel.
     */
    public Object call(String method, Object arguments) {
        return call("it.vista/cameraview", method, arguments);
    }

    public PlatformView createView(int id) {
        // The id ends up in the view's own method channel name; the tests use id 7 with
        // "it.vista/cameraview_7". No creation arguments are passed.
        return registry.getFactory("<platform-view-type>").create(activity, id, null);
    }

    /** Runs what is due on the main looper. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Drains the looper afterwards so the rebuilt camera layout and receivers are in place when
     * this returns.
     */
    public void reattach() {
        plugin.onReattachedToActivityForConfigChanges(activityBinding);
        idle();
    }

    /**
     * Detaches from the activity before the engine, then drains whatever the teardown posted.
     */
    public void detach() {
        plugin.onDetachedFromActivity();
        plugin.onDetachedFromEngine(pluginBinding);
        idle();
    }
}
