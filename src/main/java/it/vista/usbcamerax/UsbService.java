/*
 * Android service that finds a USB serial board with vendor ID 0x10c4, asks the user for
 * permission, opens it on a background thread and passes the first byte of each received chunk to
 * a client Handler. State moves through shared fields: scanDevices picks usbDevice, the permission
 * broadcast opens usbConnection, and ConnectThread builds serialPort and sets portOpen. Clients
 * bind through LocalBinder, call setHandler to receive data and call write to send bytes. Progress
 * and failures are reported as broadcast intents.
 */
package it.vista.usbcamerax;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.felhr.usbserial.CDCSerialDevice;
import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;

import java.util.HashMap;
import java.util.Map;

public class UsbService extends Service {
    /**
     * Static flag that onCreate sets and onDestroy clears, so it can be read without binding to
     * the service.
     */
    public static boolean isRunning;
    private Context context;
    private IBinder binder = new LocalBinder();
    private UsbManager usbManager;
    private UsbDevice usbDevice;
    private UsbDeviceConnection usbConnection;
    private UsbSerialDevice serialPort;

    /**
     * Marked volatile because ConnectThread sets it on its own thread while the receiver and
     * onDestroy read it on the main thread.
     */
    private volatile boolean portOpen;


    private Handler handler;
    /**
     * Holds the decimal text of the most recent first byte and stays "0" until data arrives.
     */
    String lastData = "0";

    private UsbSerialInterface.UsbReadCallback readCallback = new UsbSerialInterface.UsbReadCallback() {//Defining a Callback which triggers whenever data is read.
        @Override
        public void onReceivedData(byte[] data) {
            if(data==null){return;}
             Log.d("Receive Data", "I read something");
             try {
                 // Byte.toString gives a signed decimal, so byte 0x8F becomes "-113". An empty
                 // chunk leaves lastData unchanged, and the previous value is sent again.
                 if (data.length>0){lastData = Byte.toString(data[0]);}
                 if (data.length==0){Log.d("Receive Data", "null");}
                 // The message uses what 0 and carries the string as obj; nothing is sent until
                 // setHandler has supplied a Handler.
                 if (handler!=null) {handler.obtainMessage(0, lastData).sendToTarget(); }
             }catch(ArrayIndexOutOfBoundsException e){
                 e.printStackTrace();
             }
        }
    };

    /*
     * Different notifications from OS will be received here (USB attached, detached, permission responses...)
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.android.example.USB_PERMISSION")) {
                boolean granted = intent.getExtras().getBoolean(UsbManager.EXTRA_PERMISSION_GRANTED);
                if (granted) {
                    context.sendBroadcast(new Intent("com.felhr.usbservice.USB_PERMISSION_GRANTED"));
                    // Opens the device chosen by scanDevices; ConnectThread has to start after
                    // this line because it hands usbConnection to the serial driver.
                    usbConnection = usbManager.openDevice(usbDevice);
                    new ConnectThread().start();
                } else {
                    context.sendBroadcast(new Intent("com.felhr.usbservice.USB_PERMISSION_NOT_GRANTED"));
                }
            } else if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                // A rescan runs only while no port is open, so attaching another device does not
                // replace the current board.
                if (!portOpen)
                    scanDevices();
            }else if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_DETACHED)
                    && usbDevice != null && usbDevice.equals(intent.getParcelableExtra(UsbManager.EXTRA_DEVICE))) {
                // Only the board's own detach counts; other devices come and go without it.
                context.sendBroadcast(new Intent("com.felhr.usbservice.USB_DISCONNECTED"));
                // The port is closed only if ConnectThread marked it open; clearing portOpen
                // afterwards lets a later attach trigger a rescan.
                if (portOpen)
                    serialPort.close();
                portOpen = false;
            }
        }
    };


    /*
     * Request user permission. The response will be received in the BroadcastReceiver
     */
    private void requestUsbPermission() {
        // The reply arrives as the USB_PERMISSION action that registerUsbReceiver listens for, and
        // it is handled in usbReceiver.
        PendingIntent mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.android.example.USB_PERMISSION"), 0);
        usbManager.requestPermission(usbDevice, mPermissionIntent);
    }




