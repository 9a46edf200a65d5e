// Stand-in for the USB-serial library's serial device (the library is not served by any registry):
// only the members UsbService calls. It drives the device's interface that has a bulk IN and a
// bulk OUT endpoint, with CDC line coding.
package com.felhr.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;
import java.util.Arrays;

public abstract class UsbSerialDevice implements UsbSerialInterface {
    private static final int SET_LINE_CODING = 0x20;
    private static final int TIMEOUT = 1000;

    private final UsbDeviceConnection connection;
    private final UsbInterface usbInterface;
    private final UsbEndpoint inEndpoint;
    private final UsbEndpoint outEndpoint;
    private int baudRate = 9600;
    private int dataBits = 8;
    private int stopBits = 1;
    private int parity = 0;
    private volatile boolean reading;
    private UsbRequest request;

    UsbSerialDevice(UsbDeviceConnection connection, UsbInterface usbInterface, UsbEndpoint inEndpoint, UsbEndpoint outEndpoint) {
        this.connection = connection;
        this.usbInterface = usbInterface;
        this.inEndpoint = inEndpoint;
        this.outEndpoint = outEndpoint;
    }

    /** A serial device on the first interface with a bulk IN and a bulk OUT endpoint, or null. */
    public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        if (device == null || connection == null) return null;
        for (int k = 0; k < device.getInterfaceCount(); k++) {
            UsbInterface usbInterface = device.getInterface(k);
            UsbEndpoint in = null;
            UsbEndpoint out = null;
            for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    in = endpoint;
                } else {
                    out = endpoint;
                }
            }
            if (in != null && out != null) {
                return new CDCSerialDevice(connection, usbInterface, in, out);
            }
        }
        return null;
    }

    /** Claims the interface; true when that worked. */
    public boolean open() {
        return connection.claimInterface(usbInterface, true);
    }

    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
        setLineCoding();
    }

    public void setDataBits(int dataBits) {
        this.dataBits = dataBits;
        setLineCoding();
    }

    /** 1 or 2 stop bits; any other value is taken as 1.5. */
    public void setStopBits(int stopBits) {
        this.stopBits = stopBits;
        setLineCoding();
    }

    /** 0 none, 1 odd, 2 even, 3 mark, 4 space. */
    public void setParity(int parity) {
        this.parity = parity;
        setLineCoding();
    }

    private void setLineCoding() {
        byte[] coding = {
                (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                (byte) (stopBits == 1 ? 0 : stopBits == 2 ? 2 : 1), (byte) parity, (byte) dataBits};
        connection.controlTransfer(UsbConstants.USB_TYPE_CLASS | 0x01, SET_LINE_CODING, 0,
                usbInterface.getId(), coding, coding.length, TIMEOUT);
    }

    /** Reads on a thread of its own and hands each read to the callback. */
    public void read(UsbReadCallback callback) {
        request = new UsbRequest();
        request.initialize(connection, inEndpoint);
        reading = true;
        Thread reader = new Thread(() -> {
            ByteBuffer buffer = ByteBuffer.allocate(inEndpoint.getMaxPacketSize());
            while (reading) {
                buffer.clear();
                if (!request.queue(buffer)) break;
                if (connection.requestWait() != request || !reading) continue;
                callback.onReceivedData(Arrays.copyOf(buffer.array(), buffer.position()));
            }
        }, "serial-read");
        reader.setDaemon(true);
        reader.start();
    }

    public void write(byte[] data) {
        connection.bulkTransfer(outEndpoint, data, data.length, TIMEOUT);
    }

    /** Stops reading, releases the interface and closes the connection. */
    public void close() {
        reading = false;
        if (request != null) {
            request.close();
        }
        connection.releaseInterface(usbInterface);
        connection.close();
    }
}
