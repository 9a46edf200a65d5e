// Stand-in for the UVC camera library's USB monitor (the device maker's own fork, which no
// registry serves): only the members this plugin calls, working on Android's USB API.
package com.serenegiant.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import java.util.HashMap;
import java.util.Map;

/** Reports attached devices, asks for permission and opens them, and reports their detach. */
public final class USBMonitor {
    private static final String ACTION_USB_PERMISSION = "com.serenegiant.USB_PERMISSION";

    private final Context context;
    private final OnDeviceConnectListener listener;
    private final UsbManager usbManager;
    private final Map<String, UsbControlBlock> blocks = new HashMap<>();
    private boolean registered;

    public USBMonitor(Context context, OnDeviceConnectListener listener) {
        this.context = context;
        this.listener = listener;
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device == null) return;
            switch (intent.getAction()) {
                case ACTION_USB_PERMISSION:
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        connect(device);
                    } else {
                        listener.onCancel(device);
                    }
                    break;
                case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                    listener.onAttach(device);
                    break;
                case UsbManager.ACTION_USB_DEVICE_DETACHED:
                    UsbControlBlock block = blocks.remove(device.getDeviceName());
                    if (block != null) {
                        block.connection.close();
                        listener.onDisconnect(device, block);
                    }
                    listener.onDettach(device);
                    break;
            }
        }
    };

    /** Starts listening and reports each device already attached. */
    public synchronized void register() {
        if (registered) return;
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        context.registerReceiver(receiver, filter);
        registered = true;
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            listener.onAttach(device);
        }
    }

    /**
     * In this stub, destroy only unregisters the receiver and leaves opened connections and their
     * control blocks in place, unlike the library, whose destroy also closes its control blocks.
     */
    public synchronized void destroy() {
        if (registered) {
            context.unregisterReceiver(receiver);
            registered = false;
        }
    }

    /** Opens the device at once when permitted; otherwise the answer comes as a broadcast. */
    public void requestPermission(UsbDevice device) {
        if (device == null) {
            listener.onCancel(null);
        } else if (usbManager.hasPermission(device)) {
            connect(device);
        } else {
            Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
            usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, 0));
        }
    }

    /** An opened device keeps its control block until it is detached. */
    private void connect(UsbDevice device) {
        UsbControlBlock block = blocks.get(device.getDeviceName());
        boolean createNew = block == null;
        if (createNew) {
            UsbDeviceConnection connection = usbManager.openDevice(device);
            if (connection == null) {
                listener.onCancel(device);
                return;
            }
            block = new UsbControlBlock(connection);
            blocks.put(device.getDeviceName(), block);
        }
        listener.onConnect(device, block, createNew);
    }

    /** An opened camera: its connection and the values of its controls. */
    public static final class UsbControlBlock {
        final UsbDeviceConnection connection;
        /**
         * In this stub, control values are only kept in this map per opened device. The library
         * instead reads and sets them on the camera itself through UVCCamera.
         */
        public final Map<Integer, Integer> controls = new HashMap<>();

        UsbControlBlock(UsbDeviceConnection connection) {
            this.connection = connection;
        }
    }

    public interface OnDeviceConnectListener {
        void onAttach(UsbDevice device);

        void onDettach(UsbDevice device);

        void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);

        void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);

        void onCancel(UsbDevice device);
    }
}
