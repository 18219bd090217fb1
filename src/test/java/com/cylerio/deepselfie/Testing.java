package com.cylerio.deepselfie;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;

import com.cylerio.deepselfie.consts.AppConst;
import com.cylerio.deepselfie.consts.Session;

import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/** What the tests share: a clean start, the test face, ad and toast counts. */
class Testing {

    static void reset() {
        Session.CATEGORY_ID = -1;
        Session.SUB_MONTH_ACTIVE = false;
        DeepSelfiePhoto.INPUT_SOURCE = 256;
        delete(new File(AppConst.MAIN_DIR));
        ShadowLog.clear();
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }

    /** face1.png of shared/faces: one face, about 80x80 at x 76, y 51. */
    static Bitmap face() {
        return BitmapFactory.decodeStream(Testing.class.getResourceAsStream("/face1.png"));
    }

    /** How many interstitials the ad stand-ins have shown. */
    static long adsShown() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowLog.getLogs().stream().filter(l -> l.msg.startsWith("interstitial shown")).count();
    }

    static boolean toastShown(String text) {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.showedToast(text);
    }

    /** Runs the restore pass that the screens post 2 s after their start. */
    static void afterRestorePass() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** How many pixels differ between the same square of two bitmaps. */
    static int changedPixels(Bitmap a, Bitmap b, int x, int y, int size) {
        int changed = 0;
        for (int j = y; j < y + size; j++) {
            for (int i = x; i < x + size; i++) {
                if (a.getPixel(i, j) != b.getPixel(i, j)) changed++;
            }
        }
        return changed;
    }

    /** The swipe listener the screen set on the view. */
    static OnSwipeTouchListener swipes(android.view.View view) {
        return (OnSwipeTouchListener) shadowOf(view).getOnTouchListener();
    }

    /** A private field of the screen, as the test reads or hands it. */
    static java.lang.reflect.Field field(Object owner, String name) throws ReflectiveOperationException {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** A 640x480 NV21 camera frame, the face at (200, 120) on grey. */
    static byte[] cameraFrame() {
        int w = 640, h = 480;
        Bitmap frame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.GRAY);
        new Canvas(frame).drawBitmap(face(), 200, 120, null);
        byte[] nv21 = new byte[w * h * 3 / 2];
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                int p = frame.getPixel(i, j);
                int r = Color.red(p), g = Color.green(p), b = Color.blue(p);
                nv21[j * w + i] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if (j % 2 == 0 && i % 2 == 0) {
                    nv21[w * h + j / 2 * w + i] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    nv21[w * h + j / 2 * w + i + 1] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
        return nv21;
    }
}
