// Stand-in for the UVC camera library's camera (the device maker's own fork, which no registry
// serves). The camera is a device: what is in front of it is set here by whoever runs the plugin.
package com.serenegiant.usb;

import android.graphics.Bitmap;

public class UVCCamera {
    /** Set when a still was asked for with nothing in front of the camera. */
    public static boolean imagenull;

    /** What is in front of the camera; frames and stills are made from it, blank when null. */
    public static volatile Bitmap scene;
}
