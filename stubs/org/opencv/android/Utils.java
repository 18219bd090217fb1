/*
 * Stand-in for OpenCV's Android helper, whose class in the opencv jar calls Android-only natives:
 * Bitmap and RGBA Mat conversion in plain Java. This class comes first on the class path.
 */
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {

    /** The bitmap's pixels into mat, as 8-bit RGBA at the bitmap's size. */
    public static void bitmapToMat(Bitmap bitmap, Mat mat) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] rgba = new byte[pixels.length * 4];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            rgba[i * 4] = (byte) (p >> 16);
            rgba[i * 4 + 1] = (byte) (p >> 8);
            rgba[i * 4 + 2] = (byte) p;
            rgba[i * 4 + 3] = (byte) (p >>> 24);
        }
        mat.create(height, width, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }

    /** An 8-bit RGBA mat of the bitmap's size into the bitmap's pixels. */
    public static void matToBitmap(Mat mat, Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (mat.cols() != width || mat.rows() != height || mat.type() != CvType.CV_8UC4) {
            throw new IllegalArgumentException("Mat " + mat + " does not fit the bitmap " + width + "x" + height);
        }
        byte[] rgba = new byte[width * height * 4];
        mat.get(0, 0, rgba);
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = (rgba[i * 4 + 3] & 0xff) << 24 | (rgba[i * 4] & 0xff) << 16 | (rgba[i * 4 + 1] & 0xff) << 8 | (rgba[i * 4 + 2] & 0xff);
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