    /**
     * Has to be registered before scanDevices requests permission, otherwise the reply would be
     * missed; onCreate keeps this order.
     */
    private void registerUsbReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.android.example.USB_PERMISSION");
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        registerReceiver(usbReceiver, filter);

    }


    /**
     * Stops at the first attached device with vendor ID 0x10c4 and requests permission for it;
     * each non-matching device clears usbDevice and usbConnection. NO_USB is broadcast when the
     * list is empty or no device matches. Because HashMap order is unspecified, it is not fixed
     * which board wins when several match.
     */
    public void scanDevices() {
        HashMap<String, UsbDevice> usbDevices = usbManager.getDeviceList();
        if (!usbDevices.isEmpty()) {
            boolean keep = true;
            for (Map.Entry<String, UsbDevice> entry : usbDevices.entrySet()) {
                usbDevice = entry.getValue();
                int deviceVID = usbDevice.getVendorId();
                // For example, a device with VID 0x10c4 sets keep to false, breaks the loop and
                // returns before NO_USB is sent.
                if (deviceVID == 0x10c4) {
                    requestUsbPermission();
                    keep = false;
                } else {
                    usbConnection = null;
                    usbDevice = null;
                }

                if (!keep)
                    break;
            }
            if (!keep)
                return;
            sendBroadcast(new Intent("com.felhr.usbservice.NO_USB"));
        } else
            sendBroadcast(new Intent("com.felhr.usbservice.NO_USB"));
    }


      /*
       * A simple thread to open a serial port.
       * Although it should be a fast operation. moving usb operations away from UI thread is a good thing.
       */

    private class ConnectThread extends Thread {
        @Override
        public void run() {
            // A null result from the library means no driver fits the device, which leads to the
            // USB_NOT_SUPPORTED branch.
            serialPort = UsbSerialDevice.createUsbSerialDevice(usbDevice, usbConnection);
            if (serialPort != null) {
                if (serialPort.open()) {
                    portOpen = true;
                    // Line settings are applied only after open succeeds: 9600 baud, 8 data bits,
                    // 1 stop bit and parity value 0.
                    serialPort.setBaudRate(9600);// Set Serial Connection Parameters.
                    serialPort.setDataBits(8);
                    serialPort.setStopBits(1);
                    serialPort.setParity(0);
                    // From here on, every received chunk is delivered to readCallback.
                    serialPort.read(readCallback);
                    context.sendBroadcast(new Intent("com.felhr.connectivityservices.USB_READY"));
                } else {
                    // Serial port could not be open, maybe an I/O error or it CDC driver was chosen it does not really fit
                        if (serialPort instanceof CDCSerialDevice) {
                        context.sendBroadcast(new Intent("com.felhr.connectivityservices.ACTION_CDC_DRIVER_NOT_WORKING"));
                    } else {
                        context.sendBroadcast(new Intent("com.felhr.connectivityservices.ACTION_USB_DEVICE_NOT_WORKING"));
                    }
                }
            } else {
                // No driver for given device, even generic CDC driver could not be loaded
                context.sendBroadcast(new Intent("com.felhr.usbservice.USB_NOT_SUPPORTED"));
            }
        }
    }

    /**
     * The Handler may be replaced or set to null at any time, because readCallback checks for null
     * before each send.
     */
    public void setHandler(Handler mHandler) {
        this.handler = mHandler;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /*
     * onCreate will be executed when service is started. It configures an IntentFilter to listen for
     * incoming Intents (USB ATTACHED, USB DETACHED...) and it tries to open a serial port.
     */
    @Override
    public void onCreate() {
        // Stores the service as context before any scan, since the receiver path and ConnectThread
        // use it to send broadcasts.
        this.context = this;
        portOpen = false;
        UsbService.isRunning = true;
        registerUsbReceiver();

        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        scanDevices();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        UsbService.isRunning = false;
        // Removes the receiver registered in onCreate; the port is closed only if it was opened.
        unregisterReceiver(usbReceiver);
        if (portOpen)
            serialPort.close();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // new start intents arrive.
        return Service.START_NOT_STICKY;
    }


    /**
     * Writes are dropped without notice while serialPort is null, which is the case until
     * ConnectThread has created it.
     */
    public void write(byte[] data){
        if(serialPort!=null){
            serialPort.write(data);
        }

    }

    /**
     * onBind returns this binder, so local clients can call getService and then reach write and
     * setHandler directly.
     */
    public class LocalBinder extends Binder {
        public UsbService getService() {
            return UsbService.this;
        }
    }

}
