/*
 * Scores the sharpness of the live preview and reports it on the focus stream. While a capture is
 * requested, it fires the capture once focus has held for enough calls. Each checkFocus call crops
 * a centred square from the texture view's bitmap, optionally enhances it, runs an OpenCV
 * Laplacian over its gray version and compares the brightest edge pixel with the encoded threshold
 * from the settings.
 */
package it.vista.usbcamerax.capture;

import android.app.Activity;
import android.graphics.Bitmap;

import it.vista.usbcamerax.ControlCommand;
import it.vista.usbcamerax.EventType;
import it.vista.usbcamerax.notification.EventSender;

import java.lang.ref.WeakReference;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.CvType;
import org.opencv.imgproc.Imgproc;

public class FocusDetector {

    // Given
    private WeakReference<Activity> activityRef;
    private CameraState cameraState;
    private EventSender eventSink;

    // Variable & Calculated
    private int framesRemaining;
    /**
     * With the default 20, a requested capture fires on the 21st consecutive in-focus call.
     * In-focus calls with no request leave the count alone, and an out-of-focus call resets it.
     */
    private int framesPerCapture;

    static {
        // Loads OpenCV's native library once, when the class is first used, before any Mat is
        // created.
        System.loadLibrary("opencv_java3");
    }

    public FocusDetector(WeakReference<Activity> activityRef, CameraState cameraState, EventSender eventSink) {
        this(activityRef, cameraState, eventSink, 20);
    }

    public FocusDetector(WeakReference<Activity> activityRef, CameraState cameraState,
                         EventSender eventSink, int framesPerCapture) {
        this.activityRef = activityRef;
        this.cameraState = cameraState;
        this.eventSink = eventSink;
        framesRemaining = framesPerCapture;
        this.framesPerCapture = framesPerCapture;
    }

    public void checkFocus() {
        if (!cameraState.isStarted()) return;
        // Runs only during a capture cycle from startCapture (running and stopping both set), with
        // the handler open and no flash under way.
        if (!cameraState.isStopping() || !cameraState.isRunning() || !cameraState.cameraHandler.isOpened() || cameraState.isFlashing()) {
            return;
        }
        Bitmap nullableBitmap = cameraState.textureView.getBitmap();
        if (nullableBitmap == null) return;
        // The centred square has side height/√2: a 640 by 480 frame gives side 339, x 150 and y
        // 70.
        int squareSide = (int) Math.round(nullableBitmap.getHeight() / Math.sqrt(2));
        int x = Math.round((nullableBitmap.getWidth() - squareSide) / 2);
        int y = (int) Math.round((nullableBitmap.getHeight() / 2) * (1 - 1d / Math.sqrt(2)));
        Bitmap inputBitmap = Bitmap.createBitmap(nullableBitmap, x, y, squareSide, squareSide);
        if (cameraState.settings.getFocusEnhance() > 0) {
            inputBitmap = ImageEnhancer.enhance(inputBitmap, cameraState.settings.getEnhanceMode());
        }
        Bitmap argbBitmap = inputBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Mat mat = new Mat();
        Utils.bitmapToMat(argbBitmap, mat);

        Mat grayMat = new Mat();
        Imgproc.cvtColor(mat, grayMat, Imgproc.COLOR_BGR2GRAY);
        Mat edges = new Mat();
        // With an 8-bit output depth, negative Laplacian responses saturate to 0, so only one edge
        // polarity counts.
        Imgproc.Laplacian(grayMat, edges, CvType.CV_8U);

        Mat dst = new Mat();
        edges.convertTo(dst, CvType.CV_8U);
        Bitmap bmp = Bitmap.createBitmap(
                dst.cols(),
                dst.rows(),
                Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(dst, bmp);
        mat.release();
        grayMat.release();
        edges.release();
        dst.release();

        int area = bmp.getHeight()*bmp.getWidth();
        // The result is gray, so the signed ARGB ints of opaque pixels order by brightness:
        // 0xFF404040 beats the starting 0xFF000000.
        int max = 0xFF000000;
        int[] pixels = new int[area];
        bmp.getPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        for (int pixel : pixels) {
            if (pixel > max) max = pixel;
        }
        if (max > cameraState.settings.getFocusThresholdEncoded()) {
            eventSink.send(String.valueOf(true), EventType.Focus);
            // Because of the short-circuit, the count only moves while a capture is requested.
            if (!cameraState.isCaptureRequested() || framesRemaining-- > 0) return;
            cameraState.setCaptureRequested(false);
            CaptureController.execute(cameraState, activityRef.get(), ControlCommand.CAPTURE);
        } else {
            eventSink.send(String.valueOf(false), EventType.Focus);
        }
        framesRemaining = framesPerCapture;
    }
}
