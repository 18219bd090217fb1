/*
 * Stand-in for the MNN face kit's FaceDetector. Faces are found for real by OpenCV's Haar cascade
 * (haarcascade_frontalface_alt, shipped in the opencv jars); no served package finds the kit's 106
 * landmarks, so each found rectangle gets one fixed face-shaped pattern of 106 points in the kit's
 * order. OpenCV's natives must be loaded before an instance is created.
 */
package com.alibaba.android.mnnkit.actor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.android.mnnkit.entity.FaceDetectionReport;
import com.alibaba.android.mnnkit.entity.MNNCVImageFormat;
import com.alibaba.android.mnnkit.entity.MNNFlipType;
import com.alibaba.android.mnnkit.intf.InstanceCreatedListener;

import org.bytedeco.javacpp.Loader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.CascadeClassifier;

public class FaceDetector {

    public enum FaceDetectMode {
        MOBILE_DETECT_MODE_VIDEO,
        MOBILE_DETECT_MODE_IMAGE
    }

    public static class FaceDetectorCreateConfig {
        public FaceDetectMode mode;
    }

    /** The 106 landmarks as x,y fractions of the face rectangle. */
    private static final float[] PATTERN = new float[212];

    static {
        // jaw line 0-32, left to right through the chin
        for (int i = 0; i <= 32; i++) {
            double a = Math.PI * i / 32;
            put(i, 0.5 - 0.45 * Math.cos(a), 0.35 + 0.65 * Math.sin(a));
        }
        row(33, 5, 0.15, 0.42, 0.22);   // upper brows
        row(38, 5, 0.58, 0.85, 0.22);
        for (int i = 0; i < 4; i++) put(43 + i, 0.5, 0.4 + 0.09 * i); // bridge, 43 top to 46 tip
        row(47, 5, 0.4, 0.6, 0.68);     // nostrils
        ring(52, 6, 0.3, 0.4, 0.09, 0.04);  // left eye
        ring(58, 6, 0.7, 0.4, 0.09, 0.04);  // right eye
        row(64, 4, 0.17, 0.4, 0.26);    // lower brows
        row(68, 4, 0.6, 0.83, 0.26);
        put(72, 0.3, 0.36);
        put(73, 0.3, 0.44);
        put(74, 0.3, 0.4);              // left eye centre
        put(75, 0.7, 0.36);
        put(76, 0.7, 0.44);
        put(77, 0.7, 0.4);              // right eye centre
        ring(78, 6, 0.5, 0.6, 0.12, 0.08);  // nose sides
        ring(84, 12, 0.5, 0.8, 0.17, 0.07); // outer lips, corners 84 and 90
        ring(96, 8, 0.5, 0.8, 0.1, 0.03);   // inner lips
        put(104, 0.3, 0.4);             // pupils
        put(105, 0.7, 0.4);
    }

    private static void put(int i, double x, double y) {
        PATTERN[i * 2] = (float) x;
        PATTERN[i * 2 + 1] = (float) y;
    }

    private static void row(int start, int n, double x1, double x2, double y) {
        for (int i = 0; i < n; i++) put(start + i, x1 + (x2 - x1) * i / (n - 1), y);
    }

    /** n points round an ellipse, starting at its left end. */
    private static void ring(int start, int n, double cx, double cy, double rx, double ry) {
        for (int i = 0; i < n; i++) {
            double a = Math.PI + 2 * Math.PI * i / n;
            put(start + i, cx + rx * Math.cos(a), cy + ry * Math.sin(a));
        }
    }

    private final CascadeClassifier classifier;

    private FaceDetector() {
        String cascade = "/org/bytedeco/opencv/" + Loader.getPlatform() + "/share/opencv4/haarcascades/haarcascade_frontalface_alt.xml";
        try {
            classifier = new CascadeClassifier(Loader.cacheResource(cascade).getAbsolutePath());
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        if (classifier.empty()) {
            throw new IllegalStateException("cannot load " + cascade);
        }
    }

    /** Creates the detector and answers on the main thread. */
    public static void createInstanceAsync(Context context, FaceDetectorCreateConfig config, InstanceCreatedListener<FaceDetector> listener) {
        Handler main = new Handler(Looper.getMainLooper());
        try {
            FaceDetector detector = new FaceDetector();
            main.post(() -> listener.onSucceeded(detector));
        } catch (Throwable e) {
            main.post(() -> listener.onFailed(-1, new Error(e)));
        }
    }

    /** Faces in an NV21 frame, found on its luminance plane turned by inAngle. */
    public FaceDetectionReport[] inference(byte[] data, int width, int height, MNNCVImageFormat format, long detectConfig, int inAngle, int outAngle, MNNFlipType flipType) {
        Log.d("FaceDetector", "frame " + width + "x" + height + " turned by " + inAngle);
        Mat gray = new Mat(height, width, CvType.CV_8UC1);
        gray.put(0, 0, data, 0, width * height);
        return detect(gray, inAngle);
    }

    /** Faces in the bitmap turned by inAngle. */
    public FaceDetectionReport[] inference(Bitmap bitmap, long detectConfig, int inAngle, int outAngle, MNNFlipType flipType) {
        Mat rgba = new Mat();
        Utils.bitmapToMat(bitmap, rgba);
        Mat gray = new Mat();
        Imgproc.cvtColor(rgba, gray, Imgproc.COLOR_RGBA2GRAY);
        return detect(gray, inAngle);
    }

    public void release() {
    }

    private FaceDetectionReport[] detect(Mat gray, int inAngle) {
        int angle = (inAngle % 360 + 360) % 360;
        if (angle != 0) {
            Mat turned = new Mat();
            Core.rotate(gray, turned, angle == 90 ? Core.ROTATE_90_CLOCKWISE : angle == 180 ? Core.ROTATE_180 : Core.ROTATE_90_COUNTERCLOCKWISE);
            gray = turned;
        }
        Imgproc.equalizeHist(gray, gray);
        MatOfRect faces = new MatOfRect();
        int minSize = Math.max(24, Math.min(gray.cols(), gray.rows()) / 8);
        classifier.detectMultiScale(gray, faces, 1.1, 3, 0, new Size(minSize, minSize), new Size());
        org.opencv.core.Rect[] found = faces.toArray();
        FaceDetectionReport[] reports = new FaceDetectionReport[found.length];
        for (int f = 0; f < found.length; f++) {
            org.opencv.core.Rect r = found[f];
            FaceDetectionReport report = new FaceDetectionReport();
            report.rect = new Rect(r.x, r.y, r.x + r.width, r.y + r.height);
            report.keyPoints = new float[PATTERN.length];
            for (int i = 0; i < PATTERN.length; i += 2) {
                report.keyPoints[i] = r.x + PATTERN[i] * r.width;
                report.keyPoints[i + 1] = r.y + PATTERN[i + 1] * r.height;
            }
            reports[f] = report;
        }
        return reports;
    }
}
