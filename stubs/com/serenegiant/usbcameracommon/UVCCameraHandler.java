// Stand-in for the UVC camera library's camera handler (the device maker's own fork, which no
// registry serves): only the members this plugin calls. Frames and stills are made from
// UVCCamera.scene, scaled to the size asked for.
package com.serenegiant.usbcameracommon;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;
import com.serenegiant.widget.UVCCameraTextureView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class UVCCameraHandler {
    private final UVCCameraTextureView view;
    private final int width;
    private final int height;
    private final int frameRate;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile USBMonitor.UsbControlBlock block;
    private volatile boolean previewing;
    private volatile boolean stillDone;
    private Bitmap frameScene;
    private Bitmap frame;

    private UVCCameraHandler(UVCCameraTextureView view, int width, int height, int frameRate) {
        this.view = view;
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
    }

    public static UVCCameraHandler createHandler(Activity activity, UVCCameraTextureView view, int encoderType,
                                                 int width, int height, int frameRate, int zoom) {
        return new UVCCameraHandler(view, width, height, frameRate);
    }

    public void open(USBMonitor.UsbControlBlock ctrlBlock) {
        block = ctrlBlock;
    }

    public boolean isOpened() {
        return block != null;
    }

    public void close() {
        previewing = false;
        mainHandler.removeCallbacks(frameTask);
        block = null;
    }

    public void release() {
        close();
    }

    /** Delivers a frame to the view at the frame rate, on the main looper, until close. */
    public void startPreview(Surface surface) {
        if (!isOpened()) return;
        previewing = true;
        mainHandler.post(frameTask);
    }

    private final Runnable frameTask = new Runnable() {
        @Override
        public void run() {
            if (!previewing) return;
            view.onFrame(currentFrame());
            mainHandler.postDelayed(this, 1000 / frameRate);
        }
    };

    private Bitmap currentFrame() {
        Bitmap scene = UVCCamera.scene;
        if (frame == null || scene != frameScene) {
            frameScene = scene;
            frame = scene == null ? Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                    : Bitmap.createScaledBitmap(scene, width, height, true);
        }
        return frame;
    }

    /** A control's value; 0 while the camera is not open. */
    public int getValue(int id) {
        USBMonitor.UsbControlBlock b = block;
        if (b == null) return 0;
        synchronized (b) {
            Integer value = b.controls.get(id);
            return value == null ? 0 : value;
        }
    }

    public void setValue(int id, int value) {
        USBMonitor.UsbControlBlock b = block;
        if (b == null) return;
        synchronized (b) {
            b.controls.put(id, value);
        }
    }

    /**
     * Still mode: the preview stops and the scene is written as a w by h JPEG at path; with
     * nothing in front of the camera, imagenull is set and no file is written.
     */
    public void captureStill(int w, int h, String path) {
        previewing = false;
        mainHandler.removeCallbacks(frameTask);
        stillDone = false;
        Bitmap scene = UVCCamera.scene;
        if (scene == null) {
            UVCCamera.imagenull = true;
        } else {
            try (OutputStream out = new FileOutputStream(path)) {
                Bitmap.createScaledBitmap(scene, w, h, true).compress(Bitmap.CompressFormat.JPEG, 95, out);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        stillDone = true;
    }

    /** Whether the last still capture has finished. */
    public boolean checkstatus() {
        return stillDone;
    }
}
