/*
 * Takes still pictures from a UVC camera and turns each one into a saved, masked JPEG. execute
 * starts a capture by calling captureStill into a file path kept in CameraState. startMasking
 * later closes the camera, waits 2400 ms, and then either processes that file or deletes it when
 * UVCCamera.imagenull is set. Processing enhances the photo, draws it under a mask resource,
 * overwrites the same file, and sends a Picture or Error event. It then calls the
 * CompletionListener so the camera can be reopened.
 */
package it.vista.usbcamerax.capture;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.serenegiant.encoder.MediaMuxerWrapper;
import com.serenegiant.usb.UVCCamera;

import it.vista.usbcamerax.ButtonIds;
import it.vista.usbcamerax.CameraStatus;
import it.vista.usbcamerax.ControlCommand;
import it.vista.usbcamerax.EventType;
import it.vista.usbcamerax.notification.EventSender;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Controller for image capture operations.
 *
 * <p>Handles still image capture and post-capture processing with a mask overlay.
 */
public class CaptureController {

	/**
	 * Runs a command with no value, so CAPTUREONFOCUS sent through here always clears the
	 * capture-on-focus request.
	 */
	public static CameraStatus execute(CameraState cameraState, Activity activity, ControlCommand command) {
		return executeWithValue(cameraState, activity, command, null);
	}

	public static CameraStatus executeWithValue(CameraState cameraState, Activity activity, ControlCommand command, Object value) {
		switch (command) {
		case CAPTURE:
			// While capture on focus is requested, a direct CAPTURE does nothing and reports OK.
			if (cameraState.isCaptureRequested()) {
				return CameraStatus.OK;
			}
			if (PermissionHelper.requestStoragePermission(activity)) {
				return CameraStatus.ERROR_WRITE_PERMISSION;
			}
			// A still is taken only while the camera is stopping and no capture is already
			// flashing. Setting flashing first keeps a second CAPTURE from starting another one.
			// Either way the caller gets PROCESSING.
			if (cameraState.isStopping() && !cameraState.isFlashing()) {
				cameraState.setFlashing(true);
				// When saving is set, saveFolder already holds a path to reuse; otherwise a new
				// photo file is made.
				if (!cameraState.saving) {
					try {
						cameraState.saveFolder = CameraUtils.createPhotoFile().toString();
					} catch (NullPointerException e) {
						// No file could be made: the capture ends here, so the next one may start.
						cameraState.setFlashing(false);
						return CameraStatus.ERROR;
					}
				}
				// settings must already exist at this point; it supplies the 2880x2160 size.
				cameraState.cameraHandler.captureStill(cameraState.settings.getWidth(), cameraState.settings.getHeight(), cameraState.saveFolder);
			}
			return CameraStatus.PROCESSING;

		case CAPTUREONFOCUS:
			if (PermissionHelper.requestStoragePermission(activity)) {
				return CameraStatus.ERROR_WRITE_PERMISSION;
			}
			boolean captureOnFocus = false;
			// A null or non-Boolean value counts as false and clears the request.
			if (value != null && value instanceof Boolean) {
				captureOnFocus = (Boolean) value;
			}
			cameraState.setCaptureRequested(captureOnFocus);
			return CameraStatus.OK;

		default:
			return CameraStatus.ERROR;
		}
	}

