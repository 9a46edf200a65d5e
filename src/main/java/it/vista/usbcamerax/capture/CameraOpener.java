package it.vista.usbcamerax.capture;

import android.app.Activity;
import android.hardware.usb.UsbDevice;
import android.os.Handler;

import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usbcameracommon.UVCCameraHandler;
import com.serenegiant.widget.UVCCameraTextureView;

import java.lang.ref.WeakReference;

/**
 * Reopens the USB camera at 640x480 or 1280x960, depending on the camera state.
 *
 * <p>If the camera state is focusing, the camera is opened at 640x480 after 100 ms.
 * Otherwise it is opened at 1280x960 after 100 ms, and after 200 ms the state is
 * set to focusing and the sequence is run again.
 */
public class CameraOpener implements CompletionListener {
	/**
	 * Static and non-final: shared by every instance.
	 */
	private static int CAMERA_WIDTH = 640;
	private static int CAMERA_HEIGHT = 480;

	private static int HI_CAMERA_WIDTH = 1280;
	private static int HI_CAMERA_HEIGHT = 960;

	/**
	 * Held weakly so pending posts do not keep the activity alive; get() may return null later.
	 */
	private final WeakReference<Activity> activityRef;
	private final CameraState camera;
	private final UVCCameraTextureView textureView;
	private final USBMonitor usbMonitor;
	private UsbDevice device;

	public CameraOpener(Activity activity, CameraState camera, USBMonitor usbMonitor, UsbDevice device, UVCCameraTextureView textureView) {
		this.activityRef = new WeakReference<>(activity);
		this.camera = camera;
		this.usbMonitor = usbMonitor;
		this.device = device;
		this.textureView = textureView;
	}

	/** Open the camera at 640x480. */
	private void openLowResolution() {
		camera.cameraHandler = UVCCameraHandler.createHandler(activityRef.get(), textureView, 1, CAMERA_WIDTH, CAMERA_HEIGHT, 120, 1);
		usbMonitor.requestPermission(device);
	}

	/** Open the camera at 1280x960. */
	private void openHighResolution() {
		camera.cameraHandler = UVCCameraHandler.createHandler(activityRef.get(), textureView, 1, HI_CAMERA_WIDTH, HI_CAMERA_HEIGHT, 60, 1);
		usbMonitor.requestPermission(device);
	}

	/** Mark the camera state as focusing and run the open sequence again. */
	private void openFallback() {
		// Setting focusing first makes the repeated call take the low-resolution branch, so the
		// chain stops after one repeat.
		camera.setFocusing(true);
		this.onComplete();
	}

	@Override
	public void onComplete() {
		// The current camera is released before any reopen, which makes a new handler.
		if (camera.cameraHandler != null) {
			camera.cameraHandler.release();
		}
		// Bound to the calling thread's looper.
		Handler handler = new Handler();
		Runnable runnable;
		long delay;
		// Focusing: one 640x480 open at 100 ms. Otherwise 1280x960 opens at 100 ms, then at 200 ms
		// openFallback closes it and schedules 640x480 at 300 ms.
		if (camera.isFocusing()) {
			runnable = () -> this.openLowResolution();
			delay = 100;
		} else {
			handler.postDelayed(() -> this.openHighResolution(), 100);
			runnable = () -> this.openFallback();
			delay = 200;
		}
		handler.postDelayed(runnable, delay);
	}

	public void setDevice(UsbDevice device) {
		this.device = device;
	}
}
