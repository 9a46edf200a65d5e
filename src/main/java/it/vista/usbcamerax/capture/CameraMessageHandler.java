package it.vista.usbcamerax.capture;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import io.flutter.plugin.common.MethodChannel;

import it.vista.usbcamerax.ControlCommand;
import it.vista.usbcamerax.EventType;
import it.vista.usbcamerax.notification.EventSender;

import java.lang.ref.WeakReference;

/**
 * Handles data messages from the USB service: the value 16 triggers a capture,
 * other values are reported as a battery level.
 */
public class CameraMessageHandler extends Handler {
	private final WeakReference<Activity> activityRef;
	private CameraState state;
	private EventSender notifier;

	public CameraMessageHandler(Activity activity, CameraState state, MethodChannel channel, EventSender notifier) {
		this.activityRef = new WeakReference<>(activity);
		this.state = state;
		this.notifier = notifier;
	}

	@Override
	public void handleMessage(Message message) {
		// Only what == 0 is handled; obj must be a decimal integer String, otherwise parseInt
		// throws.
		if (message.what == 0) {
			String data = (String) message.obj;
			Log.d("Receive Data-----", data);
			// A 16 is the capture button; while locked it is ignored, not read as a battery level.
			if (Integer.parseInt(data) == 16) {
				if (!state.isLocked()) CaptureController.execute(state, activityRef.get(), ControlCommand.CAPTURE);
			} else {
				// Ranges are disjoint: 40 and up gives "2", 37..39 gives "1", below 37 gives "0".
				if (Integer.parseInt(data) >= 40) {
					notifier.send("2", EventType.Battery);
				}
				if (Integer.parseInt(data) >= 37 && Integer.parseInt(data) <= 39) {
					notifier.send("1", EventType.Battery);
				}
				if (Integer.parseInt(data) < 37) {
					notifier.send("0", EventType.Battery);
				}
			}
		}
	}
}
