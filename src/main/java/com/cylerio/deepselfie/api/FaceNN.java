package com.cylerio.deepselfie.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.alibaba.android.mnnkit.actor.FaceDetector;
import com.alibaba.android.mnnkit.entity.FaceDetectionReport;
import com.alibaba.android.mnnkit.entity.MNNFlipType;
import com.alibaba.android.mnnkit.intf.InstanceCreatedListener;
import com.cylerio.deepselfie.utils.Common;

/**
 * Face detection on still pictures through an image-mode FaceDetector.
 */
public class FaceNN {

    private FaceDetector faceDetector;

    /** Creates the detector; it is ready once the callback has run on the main thread. */
    public void initialize(Context context) {
        FaceDetector.FaceDetectorCreateConfig config = new FaceDetector.FaceDetectorCreateConfig();
        config.mode = FaceDetector.FaceDetectMode.MOBILE_DETECT_MODE_IMAGE;
        FaceDetector.createInstanceAsync(context, config, new InstanceCreatedListener<FaceDetector>() {
            @Override
            public void onSucceeded(FaceDetector detector) {
                faceDetector = detector;
            }

            @Override
            public void onFailed(int errorCode, Error error) {
                Log.e(Common.TAG, "create face detector failed: " + error);
            }
        });
    }

    /** The faces found in the bitmap, null when there is none or the detector is not ready. */
    public FaceDetectionReport[] getDetectionReport(Bitmap bitmap) {
        if (faceDetector == null || bitmap == null) {
            return null;
        }
        FaceDetectionReport[] reports = faceDetector.inference(bitmap, 0, 0, 0, MNNFlipType.FLIP_NONE);
        return reports == null || reports.length == 0 ? null : reports;
    }
}
