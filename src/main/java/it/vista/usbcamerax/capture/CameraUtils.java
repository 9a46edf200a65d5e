/*
 * Static helpers for the capture code. They write image control values to the open UVC camera,
 * send a delayed flash through the USB service, turn the service's broadcast actions into Flutter
 * notifications and standby changes, and name photo files in the public DCIM folder. The plugin's
 * initCamera uses the receiver and intent filter built here as a pair.
 */
package it.vista.usbcamerax.capture;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.serenegiant.usb.UVCCamera;
import com.serenegiant.usbcameracommon.UVCCameraHandler;

import it.vista.usbcamerax.ControlCommand;
import it.vista.usbcamerax.EventType;
import it.vista.usbcamerax.CommandBytes;
import it.vista.usbcamerax.UsbService;
import it.vista.usbcamerax.notification.EventSender;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class CameraUtils {
    /**
     * Being static synchronized, calls from any thread take turns on the class lock. startCapture
     * runs first even when no handler is open. The control values then come from the stored
     * settings or, while settings is still null, from the CameraSettings defaults.
     */
    public static synchronized void applyCameraSettings(CameraState cameraState) {
        cameraState.startCapture();

        UVCCameraHandler cameraHandler = cameraState.cameraHandler;
        CameraSettings settings = cameraState.settings;

        if (cameraHandler != null) {
            // adjust saturation, brightness, contrast, gamma
            int exposure = cameraState.cameraHandler.getValue(UVCCamera.CTRL_AE_ABS);
            // When the exposure reads anything other than 0x139, it is logged together with the
            // gain and set to 1 before the other values are written.
            if (exposure != 0x139) {
                Log.d("Exposure / Gain", String.valueOf(cameraState.cameraHandler.getValue(UVCCamera.CTRL_AE_ABS))
                        + " / " + String.valueOf(cameraState.cameraHandler.getValue(UVCCamera.PU_GAIN)));
                cameraState.cameraHandler.setValue(UVCCamera.CTRL_AE_ABS, 1);
            }
            cameraHandler.setValue(UVCCamera.PU_SATURATION,
                    (settings != null ? settings.getSaturation() : CameraSettings.DEFAULT_SATURATION));
            cameraHandler.setValue(UVCCamera.PU_BRIGHTNESS,
                    (settings != null ? settings.getBrightness() : CameraSettings.DEFAULT_BRIGHTNESS));
            cameraHandler.setValue(UVCCamera.PU_CONTRAST,
                    (settings != null ? settings.getContrast() : CameraSettings.DEFAULT_CONTRAST));
            cameraHandler.setValue(UVCCamera.PU_GAMMA,
                    (settings != null ? settings.getGamma() : CameraSettings.DEFAULT_GAMMA));
            cameraHandler.setValue(UVCCamera.PU_SHARPNESS,
                    (settings != null ? settings.getSharpness() : CameraSettings.DEFAULT_SHARPNESS));
            cameraHandler.setValue(UVCCamera.PU_GAIN,
                    (settings != null ? settings.getGain() : CameraSettings.DEFAULT_GAIN));
            cameraHandler.setValue(UVCCamera.PU_WB_TEMP,
                    (settings != null ? settings.getWhiteBalance() : CameraSettings.DEFAULT_WHITE_BALANCE));
            // Settings is created only after the first write with a handler, so the first call
            // uses the defaults and later calls read the new object.
            if (cameraState.settings == null) {
                cameraState.settings = new CameraSettings(cameraHandler);
            }
        }
    }

    /**
     * The lights-off code is written at once, and FLASH follows 50 ms later on the calling
     * thread's Looper. new Handler() needs a Looper on that thread.
     */
    public static void scheduleFlash(CameraState cameraState, UsbService usbService) {
        Handler flashHandler = new Handler();
        // Lights-off is written before the delay, so FLASH always reaches the service after it.
        usbService.write(CommandBytes.lightsOffCodes);
        cameraState.setTextureMirror(false);
        flashHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                CommandSender.sendCommand(cameraState, usbService, ControlCommand.FLASH);
                Log.d("check OK", "handler flash 200ms from now");
            }}, 50);
    }

    /**
     * Permission granted sets standby, while refusal and disconnect clear it; no-USB and
     * not-supported only notify. The filter below lists the same five actions, so the switch sees
     * nothing else.
     */
    public static BroadcastReceiver createUsbReceiver(Activity activity,
                                                      CameraState cameraState,
                                                      EventSender eventSink) {
        return new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Each case sends one notification through the given sink, which in the plugin
                    // is the notification stream handler.
                    switch (intent.getAction()) {
                        case "com.felhr.usbservice.USB_PERMISSION_GRANTED":
                            // USB PERMISSION GRANTED
                            eventSink.send("USB Ready", EventType.Notification);
                            cameraState.setStandby(true);
                            break;
                        case "com.felhr.usbservice.USB_PERMISSION_NOT_GRANTED":
                            // USB PERMISSION NOT GRANTED
                            eventSink.send("USB Permission not granted", EventType.Notification);
                            cameraState.setStandby(false);
                            break;
                        case "com.felhr.usbservice.NO_USB":
                            // NO USB CONNECTED
                            eventSink.send("No USB connected", EventType.Notification);
                            break;
                        case "com.felhr.usbservice.USB_DISCONNECTED":
                            // USB DISCONNECTED
                            eventSink.send("USB disconnected", EventType.Notification);
                            cameraState.setStandby(false);
                            break;
                        case "com.felhr.usbservice.USB_NOT_SUPPORTED":
                            // USB NOT SUPPORTED
                            eventSink.send("USB device not supported", EventType.Notification);
                            break;
                    }
                }
            };
    }

    /**
     * Returns null when the IDCP folder under public DCIM cannot be written. The mkdirs result is
     * not checked because canWrite decides.
     */
    public static File createPhotoFile() {
        File path = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "IDCP");
        Log.d("MediaMuxerWrapper", "path=" + path.toString());
        path.mkdirs();
        // check if the directory is writable
        if (!path.canWrite()) return null;
        // file name from the current date and time
        final String DATE_FORMAT_NOW = "yyyy-MM-dd-HH-mm-ss";
        final SimpleDateFormat FORMAT = new SimpleDateFormat(DATE_FORMAT_NOW, Locale.US);
        // zero fill two digit months getMonth() returns 0-11
        Calendar today = Calendar.getInstance();
        int year = today.get(Calendar.YEAR);
        int month = today.get(Calendar.MONTH);
        int day = today.get(Calendar.DATE);
        // Month is 0-based and is padded before 1 is added: index 8 gives 09 and index 9 gives 10.
        // Day 5 gives 05 and day 10 gives 10. The formatted time after the underscore repeats the
        // date, and both come from the same Calendar instant.
        String dateString = "" + year + ((month < 9) ? "0" : "") + (month + 1) + ((day <= 9) ? "0" + day : Integer.toString(day));
        String timeString = (FORMAT.format(today.getTime()));
        return new File(path, "idcp_lastcapturing_" + dateString + "_" + timeString + ".jpg");
    }

    public static IntentFilter createUsbIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.felhr.usbservice.USB_PERMISSION_GRANTED");
        filter.addAction("com.felhr.usbservice.NO_USB");
        filter.addAction("com.felhr.usbservice.USB_DISCONNECTED");
        filter.addAction("com.felhr.usbservice.USB_NOT_SUPPORTED");
        filter.addAction("com.felhr.usbservice.USB_PERMISSION_NOT_GRANTED");
        return filter;
    }
}
