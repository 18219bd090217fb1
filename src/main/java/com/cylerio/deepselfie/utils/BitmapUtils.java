package com.cylerio.deepselfie.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {

    /** The longer side of a resized picture at most. */
    private static final int MAX_SIZE = 800;

    /** Scales the bitmap down, same aspect, so that its longer side is at most MAX_SIZE. */
    public static Bitmap getResizedBitmap(Bitmap bitmap) {
        int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longer <= MAX_SIZE) {
            return bitmap;
        }
        float scale = (float) MAX_SIZE / longer;
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
    }

    /** Turns the bitmap upright by the EXIF orientation of the picture file at path. */
    public static Bitmap checkImageRotation(String path, Bitmap bitmap) {
        int degrees = 0;
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) degrees = 90;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_180) degrees = 180;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_270) degrees = 270;
        } catch (IOException e) {
            Log.e(Common.TAG, Log.getStackTraceString(e));
        }
        if (degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** Writes the bitmap as a PNG, making the parent folder first. */
    public static void saveBitmap(String path, Bitmap bitmap) {
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e(Common.TAG, Log.getStackTraceString(e));
        }
    }

    /** The asset decoded, null when it is missing. */
    public static Bitmap getBitmapFromAsset(Context context, String path) {
        try (InputStream in = context.getAssets().open(path)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.e(Common.TAG, "No asset " + path);
            return null;
        }
    }

    /** The two bitmaps side by side, left first, as tall as the taller. */
    public static Bitmap mergeBitmap(Bitmap left, Bitmap right) {
        Bitmap merged = Bitmap.createBitmap(left.getWidth() + right.getWidth(), Math.max(left.getHeight(), right.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(merged);
        canvas.drawBitmap(left, 0, 0, null);
        canvas.drawBitmap(right, left.getWidth(), 0, null);
        return merged;
    }
}
