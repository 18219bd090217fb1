/* Stand-in for OpenCV's Android loader: loads the OpenCV Java API's natives from the bytedeco jars. */
package org.opencv.android;

import android.util.Log;

import org.bytedeco.javacpp.Loader;

public class OpenCVLoader {

    /** True when the natives are loaded. */
    public static boolean initDebug() {
        try {
            Loader.load(org.bytedeco.opencv.opencv_java.class);
            return true;
        } catch (Throwable e) {
            Log.e("OpenCVLoader", "loading OpenCV failed: " + e);
            return false;
        }
    }
}
