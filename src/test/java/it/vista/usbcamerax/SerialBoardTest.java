/*
 * Tests the serial board end to end through UsbService: plugging in, permission, the command bytes
 * each method writes, and the replies read back. The later tests drive CameraMessageHandler and
 * ImageEnhancer directly. Each test builds its own Rig, or a bare Engine when no board should be
 * bound, and compares written bytes with Rig.written, which returns only what each call added.
 */
package it.vista.usbcamerax;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Message;

import com.serenegiant.usb.UVCCamera;

import it.vista.usbcamerax.capture.CameraMessageHandler;
import it.vista.usbcamerax.capture.FocusDetector;
import it.vista.usbcamerax.capture.ImageEnhancer;
import it.vista.usbcamerax.example.Engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/** The serial board through UsbService, and the rules those jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class SerialBoardTest {

    @Test
    public void lightSelectResendsTheModeAtTheIrLevel() throws Exception {
        Rig rig = new Rig();
        ShadowUsbDeviceConnection board = rig.plugBoard();
        assertTrue(rig.notified("notification").contains("USB Ready"));
        // only the service's first scan, of an empty list, found no board
        assertEquals(1, Collections.frequency(rig.notified("notification"), "No USB connected"));
        // An IR level of 3 writes a five-byte command.
        assertEquals("ok", rig.engine.call("IR_LEVEL", Rig.value(3)));
        assertArrayEquals(new byte[]{19, 26, 32, 48, 64}, Rig.written(board));
        // Changing the light selection sends the mode again at the IR level already set; the
        // result is six bytes this time.
        assertEquals("ok", rig.engine.call("LIGHT_SELECT", Rig.value(0)));
        assertArrayEquals(new byte[]{19, 35, 26, 42, 48, 64}, Rig.written(board));
    }

    @Test
    public void ledCommandsAnswerErrorWithNoBoundService() {
        Engine engine = new Engine();
        // No looper run has happened yet, so no service is bound and LED commands answer "error".
        assertEquals("error", engine.call("FIXATION", Rig.value(1)));
        // Lets the pending service binding finish before the test ends.
        engine.idle();
    }

    @Test
    public void batteryRequestAndReplyGiveTheBatteryBand() throws Exception {
        Rig rig = new Rig();
        ShadowUsbDeviceConnection board = rig.plugBoard();
        rig.engine.call("BATTERY", null);
        // A BATTERY request writes the single byte 0x8F.
        assertArrayEquals(new byte[]{(byte) 0x8F}, Rig.written(board));
        // A reply of 38 is placed in battery band "1".
        rig.reply(board, 38);
        assertEquals(List.of("1"), rig.notified("battery"));
    }

    @Test
    public void theCaptureButtonStartsACapture() throws Exception {
        Rig rig = new Rig();
        ShadowUsbDeviceConnection board = rig.plugBoard();
        UVCCamera.scene = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        rig.startCamera();
        // A reply of 16 works as the capture button: it starts flashing and a capture, and it
        // sends no battery event.
        rig.reply(board, 16);
        assertTrue(rig.state().isFlashing());
        assertTrue(rig.handler().checkstatus());
        assertTrue(rig.notified("battery").isEmpty());
    }

    @Test
    public void permissionRefusedAndDetachAreNotified() throws Exception {
        Rig rig = new Rig();
        rig.plugBoard();
        // A camera detach must not report "USB disconnected"; only the board's detach does.
        rig.broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, rig.camera, false);
        assertFalse(rig.notified("notification").contains("USB disconnected"));
        rig.broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, rig.board, false);
        assertTrue(rig.notified("notification").contains("USB disconnected"));
        // A refused permission answer for the board is reported as well.
        rig.broadcast(Rig.PERMISSION, rig.board, false);
        assertTrue(rig.notified("notification").contains("USB Permission not granted"));
    }

    @Test
    public void aDestroyedServiceNoLongerHearsTheBoard() throws Exception {
        Rig rig = new Rig();
        rig.plugBoard();
        // After onDestroy the service's receiver no longer hears the board's detach.
        rig.service().onDestroy();
        rig.broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, rig.board, false);
        assertFalse(rig.notified("notification").contains("USB disconnected"));
    }

    @Test
    public void aBoardWithoutBulkEndpointsIsNotSupported() throws Exception {
        Rig rig = new Rig();
        // It has the board's vendor id but no bulk endpoints, so createUsbSerialDevice finds no
        // usable interface and returns null.
        UsbDevice device = Rig.device("/dev/bus/usb/001/009", 0x10c4, false);
        org.robolectric.Shadows.shadowOf(rig.usbManager).addOrUpdateUsbDevice(device, true);
        rig.broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, device, true);
        rig.broadcast(Rig.PERMISSION, device, true);
        // Opening runs off the main thread, so each poll drains the looper until the report
        // arrives or time runs out.
        Rig.waitFor(() -> {
            rig.engine.idle();
            return rig.notified("notification").contains("USB device not supported");
        });
        assertTrue(rig.notified("notification").contains("USB device not supported"));
    }

    @Test
    public void commandBytesKeepToTheirTablesAndLevels() throws Exception {
        Rig rig = new Rig();
        ShadowUsbDeviceConnection board = rig.plugBoard();
        rig.engine.call("FIXATION", Rig.value(8));
        assertArrayEquals(new byte[]{97, 80}, Rig.written(board));
        // A Long value is accepted the same way an Integer is.
        rig.engine.call("FIXATION", Rig.value(2L));
        assertArrayEquals(new byte[]{97, 82, 97}, Rig.written(board));
        // A double 12.0 and a negative -4 still produce a five-byte command, each with its own
        // first byte, so out-of-range or non-integer values do not fail.
        rig.engine.call("IR_LEVEL", Rig.value(12.0));
        assertArrayEquals(new byte[]{25, 26, 32, 48, 64}, Rig.written(board));
        rig.engine.call("IR_LEVEL", Rig.value(-4));
        assertArrayEquals(new byte[]{17, 26, 32, 48, 64}, Rig.written(board));
        rig.engine.call("LIGHT_SELECT", Rig.value(2.0));
        assertArrayEquals(new byte[]{33, 26, 42, 48, 64}, Rig.written(board));
        // IR_SWITCH with false writes three bytes, and FLASH writes one.
        rig.engine.call("IR_SWITCH", Rig.value(false));
        assertArrayEquals(new byte[]{16, 32, 80}, Rig.written(board));
        rig.engine.call("FLASH", null);
        assertArrayEquals(new byte[]{114}, Rig.written(board));
    }

    @Test
    public void boardRepliesFallIntoBatteryBandsAndALockedButtonIsIgnored() {
        Rig rig = new Rig();
        List<String> sent = new ArrayList<>();
        // The handler is built directly; its sender records each event as "type:body".
        CameraMessageHandler handler = new CameraMessageHandler(rig.engine.activity, rig.state(), null,
                (body, type) -> sent.add(type + ":" + body));
        // Replies 36, 37, 39 and 40 fall in battery bands 0, 1, 1 and 2, matching the assertion
        // below.
        for (String reply : new String[]{"36", "37", "39", "40"}) {
            handler.handleMessage(Message.obtain(handler, 0, reply));
        }
        // While locked, a button reply of 16 sends nothing, and a message with what 1 sends
        // nothing either.
        rig.state().setLocked(true);
        handler.handleMessage(Message.obtain(handler, 0, "16"));
        handler.handleMessage(Message.obtain(handler, 1, "40"));
        assertEquals(List.of("battery:0", "battery:1", "battery:1", "battery:2"), sent);
    }

    @Test
    public void enhanceModesEqualizeLightnessOrPassPixelsThrough() {
        new FocusDetector(null, null, null);
        // Red and green rise from 100 to 115 across x and blue rises across y, so the red
        // difference between corners (63,63) and (0,0) is 15.
        Bitmap dull = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                dull.setPixel(x, y, Color.rgb(100 + x / 4, 100 + x / 4, 100 + y / 4));
            }
        }
        // NOENHANCE passes pixels through unchanged.
        assertEquals(dull.getPixel(40, 20), ImageEnhancer.enhance(dull, ImageEnhancer.EnhanceMode.NOENHANCE).getPixel(40, 20));
        for (ImageEnhancer.EnhanceMode mode : new ImageEnhancer.EnhanceMode[]{ImageEnhancer.EnhanceMode.HE, ImageEnhancer.EnhanceMode.CLAHE}) {
            Bitmap out = ImageEnhancer.enhance(dull, mode);
            // HE and CLAHE must widen that red difference of 15 to more than 16, and they must
            // change the sampled pixel.
            int spread = Color.red(out.getPixel(63, 63)) - Color.red(out.getPixel(0, 0));
            assertTrue(mode + " spread " + spread, spread > 16);
            assertNotEquals(dull.getPixel(40, 20), out.getPixel(40, 20));
        }
    }
}
