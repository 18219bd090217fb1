/* Stand-in for the MNN face kit's image formats. */
package com.alibaba.android.mnnkit.entity;

public enum MNNCVImageFormat {
    YUV_NV21
}
