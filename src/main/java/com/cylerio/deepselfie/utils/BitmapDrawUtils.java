package com.cylerio.deepselfie.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Arrays;

public class BitmapDrawUtils {

    private static final String STAMP = "DeepSelfie";

    /** Draws the app's stamp, the name on a dark band at the bottom, onto this very bitmap. */
    public static void doStampOn(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int band = Math.max(bitmap.getHeight() / 10, 1);
        int[] pixels = new int[width * band];
        Arrays.fill(pixels, Color.DKGRAY);
        bitmap.setPixels(pixels, 0, width, 0, bitmap.getHeight() - band, width, band);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(band * 0.7f);
        new Canvas(bitmap).drawText(STAMP, band / 2f, bitmap.getHeight() - band * 0.25f, paint);
    }
}
