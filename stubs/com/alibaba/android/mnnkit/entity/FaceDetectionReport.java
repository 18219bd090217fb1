/* Stand-in for the MNN face kit's detection report: the face's rectangle and its 106 landmarks. */
package com.alibaba.android.mnnkit.entity;

import android.graphics.Rect;

public class FaceDetectionReport {

    public Rect rect;
    /** 106 landmarks as interleaved x,y pairs. */
    public float[] keyPoints;
}
