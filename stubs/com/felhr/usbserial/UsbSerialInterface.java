// Stand-in for the USB-serial library's interface: only its read callback, which UsbService gives.
package com.felhr.usbserial;

public interface UsbSerialInterface {
    interface UsbReadCallback {
        void onReceivedData(byte[] data);
    }
}
