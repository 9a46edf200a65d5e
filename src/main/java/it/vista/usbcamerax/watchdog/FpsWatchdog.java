package it.vista.usbcamerax.watchdog;

import android.app.Activity;
import android.util.Log;

import com.serenegiant.widget.UVCCameraTextureView;

import it.vista.usbcamerax.UsbService;
import it.vista.usbcamerax.notification.EventSender;
import it.vista.usbcamerax.capture.CameraState;
import it.vista.usbcamerax.capture.CameraUtils;
import it.vista.usbcamerax.capture.CaptureController;
import it.vista.usbcamerax.capture.CompletionListener;
import it.vista.usbcamerax.capture.FocusDetector;
import it.vista.usbcamerax.capture.ThreadHelper;

import java.lang.ref.WeakReference;

/**
 * Periodically checks the preview frame rate and tries to recover the camera when it drops,
 * rescheduling itself every 50 ms while the camera state reports it is started.
 */
public class FpsWatchdog implements Runnable {

    private final CompletionListener restarter;
    private final ThreadHelper scheduler;

    private final CameraState controller;
    private final EventSender maskSettings;
    private FocusDetector exposureAdjuster;
    private final UsbService usbService;
    private final EventSender exposureSettings;

    private int noViewStreak = 0;
    private int waitCount = 0;
    private int stableFrames = 0;

    public FpsWatchdog(WeakReference<Activity> activity, CameraState controller, UsbService usbService, ThreadHelper scheduler, CompletionListener restarter, EventSender maskSettings, EventSender settings) {
        this.controller = controller;
        this.usbService = usbService;
        this.scheduler = scheduler;
        this.restarter = restarter;
        this.maskSettings = maskSettings;
        this.exposureSettings = settings;
        this.exposureAdjuster = new FocusDetector(activity, controller, exposureSettings);
    }

    @Override
    public void run() {
        Log.d("check fps", "is call?");
        UVCCameraTextureView tv = controller.textureView;
        if (tv != null) {
            String txt;
            tv.updateFps();
            // A reading under 10 fps counts as "no view"; anything at or above resets the streak
            // and counts as a stable reading.
            if (controller.textureView.getFps() < 10.0f) {
                txt = "No view/"+noViewStreak;
                Log.d("lets check fps", txt);
                if (controller.isFlashing()) {
                    // While flashing, the first low reading reopens the camera. Later ones start
                    // masking only once, since the dirty flag guards it.
                    if (!controller.isSnapshotDone()) {
                        controller.markSnapshotDone();
                        CameraUtils.scheduleFlash(controller, usbService);
                        controller.setDirty(false);
                    } else if (controller.cameraHandler.checkstatus() && !controller.isDirty()) {
                        txt = "handler try masking";
                        Log.d("lets check fps6", txt);
                        controller.setDirty(true);
                        CaptureController.startMasking(controller, restarter, maskSettings);
                        // Clearing the started flag makes the check at the end skip the repost, so
                        // this ends the watchdog loop.
                        controller.setStarted(false);
                    } else {
                        txt = "check & mask = /"+controller.isDirty();
                        Log.d("lets check fps", txt);
                    }
                } else {
                    // Streak trace: 0→1→2, the third consecutive low reading acts, resets to 0,
                    // then the increment below makes it 1, so later actions come every second low
                    // reading. If idle at 2, the streak passes 2 and never acts until a good
                    // reading resets it.
                    if (noViewStreak == 2 && !controller.isIdle()) {
                        noViewStreak = 0;
                        if (controller.isStopping()) {
                            Log.d("lets check fps2", "ready for restart");
                            controller.cameraHandler.close();
                            controller.reset();
                            restarter.onComplete();
                            // Exposure adjustment waits again for more than five good readings
                            // after a restart.
                            stableFrames = 0;
                        } else {
                            waitCount++;
                            txt = "No view and wait/"+waitCount;
                            Log.d("lets check fps3", txt);

                        }
                    } else {
                        txt = "what this?";
                        Log.d("lets check fps3", txt);
                    }
                    noViewStreak++;
                }

            } else {
                noViewStreak = 0;
                exposureAdjuster.checkFocus();
                stableFrames++;
                // Adjustment starts on the sixth stable reading, counted since construction or the
                // last restart; low readings do not reset the count.
                if (stableFrames > 5) {
                    if (!controller.isRunning()) {
                        txt = "move to adjust";
                        Log.d("lets Exposure / Gain", txt);
                        if (controller.cameraHandler.isOpened()) {
                            CameraUtils.applyCameraSettings(controller);
                        }
                    }
                }
            }
        }
        // The repost happens even when no texture view is set, so the watchdog keeps polling until
        // one appears.
        if (controller.isStarted()) {
            scheduler.postOnMain(this, 50);
        }
    }
}
