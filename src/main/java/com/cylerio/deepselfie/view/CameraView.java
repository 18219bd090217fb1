package com.cylerio.deepselfie.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.cylerio.deepselfie.utils.Common;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Shows the camera preview on its surface and hands each NV21 frame on. It opens the front camera
 * when there is one, else the back one, once the surface exists, and releases it when the surface
 * goes.
 */
public class CameraView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /** The preview size closest in area to this is picked. */
    private static final int PREFERRED_AREA = 640 * 480;

    public interface PreviewCallback {
        void onGetPreviewOptimalSize(int width, int height, int rotation, int cameraOrientation);

        void onPreviewFrame(byte[] data, int width, int height, int rotation);
    }

    /** Set with each new frame in mData; the reader clears it. */
    public volatile boolean mFrameReady;
    public int mChainIdx;
    /** The picture drawn over the preview; its owner creates it. */
    public Bitmap mCacheBitmap;
    public byte[] mData;
    public int realWidth;
    public int realHeight;

    private Camera mCamera;
    private boolean mFront = true;
    private int mCameraOrientation;
    private PreviewCallback mPreviewCallback;

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setPreviewCallback(PreviewCallback previewCallback) {
        mPreviewCallback = previewCallback;
    }

    public boolean isFrontCamera() {
        return mFront;
    }

    public Camera getCamera() {
        return mCamera;
    }

    /** Reopens the camera facing the other way on the same surface. */
    public void switchCamera() {
        releaseCamera();
        openCamera(!mFront);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        openCamera(true);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        mData = data;
        mFrameReady = true;
        if (mPreviewCallback != null) {
            mPreviewCallback.onPreviewFrame(data, realWidth, realHeight, mCameraOrientation);
        }
    }

    /** Opens the camera facing as asked, or the first one when none faces that way. */
    private void openCamera(boolean front) {
        try {
            int facing = front ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
            Camera.CameraInfo info = new Camera.CameraInfo();
            int cameraId = 0;
            for (int i = Camera.getNumberOfCameras() - 1; i >= 0; i--) {
                Camera.getCameraInfo(i, info);
                if (info.facing == facing) cameraId = i;
            }
            Camera.getCameraInfo(cameraId, info);
            mFront = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
            mCameraOrientation = info.orientation;
            mCamera = Camera.open(cameraId);

            Camera.Parameters parameters = mCamera.getParameters();
            Camera.Size best = parameters.getPreviewSize();
            List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
            for (Camera.Size size : sizes == null ? Collections.<Camera.Size>emptyList() : sizes) {
                if (Math.abs(size.width * size.height - PREFERRED_AREA) < Math.abs(best.width * best.height - PREFERRED_AREA)) {
                    best = size;
                }
            }
            parameters.setPreviewSize(best.width, best.height);
            mCamera.setParameters(parameters);
            realWidth = best.width;
            realHeight = best.height;
            if (mPreviewCallback != null) {
                mPreviewCallback.onGetPreviewOptimalSize(best.width, best.height, displayRotation(), mCameraOrientation);
            }
            mCamera.setPreviewDisplay(getHolder());
            mCamera.setPreviewCallback(this);
            mCamera.startPreview();
        } catch (IOException | RuntimeException e) {
            Log.e(Common.TAG, "open camera failed: " + Log.getStackTraceString(e));
        }
    }

    private int displayRotation() {
        int rotation = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        return rotation == Surface.ROTATION_90 ? 90 : rotation == Surface.ROTATION_180 ? 180 : rotation == Surface.ROTATION_270 ? 270 : 0;
    }

    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }
}
