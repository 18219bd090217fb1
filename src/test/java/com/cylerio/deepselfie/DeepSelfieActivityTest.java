/*
 * Robolectric tests of DeepSelfieActivity. setUp registers a back camera (id 0, 90 degrees) and a
 * front one (id 1, 270 degrees). startWithCamera grants the permissions, builds the activity and
 * reports the preview surface as created. startSwapping then picks category 0, gives the activity
 * a holder whose canvas is a 480x640 bitmap, counts the frames posted to it, and swipes once. The
 * tests then push camera frames through the shadow camera and check the camera choice, the
 * refused-permission path, the drawn swap, the recorded GIF and orientation rounding.
 */
package com.cylerio.deepselfie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.cylerio.deepselfie.consts.AppConst;
import com.cylerio.deepselfie.consts.Session;
import com.cylerio.deepselfie.utils.BitmapUtils;
import com.cylerio.deepselfie.view.CameraView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

@RunWith(RobolectricTestRunner.class)
public class DeepSelfieActivityTest {

    /**
     * The permissions the screen asks for; the refusal test answers them with request code 10.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Before
    public void setUp() {
        Testing.reset();
        // Drops cameras left by earlier tests, so exactly these two ids exist.
        ShadowCamera.clearCameraInfo();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
    }

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** The screen with the permissions granted and its preview surface created. */
    private static DeepSelfieActivity startWithCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        DeepSelfieActivity activity = Robolectric.buildActivity(DeepSelfieActivity.class).setup().get();
        SurfaceView cameraView = activity.findViewById(R.id.camera_view);
        // Robolectric creates no surface by itself, so each registered callback, CameraView's
        // included, is told that one exists; this is what opens the camera.
        for (SurfaceHolder.Callback callback : shadowOf(cameraView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(cameraView.getHolder());
        }
        return activity;
    }

    /**
     * Counts canvases posted to the fake holder; startSwapping resets it because the field is
     * shared by all tests.
     */
    private static final AtomicInteger posted = new AtomicInteger();

