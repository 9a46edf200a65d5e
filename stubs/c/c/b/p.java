// Stand-in for the USB-serial library's read callback, under the shrunk name UsbService keeps.
package c.c.b;

public interface p {
    void a(byte[] data);
}
