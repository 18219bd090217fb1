/* Stand-in for the MNN face kit's creation callback. */
package com.alibaba.android.mnnkit.intf;

public interface InstanceCreatedListener<T> {

    void onSucceeded(T instance);

    void onFailed(int errorCode, Error error);
}
