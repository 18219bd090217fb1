/*
 * Stand-in for the native face swapper, done with OpenCV: a similarity transform fitted between
 * two faces' 11 feature points warps one face onto the other, and a mask from the convex hull of
 * the destination points copies it in. The Mats are the caller's, handed over by native address.
 */
package com.pixeleyes.faceswap;

import android.graphics.Bitmap;

import org.opencv.android.Utils;
import org.opencv.calib3d.Calib3d;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class IFaceSwapper {

    private static final int POINTS = 11;

    /**
     * Swaps the two faces of a side-by-side RGBA picture in place; points holds 22 points, the
     * first face's 11 then the second's.
     */
    public static void swapFaces(long img, long rects, long points) {
        Mat image = borrow(img);
        Point[] first = facePoints(points, 0, 0);
        Point[] second = facePoints(points, POINTS, 0);
        Mat original = image.clone();
        paste(original, second, image, first);
        paste(original, first, image, second);
    }

    /**
     * Puts the source face onto the template's face in img, which holds the template alone; the
     * source's points come shifted right by the template's width.
     */
    public static void realtimeProcess(Bitmap target, Bitmap source, Bitmap output, long img, long rects, long points) {
        Mat image = borrow(img);
        Mat sourceMat = new Mat();
        Utils.bitmapToMat(source, sourceMat);
        paste(sourceMat, facePoints(points, POINTS, target.getWidth()), image, facePoints(points, 0, 0));
    }

    /** A view of a Mat the caller owns, which must not free it when collected. */
    private static Mat borrow(long address) {
        return new Mat(address) {
            @Override
            protected void finalize() {
            }
        };
    }

    private static Point[] facePoints(long points, int first, int shiftX) {
        float[] xy = new float[POINTS * 2];
        borrow(points).get(first, 0, xy);
        Point[] face = new Point[POINTS];
        for (int i = 0; i < POINTS; i++) {
            face[i] = new Point(xy[i * 2] - shiftX, xy[i * 2 + 1]);
        }
        return face;
    }

    /** Warps the face at from in src onto the face at to in dst. */
    private static void paste(Mat src, Point[] from, Mat dst, Point[] to) {
        Mat transform = Calib3d.estimateAffinePartial2D(new MatOfPoint2f(from), new MatOfPoint2f(to));
        if (transform.empty()) {
            return;
        }
        Mat warped = new Mat();
        Imgproc.warpAffine(src, warped, transform, dst.size());
        MatOfInt hull = new MatOfInt();
        Imgproc.convexHull(new MatOfPoint(to), hull);
        int[] indices = hull.toArray();
        Point[] outline = new Point[indices.length];
        for (int i = 0; i < indices.length; i++) {
            outline[i] = to[indices[i]];
        }
        Mat mask = Mat.zeros(dst.size(), CvType.CV_8UC1);
        Imgproc.fillConvexPoly(mask, new MatOfPoint(outline), new Scalar(255));
        warped.copyTo(dst, mask);
    }
}
