/*
 * Samples the preview frame rate on each pass, posted to the main thread through ThreadHelper, and
 * reacts to it. Below 10 fps it either drives the flash, snapshot and masking sequence or counts
 * low passes until it can close and reset the camera and call the restarter. At or above 10 fps it
 * checks focus and, after enough healthy passes, reapplies camera settings while the state is not
 * running. The counters persist across passes, and the loop continues only while the state reports
 * started.
 */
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

    private final CameraState cameraState;
    private final EventSender notificationSender;
    private FocusDetector focusDetector;
    private final UsbService usbService;
    private final EventSender focusSender;

    /**
     * Consecutive low-fps passes outside flashing; a healthy pass clears it.
     */
    private int noViewStreak = 0;
    /**
     * Counts threshold hits while the camera is not yet stopping; it is never reset here.
     */
    private int waitCount = 0;
    /**
     * Healthy passes since construction or the last restart; they need not be consecutive.
     */
    private int stableFrames = 0;

    public FpsWatchdog(WeakReference<Activity> activity, CameraState cameraState, UsbService usbService, ThreadHelper scheduler, CompletionListener restarter, EventSender notificationSender, EventSender focusSender) {
        this.cameraState = cameraState;
        this.usbService = usbService;
        this.scheduler = scheduler;
        this.restarter = restarter;
        this.notificationSender = notificationSender;
        this.focusSender = focusSender;
        this.focusDetector = new FocusDetector(activity, cameraState, focusSender);
    }

    @Override
    public void run() {
        Log.d("check fps", "is call?");
        UVCCameraTextureView tv = cameraState.textureView;
        if (tv != null) {
            String txt;
            // Refreshes the measurement so the getFps read below is current.
            tv.updateFps();
            if (cameraState.textureView.getFps() < 10.0f) {
                txt = "No view/"+noViewStreak;
                Log.d("lets check fps", txt);
                if (cameraState.isFlashing()) {
                    // The first low pass while flashing schedules the flash; later ones start
                    // masking once the handler status check passes, and the dirty flag keeps
                    // masking from starting twice.
                    if (!cameraState.isSnapshotDone()) {
                        cameraState.markSnapshotDone();
                        CameraUtils.scheduleFlash(cameraState, usbService);
                        cameraState.setDirty(false);
                    } else if (cameraState.cameraHandler.checkstatus() && !cameraState.isDirty()) {
                        txt = "handler try masking";
                        Log.d("lets check fps6", txt);
                        cameraState.setDirty(true);
                        CaptureController.startMasking(cameraState, restarter, notificationSender);
                        // Clearing started ends the loop, because this pass no longer reposts
                        // itself.
                        cameraState.setStarted(false);
                    } else {
                        txt = "check & mask = /"+cameraState.isDirty();
                        Log.d("lets check fps", txt);
                    }
                } else {
                    // The streak is incremented after this test, so the third consecutive low pass
                    // sees 2. That sets it to 0 and then 1, so later checks fall on every second
                    // pass. While idle, the streak grows past 2 and cannot match again until a
                    // healthy pass clears it.
                    if (noViewStreak == 2 && !cameraState.isIdle()) {
                        noViewStreak = 0;
                        if (cameraState.isStopping()) {
                            Log.d("lets check fps2", "ready for restart");
                            cameraState.cameraHandler.close();
                            cameraState.reset();
                            restarter.onComplete();
                            // Restarting the count means settings wait for six more healthy
                            // passes.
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
                focusDetector.checkFocus();
                stableFrames++;
                // Once past 5, settings are applied again on each healthy pass while the camera is
                // opened and the state is not running.
                if (stableFrames > 5) {
                    if (!cameraState.isRunning()) {
                        txt = "move to adjust";
                        Log.d("lets Exposure / Gain", txt);
                        if (cameraState.cameraHandler.isOpened()) {
                            CameraUtils.applyCameraSettings(cameraState);
                        }
                    }
                }
            }
        }
        if (cameraState.isStarted()) {
            // Repeats every 50 ms, about 20 passes a second.
            scheduler.postOnMain(this, 50);
        }
    }
}
