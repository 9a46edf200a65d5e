/*
 * Holds camera settings with fixed defaults: 640 by 480, frame rate 120, zoom 1, disabled. Only
 * width is public, and no setters exist for the other fields.
 */
package it.vista.usbcamerax;

public class CameraConfig {
    public  int width = 640;
    private int height = 480;
    private boolean enabled = false;
    private int frameRate = 120;
    private int zoom = 1;

    public int getFrameRate() {
        return frameRate;
    }

    public int getHeight() {
        return height;
    }

    public int getZoom() {
        return zoom;
    }

    public int getWidth() {
        return width;
    }

    public boolean isEnabled() {
        return enabled;
    }

}
