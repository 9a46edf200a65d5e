/*
 * Connects a Flutter app to a UVC USB camera and a bound UsbService. Dart calls on the method
 * channel are routed by command group to start and stop, device, LED, picture and settings
 * helpers, which all share one CameraState that initCamera builds when an activity attaches.
 * USBMonitor callbacks store the device's control block in that state. Once an open has been
 * requested, they start the preview, and that also schedules an FPS watchdog on the main thread.
 * Notifications and focus results return to Dart on two event channels, and detaching from the
 * activity tears the camera, monitor, receiver and binding down.
 */
package it.vista.usbcamerax;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usbcameracommon.UVCCameraHandler;
import com.serenegiant.widget.UVCCameraTextureView;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import it.vista.usbcamerax.notification.FocusStreamHandler;
import it.vista.usbcamerax.notification.NotificationStreamHandler;

import it.vista.usbcamerax.capture.CameraMessageHandler;
import it.vista.usbcamerax.capture.CameraOpener;
import it.vista.usbcamerax.capture.CameraSettings;
import it.vista.usbcamerax.capture.CameraState;
import it.vista.usbcamerax.capture.CameraUtils;
import it.vista.usbcamerax.capture.CaptureController;
import it.vista.usbcamerax.capture.DeviceActions;
import it.vista.usbcamerax.capture.CommandSender;
import it.vista.usbcamerax.capture.PermissionHelper;
import it.vista.usbcamerax.capture.ThreadHelper;

import it.vista.usbcamerax.watchdog.FpsWatchdog;

import it.vista.usbcamerax.viewfactory.CameraViewFactory;

import java.lang.ref.WeakReference;