	/**
	 * Process captured image: load from file, apply enhancement, overlay mask frame.
	 */
	private static void processCapture(CameraState cameraState, CompletionListener listener, EventSender eventSender) throws IOException {
		BitmapFactory.Options maskOptions = new BitmapFactory.Options();
		// With inScaled false the mask keeps its pixel size, so the output canvas matches the
		// resource exactly.
		maskOptions.inScaled = false;
		maskOptions.inDensity = cameraState.resources.getDisplayMetrics().densityDpi;

		Bitmap framePattern = BitmapFactory.decodeResource(cameraState.resources, ButtonIds.buttonId, maskOptions);
		Paint paint = new Paint();
		// DST_OVER draws each new bitmap behind what is already on the canvas, so the photo drawn
		// second lands under the mask drawn first.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));

		// Clearing saving makes the next CAPTURE create a fresh file instead of reusing
		// saveFolder.
		if (cameraState.saving) {
			cameraState.saving = false;
		}

		Log.d("--path--", cameraState.saveFolder);
		FileInputStream fis = null;
		BufferedInputStream bis = null;

		try {
			fis = new FileInputStream(cameraState.saveFolder);
			Log.d("result bitmap====", "call file + frame");
			bis = new BufferedInputStream(fis);
			Log.d("result bitmap====", "put buffer");
			Bitmap result = BitmapFactory.decodeStream(bis);
			Log.d("result bitmap====", "write bitmap");

			if (result == null) {
				Log.d("result bitmap====", "bitmap is null");
				// The flag outlives this failed attempt: the next successful processing clears it
				// and sets the state idle.
				cameraState.debugMode = true;
				throw new IOException("bitmap is null");
			}
			Log.d("result bitmap====", Integer.toString(result.getWidth()) + "/" + Integer.toString(result.getHeight()));
			Log.d("result mask====", Integer.toString(framePattern.getWidth()) + "/" + Integer.toString(framePattern.getHeight()));

			// The output takes the mask's size. The photo is drawn at the origin, so any part
			// beyond the mask's width or height is cut off.
			Bitmap outputBitmap = Bitmap.createBitmap(framePattern.getWidth(), framePattern.getHeight(), Bitmap.Config.ARGB_8888);
			Bitmap enhancedBitmap = ImageEnhancer.enhance(result, cameraState.settings.getEnhanceMode());
			Log.d("result size?====", Integer.toString(outputBitmap.getWidth()) + "/" + Integer.toString(outputBitmap.getHeight()));

			Canvas canvas = new Canvas();
			canvas.setBitmap(outputBitmap);
			Log.d("result canvas====", Integer.toString(canvas.getWidth()) + "/" + Integer.toString(canvas.getHeight()));
			canvas.drawBitmap(framePattern, 0.0f, 0.0f, paint);
			Log.d("result maskimage====", Integer.toString(canvas.getWidth()) + "/" + Integer.toString(canvas.getHeight()));
			canvas.drawBitmap(enhancedBitmap, 0.0f, 0.0f, paint);

			if (cameraState.debugMode) {
				cameraState.debugMode = false;
				cameraState.setIdle(true);
			}

			// The masked JPEG overwrites the captured file at the same path.
			String savedPath = saveBitmap(cameraState.saveFolder, outputBitmap, framePattern, paint);
			eventSender.send(savedPath, EventType.Picture);
			cameraState.setLocked(false);
			cameraState.cameraHandler.close();
			// Called last, after the camera is unlocked and closed; CameraOpener, for example,
			// releases and reopens the camera here.
			listener.onComplete();
		} catch (Exception e) {
			// A failed step sends an error event instead of a picture and ends the capture the same
			// way, so the camera is reopened.
			e.printStackTrace();
			eventSender.send(e.toString(), EventType.Error);
			cameraState.setLocked(false);
			// Any exception, runtime ones included, ends up here. Unlike the success path, the
			// handler is checked for null before it is closed.
			if (cameraState.cameraHandler != null) cameraState.cameraHandler.close();
			listener.onComplete();
		} finally {
			try {
				if (fis != null) fis.close();
				if (bis != null) bis.close();
				Log.d("change resolution again", "done!!");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Close the camera if a still capture is in progress, then process the
	 * captured image after a delay.
	 */
	public static void startMasking(CameraState cameraState, CompletionListener listener, EventSender eventSender) {
		// The camera is closed first only while a still is flashing; processing is scheduled in
		// every case.
		if (cameraState.isFlashing()) {
			cameraState.setRunning(false);
			if (cameraState.cameraHandler != null && cameraState.cameraHandler.isOpened()) {
				cameraState.cameraHandler.close();
			}
		}
		Log.d("begin masking", "GoGoGo" + UVCCamera.imagenull);
		// new Handler() binds to the calling thread's Looper, so this must be called on a Looper
		// thread, and the delayed work runs on that thread.
		Handler handler = new Handler();
		eventSender.send("Processing ...", EventType.Notification);
		handler.postDelayed(() -> {
			Log.d("LED---", "White off");
			try {
				// UVCCamera.imagenull is a static flag. When it is set, the captured file is
				// deleted, the flash ends, the listener is told, and the flag is reset to false
				// for the next capture.
				if (!UVCCamera.imagenull) {
					processCapture(cameraState, listener, eventSender);
				} else {
					// With no saved path, the file MediaMuxerWrapper names for the
					// testfolder/noeye capture is deleted instead.
					File file = TextUtils.isEmpty(cameraState.saveFolder)
							? MediaMuxerWrapper.getCaptureFile("image", "testfolder/noeye")
							: new File(cameraState.saveFolder);
					file.delete();
					if (UVCCamera.imagenull) {
						cameraState.endFlash();
						listener.onComplete();
					}
					UVCCamera.imagenull = false;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}, 2400);
	}

	/**
	 * Save bitmap to file as JPEG.
	 */
	private static String saveBitmap(String filePath, Bitmap bitmap, Bitmap maskBitmap, Paint paint) throws IOException {
		File file = new File(filePath);
		BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(file));
		String savedPath = file.getAbsoluteFile().toString();
		try {
			// Quality is 100. A false return from compress becomes an IOException, which is
			// rethrown after the stream is closed.
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)) {
				throw new IOException("JPEG not written");
			}
			outputStream.flush();
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return savedPath;
	}
}
