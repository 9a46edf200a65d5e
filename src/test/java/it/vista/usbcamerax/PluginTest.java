/*
 * Checks the plugin as the engine sees it: which handlers sit on which channel names, what
 * attaching to an activity does, the answers of the plain methods and the per-view channel. Each
 * test gets a new Engine; tests that depend on the service binding or posted events call idle
 * first.
 */
package it.vista.usbcamerax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.view.View;

import com.serenegiant.widget.UVCCameraTextureView;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import it.vista.usbcamerax.example.Engine;
import it.vista.usbcamerax.notification.EventSender;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The plugin as the engine joins it, by channel names. */
@RunWith(RobolectricTestRunner.class)
public class PluginTest {
    private final Engine engine = new Engine();

    @Test
    public void attachingToTheEngineRegistersTheChannelsAndTheViewFactory() {
        // The plugin must register a method handler on cameraview and stream handlers on both
        // notification channels.
        assertTrue(engine.messenger.getMessageHandler("it.vista/cameraview") instanceof MethodChannel.MethodCallHandler);
        assertTrue(engine.messenger.getMessageHandler("it.vista/cameranotification") instanceof EventChannel.StreamHandler);
        assertTrue(engine.messenger.getMessageHandler("it.vista/focusnotification") instanceof EventChannel.StreamHandler);
        assertNotNull(engine.registry.getFactory("<platform-view-type>"));
    }

    @Test
    public void attachingToAnActivityShowsTheCameraLayoutBindsTheServiceAndAsksForTheCamera() {
        // The service binds only once the main looper runs.
        engine.idle();
        View view = engine.activity.findViewById(TextIds.textId);
        assertTrue(view instanceof UVCCameraTextureView);
        // The private usbService field is set once binding completes.
        assertNotNull(Rig.field(engine.plugin, "usbService"));
        assertTrue(UsbService.isRunning);
        // Attaching must ask for the CAMERA permission among the permissions it requests.
        assertTrue(Arrays.asList(shadowOf(engine.activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.CAMERA));
        // The first event on the stream is the report that no USB device is connected.
        assertEquals("No USB connected", ((Map<?, ?>) engine.notifications.get(0)).get("body"));
    }

    @Test
    public void getPlatformVersionAnswersTheAndroidRelease() {
        assertEquals("Android " + Build.VERSION.RELEASE, engine.call("getPlatformVersion", null));
    }

    @Test
    public void getActivityStatusNamesTheActivity() {
        // The status text names the activity and ends with a null calling activity.
        String status = (String) engine.call("getActivityStatus", null);
        assertTrue(status, status.startsWith("Current activity name: " + engine.activity.getComponentName()));
        assertTrue(status, status.endsWith("; Calling activity name:null"));
    }

    @Test
    public void whiteSwitchSendsTheTestEventAndAnswersOk() {
        // Besides answering "ok", WHITE_SWITCH pushes a test event onto the notification stream.
        assertEquals("ok", engine.call("WHITE_SWITCH", null));
        assertTrue(engine.notifications.contains(Map.of("event", "notification", "body", "TEST EVENT STREAM")));
    }

    @Test
    public void anEventSentOffTheMainThreadIsDroppedWhenTheListenerCancelsFirst() throws InterruptedException {
        EventChannel.StreamHandler stream = (EventChannel.StreamHandler) engine.messenger.getMessageHandler("it.vista/cameranotification");
        // The stream handler is also an EventSender; sending from another thread does not reach
        // the sink at once.
        Thread sender = new Thread(() -> ((EventSender) stream).send("late", EventType.Notification));
        sender.start();
        sender.join();
        // Cancels after the send but before the looper runs, so the late event must not be
        // recorded.
        stream.onCancel(null);
        engine.idle();
        assertTrue(engine.notifications.stream().noneMatch(n -> "late".equals(((Map<?, ?>) n).get("body"))));
    }

    @Test
    public void platformViewInflatesTheCameraLayoutAndAnswersSetTextOnItsOwnChannel() {
        // View 7 must carry the camera texture view and answer on "it.vista/cameraview_7".
        View view = engine.createView(7).getView();
        assertTrue(view.findViewById(TextIds.textId) instanceof UVCCameraTextureView);
        // setText answers success(null), so call returns null and not NO_REPLY.
        assertNull(engine.call("it.vista/cameraview_7", "setText", "left eye"));
        assertEquals(Engine.NOT_IMPLEMENTED, engine.call("it.vista/cameraview_7", "setColor", "red"));
    }

    @Test
    public void detachReleasesTheReceiverAndReattachRebuildsTheCamera() {
        engine.idle();
        View before = engine.activity.findViewById(TextIds.textId);
        // After this detach the plugin's receiver no longer hears NO_USB, so the count stays the
        // same.
        engine.plugin.onDetachedFromActivityForConfigChanges();
        int count = engine.notifications.size();
        engine.activity.sendBroadcast(new Intent("com.felhr.usbservice.NO_USB"));
        engine.idle();
        assertEquals(count, engine.notifications.size());

        // Reattaching must inflate a new camera view and register the receiver again, so a NO_USB
        // broadcast adds notifications.
        engine.reattach();
        assertNotSame(before, engine.activity.findViewById(TextIds.textId));
        engine.activity.sendBroadcast(new Intent("com.felhr.usbservice.NO_USB"));
        engine.idle();
        assertTrue(engine.notifications.size() > count);
    }

    @Test
    public void anUnknownMethodIsNotImplemented() {
        // Unknown names fall through to notImplemented.
        assertEquals(Engine.NOT_IMPLEMENTED, engine.call("ZOOM", null));
    }
}