public class UsbCameraPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    /**
     * Set on each attach and used by initCamera and by most command branches. Until an activity is
     * attached, cameraState is also null.
     */
    private Activity activity;

    private MethodChannel cameraChannel;
    private EventChannel cameraNotificationChannel;
    private EventChannel focusNotificationChannel;

    private USBMonitor usbMonitor;
    private BroadcastReceiver usbReceiver;
    private CameraMessageHandler messageHandler;
    private CameraOpener cameraOpener;
    private CameraConfig cameraConfig;
    /**
     * Built once per initCamera and shared by reference with the message handler, receiver,
     * opener, watchdog and command helpers, so all of them see the same flags.
     */
    private CameraState cameraState;

    /**
     * The last attached device with vendor ID 0x2560. It is given to CameraOpener when initCamera
     * builds it, and again through setDevice on each matching attach.
     */
    private UsbDevice usbDevice;

    /**
     * Non-null only while the service binding is connected. The command helpers and the watchdog
     * receive whatever it holds at the time, possibly null.
     */
    private UsbService usbService;

    private NotificationStreamHandler notificationHandler;
    private FocusStreamHandler focusHandler;
    private ThreadHelper dispatcher;
    /**
     * Replaced on every startCamera; stopCamera and onDisconnect cancel only the latest instance.
     */
    private FpsWatchdog fpsWatchdog;

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        // Attach and reattach after a configuration change both come here, building a fresh
        // CameraConfig and rerunning initCamera.
        this.activity = binding.getActivity();
        this.cameraConfig = new CameraConfig();
        initCamera(this.cameraConfig);
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        // Flutter attaches the engine before any activity, so the dispatcher and notification
        // handler exist by the time initCamera passes them on.
        this.dispatcher = new ThreadHelper();
        this.cameraChannel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "it.vista/cameraview");
        this.cameraChannel.setMethodCallHandler(this);
        this.cameraNotificationChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(), "it.vista/cameranotification");
        this.notificationHandler = new NotificationStreamHandler(this.dispatcher);
        this.cameraNotificationChannel.setStreamHandler(this.notificationHandler);
        this.focusNotificationChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(), "it.vista/focusnotification");
        this.focusHandler = new FocusStreamHandler();
        this.focusNotificationChannel.setStreamHandler(this.focusHandler);

        // The factory is registered under a view type name that Dart must use when embedding the
        // view. Each view it creates shares this engine's messenger.
        flutterPluginBinding.getPlatformViewRegistry().registerViewFactory("<platform-view-type>",
                new CameraViewFactory(flutterPluginBinding.getBinaryMessenger()));
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // Two informational names are matched literally first. Any other name reaches valueOf only
        // after isValidName accepts it, and anything else gets notImplemented.
        if (call.method.equals("getPlatformVersion")) {
            result.success("Android " + Build.VERSION.RELEASE);
        } else if (call.method.equals("getActivityStatus")) {
            result.success(
                    "Current activity name: " + activity.getComponentName()
                    + "; Calling activity name:" + activity.getCallingActivity());
        } else if (ControlCommand.isValidName(call.method)) {
            ControlCommand cmd = ControlCommand.valueOf(call.method);
            // WHITE_SWITCH only emits a test notification and answers OK.
            if (cmd.matchesCommand("WHITE_SWITCH")) {
                this.notificationHandler.send("TEST EVENT STREAM", EventType.Notification);
                result.success(CameraStatus.OK.toString());
                return;
            }
            // The group picks the helper. LED, PICTURE and SETTINGS read the optional "value"
            // argument, which is null when Dart omits it.
            switch (cmd.getGroup()) {
                case "CAMERA":
                    // START replies START even when no device is connected yet. The open then
                    // happens in onConnect, because startCamera leaves openRequested set.
                    if (cmd.matchesCommand(ControlCommand.START.name())) {
                        startCamera();
                        result.success(CameraStatus.START.toString());
                    } else if (cmd.matchesCommand(ControlCommand.STOP.name())) {
                        stopCamera();
                        result.success(CameraStatus.STOP.toString());
                    } else if (cmd.matchesCommand(ControlCommand.RUNNING.name())) {
                        // OK needs both a held control block and a requested open. After STOP,
                        // openRequested is false, so this answers ERROR even while the device
                        // stays connected.
                        result.success((cameraState.isConnected() && cameraState.isOpenRequested()
                                ? CameraStatus.OK : CameraStatus.ERROR).toString());
                    }
                    break;
                case "DEVICE":
                    result.success(DeviceActions.handle(this.cameraState, this.usbService, this.activity, cmd));
                    break;
                case "LED":
                    Object intensity = call.argument("value");
                    CameraStatus st = CommandSender.sendCommandWithValue(cameraState, usbService, cmd, intensity);
                    result.success(st.toString());
                    break;
                case "PICTURE":
                    Object ref = call.argument("value");
                    result.success(
                            CaptureController.executeWithValue(cameraState, activity, cmd, ref)
                                    .toString());
                    break;
                case "SETTINGS":
                    // The argument is read as Integer, so Dart must send an int here; another
                    // numeric type fails the cast with ClassCastException.
                    Integer val = call.argument("value");
                    result.success(CameraSettings.applyControl(cameraState, cmd, val).toString());
                    break;
                default:
                    result.notImplemented();
                    break;
            }
        } else {
            result.notImplemented();
        }
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // Only the method handler is cleared; the two event channels keep their stream handlers.
        this.cameraChannel.setMethodCallHandler(null);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // A configuration change releases the same things as a final detach, and reattaching
        // rebuilds them through onAttachedToActivity.
        releaseResources();
    }

    @Override
    public void onDetachedFromActivity() {
        onDetachedFromActivityForConfigChanges();
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        onAttachedToActivity(binding);
    }

    /**
     * Builds the preview view, handler and shared state first, then registers the USB monitor and
     * receiver, whose callbacks read cameraState and cameraOpener and so must come after them.
     */
    public void initCamera(CameraConfig cameraConfig) {
        // setContentView replaces the activity's whole content with the plugin layout, and the
        // texture view is then looked up in it by id.
        activity.setContentView(LayoutIds.layoutId);
        UVCCameraTextureView textureEye = activity.findViewById(TextIds.textId);
        // Float division keeps the fraction: a 640 by 480 config gives 1.333.
        textureEye.setAspectRatio((float) cameraConfig.getWidth() / cameraConfig.getHeight());

        // Preview mode is 1 when the config is disabled and 0 when it is enabled; startCamera
        // derives it the same way.
        int previewMode = !cameraConfig.isEnabled() ? 1 : 0;
        UVCCameraHandler handlerEye = UVCCameraHandler.createHandler(activity, textureEye, previewMode,
                cameraConfig.getWidth(), cameraConfig.getHeight(), cameraConfig.getFrameRate(),
                cameraConfig.getZoom());

        cameraState = new CameraState(activity.getResources(), handlerEye, textureEye, cameraConfig, null);
        messageHandler = new CameraMessageHandler(activity, cameraState, cameraChannel, notificationHandler);
        usbMonitor = new USBMonitor(activity, deviceListener);
        usbReceiver = CameraUtils.createUsbReceiver(activity, cameraState, notificationHandler);
        cameraOpener = new CameraOpener(activity, cameraState, usbMonitor, usbDevice, textureEye);

        PermissionHelper.requestCameraPermission(cameraState, activity);
        usbMonitor.register();
        activity.registerReceiver(usbReceiver, CameraUtils.createUsbIntentFilter());

        bindUsbService(UsbService.class, usbServiceConnection);

        // When permissionPending is set, the runtime CAMERA permission is requested with request
        // code 200. The flag is cleared at once, without waiting for the user's answer.
        if (cameraState.permissionPending) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.CAMERA},
                    200);
            cameraState.permissionPending = false;
        }
    }

    /**
     * The service is started only while its static isRunning flag is false, then always bound with
     * BIND_AUTO_CREATE. Being started as well keeps it running after unbindService in
     * releaseResources.
     */
    private void bindUsbService(Class<?> serviceClass, ServiceConnection usbServiceConnection) {
        if (!UsbService.isRunning) {
            Intent startService = new Intent(activity, serviceClass);
            activity.startService(startService);
        }
        Intent bindService = new Intent(activity, serviceClass);
        activity.bindService(bindService, usbServiceConnection, Context.BIND_AUTO_CREATE);
    }

    final private ServiceConnection usbServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to UsbService.LocalBinder, so the service must run in this
            // process. messageHandler is ready because initCamera builds it before binding.
            usbService = ((UsbService.LocalBinder) service).getService();
            usbService.setHandler(messageHandler);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            usbService = null;
        }
    };

    /**
     * The close is posted to the worker while the flags are cleared at once on the caller. So
     * RUNNING answers ERROR right after STOP, even if the close has not run yet. With no handler,
     * nothing changes, openRequested included.
     */
    private void stopCamera() {
        if (cameraState.cameraHandler != null) {
            dispatcher.postOnWorker(this::closeCamera, 0);
            if (fpsWatchdog != null) {
                dispatcher.cancel(fpsWatchdog);
            }
            cameraState.stopRunning();
            cameraState.setStarted(false);
            cameraState.setOpenRequested(false);
        }
    }

    private void closeCamera() {
        // A detach may have released and nulled the handler before this runs on the worker.
        if (cameraState.cameraHandler != null) cameraState.cameraHandler.close();
    }

    /**
     * openRequested is set before the connection check. When no control block is held yet, this
     * returns early, and onConnect calls it again once the device connects.
     */
    private void startCamera() {
        cameraState.setOpenRequested(true);
        if (!cameraState.isConnected()) return;
        // The texture view is looked up again in the content that initCamera set, and its FPS
        // count is reset.
        cameraState.textureView = activity.findViewById(TextIds.textId);
        cameraState.textureView.resetFps();
        int previewMode = !cameraConfig.isEnabled() ? 1 : 0;
        // A new handler is built on each start with zoom fixed at 1, unlike initCamera, which uses
        // the configured zoom; the one it replaces is released first.
        if (cameraState.cameraHandler != null) cameraState.cameraHandler.release();
        cameraState.cameraHandler = UVCCameraHandler.createHandler(activity, cameraState.textureView, previewMode,
                cameraConfig.getWidth(), cameraConfig.getHeight(), cameraConfig.getFrameRate(), 1);
        // open uses the control block saved by onConnect, and the preview renders into a new
        // Surface over the view's SurfaceTexture.
        cameraState.cameraHandler.open(cameraState.controlBlock);
        cameraState.cameraHandler.startPreview(new Surface(cameraState.textureView.getSurfaceTexture()));
        cameraState.setStarted(true);
        // The watchdog holds the activity only weakly and first runs 20 ms after being posted to
        // the main thread.
        fpsWatchdog = new FpsWatchdog(new WeakReference<>(activity),
                cameraState, usbService, dispatcher,
                cameraOpener, notificationHandler, focusHandler);
        dispatcher.postOnMain(fpsWatchdog, 20);
    }

    private final USBMonitor.OnDeviceConnectListener deviceListener = new USBMonitor.OnDeviceConnectListener() {
        @Override
        public void onAttach(UsbDevice device) {
            // Only devices with vendor ID 0x2560 are taken, and USB permission is requested for
            // the matching one; all others are ignored.
            if (device.getVendorId() == 0x2560) {
                notificationHandler.send("USB_DEVICE_ATTACHED", EventType.Notification);
                usbDevice = device;
                cameraOpener.setDevice(usbDevice);
                usbMonitor.requestPermission(usbDevice);
            }
        }

        @Override
        public void onConnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock, boolean createNew) {
            Log.v("MAIN", "onConnect:");
            // Storing the control block is what makes isConnected true; startCamera runs here only
            // if START came earlier.
            cameraState.controlBlock = ctrlBlock;
            if (cameraState.isOpenRequested()) {
                startCamera();
            }
        }

        @Override
        public void onDisconnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock) {
            Log.d("Detach test", "onDisconnect:");
            // Clears running, stopping and the control block, but keeps started and openRequested,
            // so the next onConnect opens the camera again.
            cameraState.controlBlock = null;
            if (cameraState.cameraHandler != null) {
                dispatcher.postOnWorker(UsbCameraPlugin.this::closeCamera, 0);
                cameraState.stopRunning();
                dispatcher.cancel(fpsWatchdog);
            }
        }

        @Override
        public void onDettach(UsbDevice device) {

        }

        @Override
        public void onCancel(UsbDevice device) {

        }
    };

    /**
     * Unlike stopCamera, this closes and releases the handler synchronously on the caller, then
     * nulls it, so a closeCamera still queued on the worker skips it.
     */
    public void releaseResources() {
        if (cameraState.cameraHandler != null) {
            cameraState.cameraHandler.close();
            cameraState.cameraHandler.release();
            cameraState.cameraHandler = null;
        }
        // The receiver unregister and unbindService below run unconditionally, so this needs a
        // completed initCamera before it.
        if (usbMonitor != null) {
            usbMonitor.destroy();
            usbMonitor = null;
        }
        activity.unregisterReceiver(usbReceiver);
        activity.unbindService(usbServiceConnection);
    }
}
