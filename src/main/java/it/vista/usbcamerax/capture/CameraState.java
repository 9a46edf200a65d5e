/*
 * Holds the camera's flags and handles, passed by reference to the plugin, helpers and watchdog so
 * all of them see one copy. A capture starts with startCapture and ends with stopRunning or reset,
 * and endFlash returns to idle after a flash. Connection is derived from controlBlock rather than
 * stored as a flag.
 */
package it.vista.usbcamerax.capture;

import android.content.res.Resources;

import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usbcameracommon.UVCCameraHandler;
import com.serenegiant.widget.UVCCameraTextureView;

import it.vista.usbcamerax.CameraConfig;

/**
 * Camera flags shared by the main thread, the worker and the watchdog. Setters and multi-flag
 * transitions are synchronized; getters read the volatile fields without locking.
 */
public class CameraState {

    /**
     * Set by startCamera after the preview starts and cleared by stopCamera; a disconnect leaves
     * it set. FocusDetector does nothing while it is false.
     */
    private volatile boolean started;

    /**
     * Set by START and cleared by STOP. A disconnect keeps it, which is why the next onConnect
     * reopens the camera.
     */
    private volatile boolean openRequested;
    private volatile boolean running;
    /**
     * Set together with running by startCapture and cleared with it by stopRunning and reset.
     * FocusDetector checks focus only while both are set.
     */
    private volatile boolean stopping;
    private volatile boolean idle;

    private volatile boolean locked;
    private volatile boolean dirty;

    private volatile boolean recording;

    private volatile boolean focusing;
    private volatile boolean flashing;
    private volatile boolean captureRequested;
    private volatile boolean snapshotDone;

    /**
     * lightLevel and saveFolder are plain public fields, written and read without the lock the
     * flags use.
     */
    public int lightLevel;
    public String saveFolder;

    /**
     * Read after PermissionHelper runs in initCamera, which clears it once the CAMERA permission
     * request is made.
     */
    public boolean permissionPending;
    public UVCCameraHandler cameraHandler;
    public UVCCameraTextureView textureView;
    public Resources resources;
    public CameraSettings settings;
    /**
     * Set in onConnect and nulled in onDisconnect; isConnected is true exactly while it is
     * non-null.
     */
    public USBMonitor.UsbControlBlock controlBlock;
    public boolean debugMode;
    public boolean saving;

    private volatile boolean standby;

    /**
     * Starts at 1 and changes only through setMode.
     */
    private int mode = 1;

    /**
     * cameraConfig is not stored. lightLevel starts at 3, and a null saveFolder falls back to a
     * fixed relative path.
     */
    public CameraState(Resources resources, UVCCameraHandler eyeHandler,
                       UVCCameraTextureView textureEye, CameraConfig cameraConfig,
                       String saveFolder) {
        this.openRequested = false;
        this.captureRequested = false;
        this.lightLevel = 3;
        this.resources = resources;
        this.cameraHandler = eyeHandler;
        this.textureView = textureEye;
        this.saveFolder = (saveFolder == null ? "testfolder/noeye" : saveFolder);
    }

    /**
     * Resets camera to its default state.
     */
    public synchronized void reset() {
        this.stopping = false;
        this.running = false;
        this.idle = true;
    }

    public synchronized void setIdle(boolean idle) {
        this.idle = idle;
    }

    public synchronized void setStarted(boolean started) {
        this.started = started;
    }

    public synchronized void setCaptureRequested(boolean captureRequested) {
        this.captureRequested = captureRequested;
    }

    public synchronized void setLocked(boolean locked) {
        this.locked = locked;
    }

    public synchronized void setMode(int mode) {
        this.mode = mode;
    }

    public synchronized void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * Starts a capture cycle: running and stopping are set, idle is cleared, and the recording,
     * flashing and snapshotDone flags of the last cycle are cleared.
     * CameraUtils.applyCameraSettings calls it before writing the control values.
     */
    public synchronized void startCapture() {
        this.running = true;
        this.stopping = true;
        this.idle = false;
        this.recording = false;
        this.flashing = false;
        this.snapshotDone = false;
    }

    public int getMode() {
        return mode;
    }

    public boolean isConnected() {
        return controlBlock != null;
    }

    public boolean isOpenRequested() {
        return openRequested;
    }

    public boolean isFlashing() {
        return flashing;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isSnapshotDone() {
        return snapshotDone;
    }

    public boolean isStandby() {
        return standby;
    }

    public boolean isFocusing() {
        return focusing;
    }

    public boolean isRecording() {
        return recording;
    }

    public boolean isIdle() {
        return idle;
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isCaptureRequested() {
        return captureRequested;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isStopping() {
        return stopping;
    }

    public boolean isDirty() {
        return dirty;
    }

    /**
     * Ends a flash by clearing flashing and returning to idle in one locked step.
     */
    public synchronized void endFlash() {
        this.flashing = false;
        this.idle = true;
    }

    public synchronized void setOpenRequested(boolean openRequested) {
        this.openRequested = openRequested;
    }

    public synchronized void setFlashing(boolean flashing) {
        this.flashing = flashing;
    }

    public synchronized void setRunning(boolean running) {
        this.running = running;
    }

    /**
     * Unlike reset, this leaves idle as it is.
     */
    public synchronized void stopRunning() {
        this.stopping = false;
        this.running = false;
    }

    public synchronized void markSnapshotDone() {
        this.snapshotDone = true;
    }

    public synchronized void setStandby(boolean standby) {
        this.standby = standby;
    }

    // no-op
    public synchronized void setTextureMirror(boolean mirror) {
    }

    public synchronized void setFocusing(boolean focusing) {
        this.focusing = focusing;
    }

    public synchronized void setRecording(boolean recording) {
        this.recording = recording;
    }

}
