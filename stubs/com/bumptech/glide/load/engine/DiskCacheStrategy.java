/* Stand-in for Glide's disk cache choices (the stand-in loader caches nothing). */
package com.bumptech.glide.load.engine;

public enum DiskCacheStrategy {
    NONE
}
