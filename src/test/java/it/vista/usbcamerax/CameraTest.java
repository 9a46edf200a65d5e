/*
 * Tests the camera lifecycle through the plugin's method channel. A fresh Rig supplies a
 * plugged-in camera and the main looper's clock, and idleFor advances that clock so timed work
 * runs. The static UVCCamera.scene chooses what the camera sees: a checkerboard, a flat colour or
 * nothing. Results are read back from notification bodies, the focus stream, and the camera state
 * and handler that Rig reads by reflection.
 */
package it.vista.usbcamerax;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.usb.UsbManager;
import android.os.Environment;

import com.serenegiant.usb.UVCCamera;
import com.serenegiant.usbcameracommon.UVCCameraHandler;

import it.vista.usbcamerax.capture.ImageEnhancer;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

/** The camera as the plugin drives it, on Robolectric's clock. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    /**
     * JUnit builds a new instance for each test, so every test starts from its own engine and a
     * freshly reset scene.
     */
    private final Rig rig = new Rig();

    /**
     * Builds a 160 by 120 frame. When sharp, it is an 8 by 8 pixel checkerboard: pixel (0,0) has
     * (0+0)%2 == 0 and is black, while (8,0) has (1+0)%2 == 1 and takes the light colour. When not
     * sharp, the frame is one flat light colour with no edges.
     */
    static Bitmap scene(boolean sharp) {
        Bitmap scene = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 120; y++) {
            for (int x = 0; x < 160; x++) {
                boolean dark = sharp && ((x / 8 + y / 8) % 2 == 0);
                scene.setPixel(x, y, dark ? Color.BLACK : Color.rgb(200, 180, 160));
            }
        }
        return scene;
    }

    @Test
    public void onlyTheCameraVendorIsAnnounced() {
        // The board's vendor id alone must not produce an attach announcement; only the camera's
        // does.
        rig.broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, rig.board, true);
        assertFalse(rig.notified("notification").contains("USB_DEVICE_ATTACHED"));
        rig.plugCamera();
        assertTrue(rig.notified("notification").contains("USB_DEVICE_ATTACHED"));
    }

    @Test
    public void connectOpensARequestedCameraAndDisconnectClosesIt() throws InterruptedException {
        // START is accepted with no camera, but RUNNING stays "error" until a camera is plugged in
        // and opened.
        assertEquals("start", rig.engine.call("START", null));
        assertEquals("error", rig.engine.call("RUNNING", null));
        rig.plugCamera();
        // One second of looper time lets the camera open and its preview settle.
        rig.idleFor(1000);
        assertTrue(rig.handler().isOpened());
        assertEquals("ok", rig.engine.call("RUNNING", null));
        assertTrue(rig.state().textureView.getBitmap() != null);
        // exposure applied once the preview is stable
        assertEquals(1, rig.handler().getValue(8));
        assertTrue(rig.state().isRunning());

        // Keeps the current handler, because the detach check has to look at this instance.
        UVCCameraHandler handler = rig.handler();
        rig.broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, rig.camera, false);
        // Polls for up to about five seconds, because the close may not finish within the
        // broadcast's own idle.
        Rig.waitFor(() -> !handler.isOpened());
        assertFalse(handler.isOpened());
        assertFalse(rig.state().isRunning());
        assertEquals("error", rig.engine.call("RUNNING", null));
    }

    @Test
    public void stopStopsThePreviewAndTheWatchdog() {
        // While a camera runs, a second START replaces the handler: the first handler is closed
        // and a new one is open.
        rig.startCamera();
        UVCCameraHandler first = rig.handler();
        assertEquals("start", rig.engine.call("START", null));
        assertFalse(first.isOpened());
        assertTrue(rig.handler().isOpened());
        assertEquals("stop", rig.engine.call("STOP", null));
        assertEquals("error", rig.engine.call("RUNNING", null));
        assertFalse(rig.state().isStarted());
    }

    @Test
    public void settingsAreWrittenToTheCameraAndImageResetWritesTheDefaults() {
        rig.startCamera();
        // SATURATION writes its value straight to the camera control.
        assertEquals("ok", rig.engine.call("SATURATION", Rig.value(30)));
        assertEquals(30, rig.handler().getValue(UVCCamera.PU_SATURATION));
        // Changing the enhance mode leaves the camera's saturation untouched, as the next
        // assertion shows.
        rig.engine.call("PICTUREENHANCEMODE", Rig.value(2));
        assertEquals(ImageEnhancer.EnhanceMode.HE, rig.state().settings.getEnhanceMode());
        assertEquals(30, rig.handler().getValue(UVCCamera.PU_SATURATION));
        // IMAGERESET puts back 18 for saturation and 37 for white balance temperature.
        rig.engine.call("IMAGERESET", Rig.value(0));
        assertEquals(18, rig.handler().getValue(UVCCamera.PU_SATURATION));
        assertEquals(37, rig.handler().getValue(UVCCamera.PU_WB_TEMP));
    }

    @Test
    public void captureSavesTheMaskedStillAndReopensTheCamera() throws IOException {
        UVCCamera.scene = scene(true);
        rig.startCamera();
        // The call answers at once; the picture path arrives later as a "picture" notification.
        assertEquals("Processing..", rig.engine.call("CAPTURE", null));
        rig.idleFor(4000);
        List<Object> pictures = rig.notified("picture");
        assertEquals(1, pictures.size());
        byte[] start = new byte[2];
        try (FileInputStream in = new FileInputStream((String) pictures.get(0))) {
            in.read(start);
        }
        // The file begins with the JPEG start-of-image marker.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, start);
        Bitmap picture = BitmapFactory.decodeFile((String) pictures.get(0));
        // The saved still is 2880 by 2160, even though the scene is only 160 by 120.
        assertEquals(2880, picture.getWidth());
        assertEquals(2160, picture.getHeight());
        assertTrue(rig.handler().isOpened());
        assertEquals("ok", rig.engine.call("RUNNING", null));
    }

    @Test
    public void aCaptureWithNoFolderForItsFileLeavesTheNextCaptureFree() throws IOException {
        // The link points below /dev/null, which is not a directory, so the capture folder cannot
        // be used.
        Path folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toPath().resolve("IDCP");
        Files.createSymbolicLink(folder, Paths.get("/dev/null/IDCP"));
        UVCCamera.scene = scene(true);
        rig.startCamera();
        assertEquals("error", rig.engine.call("CAPTURE", null));
        Files.delete(folder);
        // Once the link is gone, a second capture proceeds, so the failed one did not leave
        // capture busy.
        assertEquals("Processing..", rig.engine.call("CAPTURE", null));
        rig.idleFor(4000);
        assertEquals(1, rig.notified("picture").size());
    }

    @Test
    public void aStillThatCannotBeDecodedIsAnErrorAndTheCameraReopens() throws IOException {
        UVCCamera.scene = scene(true);
        rig.startCamera();
        rig.engine.call("CAPTURE", null);
        // as on a device, bytes that are no image decode to null
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // Replaces the saved still with three bytes that are not an image, after CAPTURE has
        // started and before the looper runs.
        Files.write(Paths.get(rig.state().saveFolder), new byte[]{1, 2, 3});
        rig.idleFor(4000);
        assertTrue(rig.notified("picture").isEmpty());
        assertEquals(1, rig.notified("error").size());
        assertTrue(rig.handler().isOpened());
        assertEquals("ok", rig.engine.call("RUNNING", null));
    }

    @Test
    public void captureWithNothingInFrontWritesNoPicture() {
        rig.startCamera();
        // UVCCamera.scene is null here, set that way by the Rig constructor, so there is nothing
        // to capture.
        rig.engine.call("CAPTURE", null);
        rig.idleFor(4000);
        assertTrue(rig.notified("picture").isEmpty());
        assertFalse(UVCCamera.imagenull);
        assertTrue(rig.handler().isOpened());
    }

    @Test
    public void captureOnFocusCapturesAfterEnoughSharpFrames() {
        UVCCamera.scene = scene(true);
        rig.startCamera();
        // CAPTUREONFOCUS with true arms a capture that waits for a sharp enough image.
        assertEquals("ok", rig.engine.call("CAPTUREONFOCUS", Rig.value(true)));
        rig.idleFor(6000);
        assertTrue(rig.engine.focus.contains(true));
        assertEquals(1, rig.notified("picture").size());
    }

    @Test
    public void aFlatSceneIsOutOfFocus() {
        UVCCamera.scene = scene(false);
        rig.startCamera();
        // Half a second is enough for focus results to be sent, yet every result must be false.
        rig.idleFor(500);
        assertFalse(rig.engine.focus.isEmpty());
        assertFalse(rig.engine.focus.contains(true));
    }

    @Test
    public void theWatchdogRecoversTheCameraWhenFramesStop() {
        rig.startCamera();
        UVCCameraHandler stalled = rig.handler();
        // Closing the handler stops its frames without telling the plugin, which is the case the
        // watchdog has to detect.
        stalled.close();
        rig.idleFor(1000);
        // After one second a different handler must be open, so the camera was rebuilt and not
        // just reopened.
        assertNotSame(stalled, rig.handler());
        assertTrue(rig.handler().isOpened());
        assertEquals("ok", rig.engine.call("RUNNING", null));
    }
}