    /** The started screen on the face template people/1, drawing on a surface that gives a canvas. */
    private static DeepSelfieActivity startSwapping() throws Exception {
        // Index 0 of IMG_MENUS, the people folder.
        Session.CATEGORY_ID = 0;
        DeepSelfieActivity activity = startWithCamera();
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888));
        posted.set(0);
        // the host's part: a real surface's holder gives a canvas, Robolectric's gives none
        Testing.field(activity, "mDrawSurfaceHolder").set(activity, new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas() {
                return canvas;
            }

            @Override
            public void unlockCanvasAndPost(Canvas c) {
                posted.incrementAndGet();
            }
        });
        // After this swipe the template is img/people/1.png, which the swipe checks in the face
        // test start from.
        Testing.swipes(activity.findViewById(R.id.frameLayout)).onSwipeRight();
        return activity;
    }

    private static int gifFrames(String path) throws Exception {
        // The GIF is read back with javax.imageio, apart from the app's encoder;
        // getNumImages(true) scans the whole file to count the frames.
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        reader.setInput(ImageIO.createImageInputStream(new File(path)));
        return reader.getNumImages(true);
    }

    @Test
    public void grantedPermissionStartsFrontCameraPreview() {
        DeepSelfieActivity activity = startWithCamera();
        CameraView cameraView = activity.findViewById(R.id.camera_view);
        assertTrue(cameraView.isFrontCamera());
        // Id 1 is the front camera registered in setUp.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(cameraView.getCamera()).isPreviewing());
        // The preview is shown on CameraView's own holder.
        assertSame(cameraView.getHolder(), shadowOf(cameraView.getCamera()).getPreviewDisplay());
    }

    @Test
    public void refusedPermissionShowsToastAndFinishes() {
        DeepSelfieActivity activity = Robolectric.buildActivity(DeepSelfieActivity.class).setup().get();
        // With nothing granted, creating the screen requests the permissions with code 10.
        assertEquals(10, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(10, PERMISSIONS, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(Testing.toastShown("Please accept the camera permission!"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void switchButtonOpensTheOtherCamera() {
        DeepSelfieActivity activity = startWithCamera();
        CameraView cameraView = activity.findViewById(R.id.camera_view);
        Camera front = cameraView.getCamera();
        // The click must release the front camera and open and preview the back one, id 0.
        activity.findViewById(R.id.camera_switch).performClick();
        assertFalse(cameraView.isFrontCamera());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(front).isReleased());
        assertTrue(shadowOf(cameraView.getCamera()).isPreviewing());
    }

    @Test
    public void previewFrameWithFaceDrawsItSwappedIntoTemplate() throws Exception {
        DeepSelfieActivity activity = startSwapping();
        CameraView cameraView = activity.findViewById(R.id.camera_view);
        Bitmap template = BitmapUtils.getBitmapFromAsset(activity, "img/people/1.png");

        shadowOf(cameraView.getCamera()).invokePreviewCallback(Testing.cameraFrame());
        Bitmap drawn = cameraView.mCacheBitmap;
        assertEquals(template.getWidth(), drawn.getWidth());
        // The drawn bitmap has the template's width, differs from it in over 1000 pixels by the
        // first measure and in none by the second, and exactly one canvas was posted.
        assertTrue(Testing.changedPixels(drawn, template, 90, 65, 50) > 1000);
        assertEquals(0, Testing.changedPixels(drawn, template, 0, 0, 30));
        assertEquals(1, posted.get());

        // the template index wraps at both ends of the folder
        Testing.swipes(activity.findViewById(R.id.frameLayout)).onSwipeRight();
        assertEquals("img/people/0.png", Testing.field(activity, "path").get(activity));
        Testing.swipes(activity.findViewById(R.id.frameLayout)).onSwipeLeft();
        assertEquals("img/people/1.png", Testing.field(activity, "path").get(activity));
    }

    @Test
    public void recordingWritesGifAndOpensPublishScreen() throws Exception {
        DeepSelfieActivity activity = startSwapping();
        CameraView cameraView = activity.findViewById(R.id.camera_view);
        shadowOf(cameraView.getCamera()).invokePreviewCallback(Testing.cameraFrame());
        // RECORD_TIME is set to 1 before the click so the recording ends soon.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("RECORD_TIME", 1).commit();

        activity.findViewById(R.id.recordBtn).performClick();
        Intent publish = null;
        // Recording ends off the test thread, so this polls up to 300 times at 100 ms, about 30
        // seconds, idling the main looper so posted work runs, until the publish screen is
        // started.
        for (int i = 0; i < 300 && publish == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            publish = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(PublishActivity.class.getName(), publish.getComponent().getClassName());
        assertEquals(AppConst.GIF_TMP_IMAGE_PATH, publish.getStringExtra("PATH_KEY"));
        // The GIF must hold as many frames as the activity's totalFrames.
        int frames = (int) Testing.field(activity, "totalFrames").get(activity);
        assertTrue(frames > 0);
        assertEquals(frames, gifFrames(AppConst.GIF_TMP_IMAGE_PATH));
        // Runs the UI updates posted after the publish screen started: the ring hidden, the record
        // button shown again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.circleProgressBar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.recordBtn).getVisibility());

        String saved = AppConst.MAIN_DIR + "saved.gif";
        // saveGif must write the same frame count to another path.
        activity.saveGif(saved);
        assertEquals(frames, gifFrames(saved));
    }

    @Test
    public void orientationIsRoundedAndTurnsFramesByCamera() throws Exception {
        DeepSelfieActivity activity = startWithCamera();
        OrientationEventListener listener = (OrientationEventListener) Testing.field(activity, "mOrientationListener").get(activity);
        // 100 rounds to 90, 320 to 0 (near 360), -1, the listener's unknown value, still gives 0,
        // and 170 gives 180.
        listener.onOrientationChanged(100);
        assertEquals(90, activity.rotateDegree);
        listener.onOrientationChanged(320);
        assertEquals(0, activity.rotateDegree);
        listener.onOrientationChanged(-1);
        assertEquals(0, activity.rotateDegree);
        listener.onOrientationChanged(170);
        assertEquals(180, activity.rotateDegree);

        // front: (270 - 180) turned back; back: (90 + 180)
        CameraView cameraView = activity.findViewById(R.id.camera_view);
        // The first frame goes through the front camera and, after the switch, the second through
        // the back one, so the FaceDetector log entries come in that order.
        shadowOf(cameraView.getCamera()).invokePreviewCallback(Testing.cameraFrame());
        activity.findViewById(R.id.camera_switch).performClick();
        shadowOf(cameraView.getCamera()).invokePreviewCallback(Testing.cameraFrame());
        assertTrue(ShadowLog.getLogsForTag("FaceDetector").get(0).msg.endsWith("turned by 90"));
        assertTrue(ShadowLog.getLogsForTag("FaceDetector").get(1).msg.endsWith("turned by 270"));
    }
}
