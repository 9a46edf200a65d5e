/*
 * Builds on Engine by adding the USB devices the tests plug in: a camera with no bulk endpoints
 * and a serial board with a bulk IN and a bulk OUT endpoint. It plugs devices in through the
 * shadow UsbManager and system broadcasts, drains the looper after each one, and reads the
 * plugin's and service's private fields by reflection. waitFor polls real time for work done on
 * other threads, and notified filters recorded events by type.
 */
package it.vista.usbcamerax;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import com.serenegiant.usb.UVCCamera;
import com.serenegiant.usbcameracommon.UVCCameraHandler;

import it.vista.usbcamerax.capture.CameraState;
import it.vista.usbcamerax.example.Engine;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.shadows.ShadowUsbDeviceConnection;

/** The example's engine with the devices plugged in the way the system reports them. */
class Rig {
    /**
     * Broadcasting this action with EXTRA_PERMISSION_GRANTED stands for the system's answer to a
     * USB permission request.
     */
    static final String PERMISSION = "com.android.example.USB_PERMISSION";

    final Engine engine = new Engine();
    final UsbManager usbManager = (UsbManager) engine.activity.getSystemService(android.content.Context.USB_SERVICE);
    /**
     * The camera has no bulk endpoints, so it cannot be opened as a serial device.
     */
    final UsbDevice camera = device("/dev/bus/usb/001/002", 0x2560, false);
    /**
     * The board's two bulk endpoints let UsbSerialDevice.createUsbSerialDevice find a serial
     * interface on it.
     */
    final UsbDevice board = device("/dev/bus/usb/001/003", 0x10c4, true);

    /**
     * UVCCamera.scene and imagenull are static and outlive a test, so each Rig resets them, then
     * drains the looper so the service binds.
     */
    Rig() {
        UVCCamera.scene = null;
        UVCCamera.imagenull = false;
        engine.idle();
    }

    /**
     * One configuration with one interface. With bulkEndpoints it has address 0x81, whose 0x80 bit
     * marks it IN, and address 0x01, which is OUT; both have type 2 (bulk) and a 16-byte maximum
     * packet. The serial reader sizes its buffer from that packet size.
     */
    static UsbDevice device(String name, int vendorId, boolean bulkEndpoints) {
        UsbInterface usbInterface = new UsbInterface(0, 0, "serial", 10, 0, 0);
        usbInterface.setEndpoints(bulkEndpoints
                ? new Parcelable[]{new UsbEndpoint(0x81, 2, 16, 0), new UsbEndpoint(0x01, 2, 16, 0)}
                : new Parcelable[0]);
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 0);
        configuration.setInterfaces(new Parcelable[]{usbInterface});
        return new UsbDevice.Builder(name, vendorId, 1, 0, 0, 0, "maker", "product", "1.0",
                new UsbConfiguration[]{configuration}, "1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                return "1";
            }
        });
    }

    /**
     * Advances the looper clock by millis and runs every message that falls due within that time.
     */
    void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Drains the looper after sending so the registered receivers have handled the intent when
     * this returns.
     */
    void broadcast(String action, UsbDevice device, boolean granted) {
        engine.activity.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        engine.idle();
    }

    /** Plugs the camera in with permission given: it is announced and connected. */
    void plugCamera() {
        // The true flag lists the camera with permission already held, so no PERMISSION broadcast
        // is needed.
        shadowOf(usbManager).addOrUpdateUsbDevice(camera, true);
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, camera, true);
    }

    /** Camera plugged in and started, then left running until its exposure is set. */
    void startCamera() {
        plugCamera();
        engine.call("START", null);
        idleFor(1000);
    }

    CameraState state() {
        return (CameraState) field(engine.plugin, "cameraState");
    }

    UVCCameraHandler handler() {
        return state().cameraHandler;
    }

    UsbService service() {
        return (UsbService) field(engine.plugin, "usbService");
    }

    /** Plugs the board in and grants permission; waits until its port is open. */
    ShadowUsbDeviceConnection plugBoard() throws InterruptedException {
        // The board is listed without permission; the PERMISSION broadcast below grants it.
        shadowOf(usbManager).addOrUpdateUsbDevice(board, false);
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, board, true);
        broadcast(PERMISSION, board, true);
        // A copy of the broadcast list is streamed, so the check reads a snapshot. The ready
        // broadcast is sent once the service has opened the port.
        waitFor(() -> new ArrayList<>(shadowOf(engine.activity.getApplication()).getBroadcastIntents()).stream()
                .anyMatch(i -> "com.felhr.connectivityservices.USB_READY".equals(i.getAction())));
        // Hands back the shadow of the service's open connection, through which tests see written
        // bytes and feed replies.
        return shadowOf((UsbDeviceConnection) field(service(), "usbConnection"));
    }

    /** The board's reply: one packet whose first byte counts. */
    void reply(ShadowUsbDeviceConnection connection, int value) throws InterruptedException {
        // The packet is 16 bytes, matching the endpoint's maximum packet size; every byte after
        // the first is zero.
        byte[] packet = new byte[16];
        packet[0] = (byte) value;
        connection.writeIncomingData(packet);
        int before = engine.notifications.size();
        // Each pass drains the looper so work posted from the read thread is delivered, and the
        // wait ends on a new notification or when flashing starts.
        waitFor(() -> {
            engine.idle();
            return engine.notifications.size() > before || state().isFlashing();
        });
    }

    static byte[] written(ShadowUsbDeviceConnection connection) throws Exception {
        // Drains the bytes not yet read from the outgoing stream, so consecutive calls in a test
        // return only each command's bytes.
        InputStream in = connection.getOutgoingDataStream();
        byte[] data = new byte[in.available()];
        in.read(data);
        return data;
    }

    /**
     * Keeps only the bodies of events whose "event" key equals the given name, in the order they
     * arrived; no match gives an empty list.
     */
    List<Object> notified(String event) {
        List<Object> bodies = new ArrayList<>();
        for (Object n : engine.notifications) {
            Map<?, ?> map = (Map<?, ?>) n;
            if (event.equals(map.get("event"))) bodies.add(map.get("body"));
        }
        return bodies;
    }

    /**
     * Wraps a value in the {"value": v} map that the plugin's setting methods take as arguments.
     */
    static Map<String, Object> value(Object value) {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("value", value);
        return arguments;
    }

    /**
     * Polls up to 500 times, 10 ms apart, for about five seconds. A timeout returns without
     * failing, so callers assert the condition afterwards.
     */
    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
    }

    static Object field(Object owner, String name) {
        try {
            // Looks only in the owner's own class and not in its superclasses. A missing field
            // becomes an AssertionError that fails the test.
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
