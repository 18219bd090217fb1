package com.cylerio.deepselfie.utils;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.hardware.Camera;

public class DeepFakeUtil {

    /**
     * The 106 landmarks the swapper pairs between two faces: jaw 0, 8, 16, 24, 32, nose bridge
     * top 43 and tip 46, eye centres 74 and 77, mouth corners 84 and 90.
     */
    private static final int[] FEATURE_POINTS = {0, 8, 16, 24, 32, 43, 46, 74, 77, 84, 90};

    /** Interleaved x,y pairs to points. */
    public static PointF[] convertPoints(float[] keyPoints) {
        PointF[] points = new PointF[keyPoints.length / 2];
        for (int i = 0; i < points.length; i++) {
            points[i] = new PointF(keyPoints[i * 2], keyPoints[i * 2 + 1]);
        }
        return points;
    }

    /** The 11 FEATURE_POINTS of the 106 landmarks, in that order. */
    public static PointF[] getFeaturePoints(PointF[] points) {
        PointF[] features = new PointF[FEATURE_POINTS.length];
        for (int i = 0; i < features.length; i++) {
            features[i] = points[FEATURE_POINTS[i]];
        }
        return features;
    }

    /** An NV21 preview frame at the camera's preview size to an ARGB bitmap. */
    public static Bitmap convertStream2Bitmap(Camera camera, byte[] data) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        int width = size.width;
        int height = size.height;
        int[] argb = new int[width * height];
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int y = data[j * width + i] & 0xff;
                // V and U interleaved, one pair for each 2x2 block
                int uv = width * height + (j >> 1) * width + (i & ~1);
                int v = (data[uv] & 0xff) - 128;
                int u = (data[uv + 1] & 0xff) - 128;
                int r = clamp(y + 1.402f * v);
                int g = clamp(y - 0.344f * u - 0.714f * v);
                int b = clamp(y + 1.772f * u);
                argb[j * width + i] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(argb, 0, width, 0, 0, width, height);
        return bitmap;
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
