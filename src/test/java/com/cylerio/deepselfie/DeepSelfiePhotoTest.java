/*
 * Drives the photo screen under Robolectric through each way it gets a selfie: a gallery pick, a
 * camera capture, or a face already saved at the default image path. It then covers swipes through
 * templates, saving and handing the result to the publish screen, the back confirmation and the
 * wizard panel. Each test starts from Testing.reset, so no stored selfie, category or input source
 * carries over from an earlier test. Whether start() opens a picker depends only on whether the
 * default image file exists when the activity is created.
 */
package com.cylerio.deepselfie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.cylerio.deepselfie.consts.AppConst;
import com.cylerio.deepselfie.consts.Session;
import com.cylerio.deepselfie.utils.BitmapUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DeepSelfiePhotoTest {

    /**
     * Reset deletes the app's main directory, so the default image path is absent unless a test
     * writes it again before starting the screen.
     */
    @Before
    public void setUp() {
        Testing.reset();
    }

    /**
     * Runs the full create/start/resume setup, so any picker or camera request the screen makes on
     * start is already recorded by its shadow when this returns.
     */
    private static DeepSelfiePhoto start() {
        return Robolectric.buildActivity(DeepSelfiePhoto.class).setup().get();
    }

    /**
     * Writing the test face to the default image path before start makes the screen take its
     * cached-selfie path instead of launching the picker, as cachedSelfieIsReusedWithoutPicker
     * checks.
     */
    private static DeepSelfiePhoto startWithSelfie() {
        BitmapUtils.saveBitmap(AppConst.DEFAULT_IMAGE_PATH, Testing.face());
        return start();
    }

    /**
     * The casts assume the output ImageView holds a BitmapDrawable; a null or different drawable
     * makes the calling test fail with an exception here.
     */
    private static Bitmap shown(Activity activity) {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.img_output)).getDrawable()).getBitmap();
    }

    /** A fling across the picture from (x1, y1) to (x2, y2). */
    private static void fling(View view, float x1, float y1, float x2, float y2) {
        // All three events share down time t and are 20 ms apart, so they form one gesture with a
        // move between down and up. For example, fling(picture, 50, 100, 250, 100) travels 200 px
        // to the right in 40 ms.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    private static File pictureFile(Bitmap bitmap) {
        // The file name is fixed, so each call overwrites the previous picked picture.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        BitmapUtils.saveBitmap(file.getPath(), bitmap);
        return file;
    }

    @Test
    public void galleryPictureWithFaceIsStoredAndShown() {
        DeepSelfiePhoto activity = start();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        // 256 is the INPUT_SOURCE value that reset restores, and the picker request uses that same
        // code.
        assertEquals(256, picker.requestCode);

        // The result carries a file URI as its data, so the screen must load the picked picture
        // from that URI.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pictureFile(Testing.face()))));
        assertTrue(new File(AppConst.DEFAULT_IMAGE_PATH).exists());
        assertEquals(240, shown(activity).getWidth());
        // Null here means a successful pick does not reopen the picker, unlike the no-face case
        // below.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void galleryPictureWithoutFaceShowsToastAndReopensPicker() {
        DeepSelfiePhoto activity = start();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // A template asset is used as input because the test expects no face to be detected in it.
        Bitmap template = BitmapUtils.getBitmapFromAsset(activity, "img/art/0.png");

        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pictureFile(template))));
        // The toast text is matched exactly, including its wording and spacing, so changing the
        // app string breaks this check.
        assertTrue(Testing.toastShown("Face is not be detected !"));
        assertFalse(new File(AppConst.DEFAULT_IMAGE_PATH).exists());
        // After the rejection, a fresh picker request with the same code has to be started.
        assertEquals(256, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void cachedSelfieIsReusedWithoutPicker() {
        DeepSelfiePhoto activity = startWithSelfie();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(240, shown(activity).getWidth());
    }

    @Test
    public void cameraPhotoWithFaceIsStored() {
        // Setting 258 before start switches the screen to the camera path. Reset puts 256 back for
        // the next test.
        DeepSelfiePhoto.INPUT_SOURCE = 258;
        DeepSelfiePhoto activity = start();
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(258, camera.requestCode);
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(AppConst.CAMERA_TMP_IMAGE_PATH, output.getPath());

        // The test writes the face to the camera's output path itself and delivers a result with
        // null data, so the screen must read the temp file and not the result intent.
        BitmapUtils.saveBitmap(AppConst.CAMERA_TMP_IMAGE_PATH, Testing.face());
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertTrue(new File(AppConst.DEFAULT_IMAGE_PATH).exists());
        assertEquals(240, shown(activity).getWidth());
    }

    @Test
    public void swipesSwapFaceIntoTemplateAndWrapAtBothEnds() throws Exception {
        // Category 0 makes swipes walk the people templates, as the asserted paths show.
        Session.CATEGORY_ID = 0;
        DeepSelfiePhoto activity = startWithSelfie();
        View picture = activity.findViewById(R.id.img_output);
        Bitmap selfie = Testing.face();

        // A rightward fling moves from the starting template to img/people/1.png.
        fling(picture, 50, 100, 250, 100);
        assertEquals("img/people/1.png", Testing.field(activity, "path").get(activity));
        Bitmap result = shown(activity);
        assertEquals(240, result.getWidth());
        // the face changed, the corner away from it did not
        assertTrue(Testing.changedPixels(result, selfie, 90, 65, 50) > 1000);
        assertEquals(0, Testing.changedPixels(result, selfie, 0, 0, 30));

        // Going right again from 1.png lands on 0.png, and going left from 0.png lands on 1.png,
        // so the index wraps at both ends.
        fling(picture, 50, 100, 250, 100);
        assertEquals("img/people/0.png", Testing.field(activity, "path").get(activity));
        fling(picture, 250, 100, 50, 100);
        assertEquals("img/people/1.png", Testing.field(activity, "path").get(activity));
        // An upward vertical fling also changes the template, here back to 0.png.
        fling(picture, 100, 250, 100, 50);
        assertEquals("img/people/0.png", Testing.field(activity, "path").get(activity));
    }

    @Test
    public void saveWithoutResultShowsToast() {
        DeepSelfiePhoto activity = startWithSelfie();
        // Without a swipe there is no generated result yet, so saving only shows a toast and
        // starts no activity.
        activity.findViewById(R.id.save).performClick();
        assertTrue(Testing.toastShown("Please generate deep fake photo first !"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void saveWritesStampedResultAndPublishesIt() {
        Session.CATEGORY_ID = 0;
        DeepSelfiePhoto activity = startWithSelfie();
        // Calls onSwipeRight on the installed listener directly, bypassing gesture detection.
        Testing.swipes(activity.findViewById(R.id.img_output)).onSwipeRight();
        activity.findViewById(R.id.save).performClick();

        Bitmap saved = BitmapFactory.decodeFile(AppConst.TMP_IMAGE_PATH);
        // In the free state the pixel at (5, 235), near the bottom-left of the 240-wide picture,
        // is dark grey from the stamp. SubscriptionTest checks that this pixel is not dark grey
        // when a plan runs.
        assertEquals(Color.DKGRAY, saved.getPixel(5, 235));
        Intent publish = shadowOf(activity).getNextStartedActivity();
        assertEquals(PublishActivity.class.getName(), publish.getComponent().getClassName());
        // PublishActivity is built from this exact intent, so it must load the image from the path
        // carried in PATH_KEY.
        assertEquals(AppConst.TMP_IMAGE_PATH, publish.getStringExtra("PATH_KEY"));

        PublishActivity screen = Robolectric.buildActivity(PublishActivity.class, publish).setup().get();
        Bitmap image = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.publish_image)).getDrawable()).getBitmap();
        assertEquals(Color.DKGRAY, image.getPixel(5, 235));
        screen.findViewById(R.id.share).performClick();
        // The started intent wraps the ACTION_SEND intent in EXTRA_INTENT, as a chooser does, so
        // the test unwraps it before checking the shared file URI.
        Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(new File(AppConst.TMP_IMAGE_PATH)), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void backAsksBeforeFinishing() {
        DeepSelfiePhoto activity = startWithSelfie();
        activity.findViewById(R.id.back).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs the posted dismissal, so isShowing reflects the negative
        // button's effect.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        // The second round confirms with the positive button, which finishes the activity.
        activity.findViewById(R.id.back).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wizardOkHidesForThisVisitAndNotAgainForGood() {
        // The wizard shows on every start until PHWIZARD is stored as false. OK hides it for the
        // current visit only, while "not again" stores the flag so the next start keeps it hidden.
        DeepSelfiePhoto activity = startWithSelfie();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.wizardDialog).getVisibility());
        activity.findViewById(R.id.wizardOk).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.wizardDialog).getVisibility());

        activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.wizardDialog).getVisibility());
        activity.findViewById(R.id.wizardNot).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.wizardDialog).getVisibility());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("PHWIZARD", true));
        // The assertion accepts either GONE or INVISIBLE on the fresh start.
        assertNotEquals(View.VISIBLE, start().findViewById(R.id.wizardDialog).getVisibility());
    }
}
