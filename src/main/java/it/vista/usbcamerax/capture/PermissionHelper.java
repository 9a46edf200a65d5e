package it.vista.usbcamerax.capture;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Helper for Android runtime permission checks and requests.
 */
public class PermissionHelper {

	/**
	 * Request camera permission if not already granted (Android 9+).
	 *
	 * @param cameraState current camera state (used to set permissionPending flag)
	 * @param activity    activity for permission request
	 */
	public static void requestCameraPermission(CameraState cameraState, Activity activity) {
		// Below API 28 nothing is requested.
		if (Build.VERSION.SDK_INT >= 28
				&& ContextCompat.checkSelfPermission(activity.getApplicationContext(), "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
			// Set before the request; nothing here clears it.
			cameraState.permissionPending = true;
			// Both requests use code 200, so results cannot be told apart by request code alone.
			ActivityCompat.requestPermissions(activity, new String[]{"android.permission.CAMERA"}, 200);
		}
	}

	/**
	 * Request write permission for external storage.
	 *
	 * @return always false
	 */
	public static boolean requestStoragePermission(Activity activity) {
		if (ContextCompat.checkSelfPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// When a rationale should be shown, no request is made at all.
			if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				ActivityCompat.requestPermissions(activity, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 200);
			}
			// Both paths return false, so callers never see a denied permission through this
			// value.
			return false;
		}
		return false;
	}
}
