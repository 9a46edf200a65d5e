// Stand-in for OpenCV's Android helper, which the served OpenCV jar lacks: copies pixels between
// an ARGB_8888 Bitmap and an 8-bit Mat.
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {
    /** Fills mat with the bitmap's pixels as RGBA, 4 channels. */
    public static void bitmapToMat(Bitmap bitmap, Mat mat) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] data = new byte[pixels.length * 4];
        for (int k = 0; k < pixels.length; k++) {
            int c = pixels[k];
            data[4 * k] = (byte) (c >> 16);
            data[4 * k + 1] = (byte) (c >> 8);
            data[4 * k + 2] = (byte) c;
            data[4 * k + 3] = (byte) (c >>> 24);
        }
        mat.create(h, w, CvType.CV_8UC4);
        mat.put(0, 0, data);
    }

    /** Writes a gray (1 channel), RGB (3) or RGBA (4) mat into a bitmap of its size. */
    public static void matToBitmap(Mat mat, Bitmap bitmap) {
        int w = mat.cols();
        int h = mat.rows();
        int channels = mat.channels();
        byte[] data = new byte[w * h * channels];
        mat.get(0, 0, data);
        int[] pixels = new int[w * h];
        for (int k = 0; k < pixels.length; k++) {
            int at = k * channels;
            int r = data[at] & 0xFF;
            int g = channels == 1 ? r : data[at + 1] & 0xFF;
            int b = channels == 1 ? r : data[at + 2] & 0xFF;
            int a = channels == 4 ? data[at + 3] & 0xFF : 0xFF;
            pixels[k] = (a << 24) | (r << 16) | (g << 8) | b;
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }
}
