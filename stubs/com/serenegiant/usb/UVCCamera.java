// Stand-in for the UVC camera library's camera (the device maker's own fork, which no registry
// serves). The camera is a device: what is in front of it is set here by whoever runs the plugin.
package com.serenegiant.usb;

import android.graphics.Bitmap;

public class UVCCamera {
    /** Control ids: camera terminal and processing unit (high bit) controls, one bit each. */
    public static final int CTRL_AE_ABS = 0x00000008;
    public static final int PU_BRIGHTNESS = 0x80000001;
    public static final int PU_CONTRAST = 0x80000002;
    public static final int PU_SATURATION = 0x80000008;
    public static final int PU_SHARPNESS = 0x80000010;
    public static final int PU_GAMMA = 0x80000020;
    public static final int PU_WB_TEMP = 0x80000040;
    public static final int PU_GAIN = 0x80000200;

    /** Set when a still was asked for with nothing in front of the camera. */
    public static boolean imagenull;

    /** What is in front of the camera; frames and stills are made from it, blank when null. */
    public static volatile Bitmap scene;
}
