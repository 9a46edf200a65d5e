/*
 * Handles DEVICE-group commands: BATTERY writes the battery request bytes when the USB service is
 * bound, and the returned status is ERROR for every command, BATTERY included.
 */
package it.vista.usbcamerax.capture;

import android.app.Activity;

import it.vista.usbcamerax.CameraStatus;
import it.vista.usbcamerax.ControlCommand;
import it.vista.usbcamerax.CommandBytes;
import it.vista.usbcamerax.UsbService;

public class DeviceActions {
    public static String handle(CameraState cameraState, UsbService usbService, Activity activity, ControlCommand cmd) {
        switch (cmd) {
            case BATTERY:
                if (usbService == null) {
                    break;
                }
                usbService.write(CommandBytes.batteryCode);
                break;
            default:
                break;
        }
        return CameraStatus.ERROR.toString();
    }
}
