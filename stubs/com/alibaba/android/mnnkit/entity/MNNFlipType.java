/* Stand-in for the MNN face kit's flip types. */
package com.alibaba.android.mnnkit.entity;

public enum MNNFlipType {
    FLIP_NONE,
    FLIP_Y
}
