// Stand-in for the USB-serial library's CDC serial device, under the shrunk name UsbService keeps.
package c.c.b;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

public class b_2 extends i {
    b_2(UsbDeviceConnection connection, UsbInterface usbInterface, UsbEndpoint in, UsbEndpoint out) {
        super(connection, usbInterface, in, out);
    }
}
