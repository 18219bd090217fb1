/*
 * Holds the log tag that the app's classes pass to Log.
 */
package com.cylerio.deepselfie.utils;

public class Common {

    public static final String TAG = "DeepSelfie";
}
