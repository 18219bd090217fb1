/*
 * Runs a live face-swap camera screen. DrawResult converts each preview frame to a bitmap and
 * detects faces in it with the image-mode detector. It then hands that bitmap, the asset image
 * picked by swiping and the asset's stored detection report to IFaceSwapper, and draws the output
 * from mCameraView.mCacheBitmap onto a transparent overlay surface. A record button copies that
 * cached bitmap into a GIF encoder and numbered PNG files for a set number of seconds, then opens
 * PublishActivity. Interstitial ads and a subscription dialog are gated by
 * Session.SUB_MONTH_ACTIVE, which checkSubscriptions recomputes from purchase times kept in
 * default shared preferences.
 */
package com.cylerio.deepselfie;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.android.mnnkit.actor.FaceDetector;
import com.alibaba.android.mnnkit.entity.FaceDetectionReport;
import com.alibaba.android.mnnkit.entity.MNNCVImageFormat;
import com.alibaba.android.mnnkit.entity.MNNFlipType;
import com.alibaba.android.mnnkit.intf.InstanceCreatedListener;
import com.android.billingclient.api.Purchase;
import com.bilibili.burstlinker.BurstLinker;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.payment.api.NativeBillingClientManager;
import com.payment.api.OnPurchaseCallBack;
import com.pixeleyes.faceswap.IFaceSwapper;
import com.cylerio.deepselfie.consts.AppConst;
import com.cylerio.deepselfie.consts.Session;
import com.cylerio.deepselfie.utils.AnimatedGifEncoder;
import com.cylerio.deepselfie.utils.BitmapDrawUtils;
import com.cylerio.deepselfie.utils.BitmapUtils;
import com.cylerio.deepselfie.utils.Common;
import com.cylerio.deepselfie.utils.DeepFakeUtil;
import com.cylerio.deepselfie.utils.PermissionUtils;
import com.cylerio.deepselfie.view.CameraView;
import com.cylerio.deepselfie.view.CircleProgressBar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.jcodec.api.android.AndroidSequenceEncoder;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Rational;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.MatOfRect;
import org.opencv.core.Point;

/**
 * mCameraView.mCacheBitmap is shared between DrawResult, which writes swapped frames into it, and
 * the recording thread, which copies it. Both hold the monitor of mCameraView around that access.
 */
public class DeepSelfieActivity extends Activity  {

    static {
        // Loads the OpenCV native library before the first Mat, as DeepSelfiePhoto does.
        OpenCVLoader.initDebug();
    }

    private static final String TAG = "DeepSelfieActivity";

    /* UI 显示相关 */
    protected CameraView mCameraView;
    /**
     * Created and enabled in detectScreenRotate, and disabled in onDestroy.
     */
    private OrientationEventListener mOrientationListener;
    /**
     * Only ever 0, 90, 180 or 270, written by the orientation listener and read in onPreviewFrame
     * to turn the sensor rotation into the detector's input and render angles.
     */
    protected int rotateDegree; // 相机预览时自动选择角度
    /**
     * Holder of the overlay SurfaceView set up in doRun; DrawResult locks and posts its canvas
     * once per preview frame.
     */
    private SurfaceHolder mDrawSurfaceHolder;

    /**
     * Video-mode detector fed raw NV21 preview frames; it stays null until its asynchronous
     * creation succeeds, and onPreviewFrame skips frames until then.
     */
    private FaceDetector mFaceDetector;
    /**
     * Image-mode detector run on bitmaps: once per menu change on the asset image and once per
     * frame on the converted camera frame.
     */
    private FaceDetector photoFaceDetector;

    /**
     * Cleared for the duration of switchCamera so that onPreviewFrame drops frames while the
     * camera changes.
     */
    private boolean isRunning = true;
    private ImageView imageView;
    private ImageView recordImageView;
    private CircleProgressBar progressBar;
    private View frameLayout;
    /**
     * Index of the image inside the current category folder; swipes move it by one and
     * changeMenuItem wraps it into range.
     */
    private int currentMenuID = 0;
    /**
     * Asset path of the current target image, built as img/<folder>/<index>.png.
     */
    private String path;
    /**
     * The latest camera frame as a bitmap, replaced on every DrawResult call.
     */
    private Bitmap sourceBitmap;
    /**
     * Asset image that the camera face is swapped into, reloaded only when the menu item changes.
     */
    private Bitmap targetBitmap;
    /**
     * Counts loop passes in makeRecord; reset to zero before each recording.
     */
    private int bitmapCounter = 0;
    /**
     * Number of PNG frames saved so far and the index of the next file name; generateGIF and
     * shareMP4 read files 0 to totalFrames - 1.
     */
    private int totalFrames = 0;
    /**
     * Faces found in targetBitmap; only the first report is used by generateFakeBitmap.
     */
    FaceDetectionReport[] targetReports;
    FaceDetectionReport[] sourceReports;
    private InterstitialAd interstitial;
    /**
     * GIF encoder for one recording, nulled before each run so makeRecord creates and initialises
     * a fresh one.
     */
    private BurstLinker burstLinker;
    /**
     * Recording length in seconds, read from the RECORD_TIME preference.
     */
    private int recordTime;
    /**
     * System.nanoTime at the start of a recording; elapsed time and progress are measured from it.
     */
    private long startTime;
    private com.facebook.ads.InterstitialAd interstitialAd;
    private View subsView;
    /**
     * Counts menu changes made without an active subscription; checkUsage resets it when the
     * dialog opens.
     */
    private int usageCounter = 0;
    /**
     * SKU passed to startSubPurchase, set by selectPriceModel and starting at the one-month
     * product.
     */
    private String productID = "sub_month1";
    /**
     * Set when a recording starts and cleared in makeRecord's finally block.
     */
    private boolean isRecording = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selfie);
        // Camera and storage permissions are requested with request code 10.
        // onRequestPermissionsResult runs initViewRunnable, and with it doRun, when the first
        // result for that code is granted.
        PermissionUtils.askPermission(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10, initViewRunnable);
        detectScreenRotate();
        // Both detectors are created asynchronously, so they are still null right after this call
        // returns.
        createKitInstance();
        prepare();
        prepareAD();
        prepareSubs();
    }

    private void prepare(){
        imageView = findViewById(R.id.imageView);
        progressBar = findViewById(R.id.circleProgressBar);
        recordImageView= findViewById(R.id.recordBtn);
        recordImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // makeRecord busy-loops for the whole recording time, so it runs on its own thread
                // instead of the UI thread.
                new Thread(){
                    public void run(){
                        try{
                            // Counters and encoder are reset so the new recording starts its frame
                            // files at 0.png and makeRecord builds a new BurstLinker.
                            bitmapCounter = 0;
                            totalFrames = 0;
                            isRecording = true;
                            burstLinker = null;
                            makeRecord();
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }.start();



            }
        });
        findViewById(R.id.camera_switch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchCamera();
            }
        });


        frameLayout = findViewById(R.id.frameLayout);
        // Swiping up or right moves to the next image, and swiping left or down moves to the
        // previous one; changeMenuItem wraps the index and reloads the target.
        frameLayout.setOnTouchListener(new OnSwipeTouchListener(this) {
            public void onSwipeTop() {
                currentMenuID++;
                changeMenuItem();
            }

            public void onSwipeRight() {
                currentMenuID++;
                changeMenuItem();
            }

            public void onSwipeLeft() {
                currentMenuID--;
                changeMenuItem();
            }

            public void onSwipeBottom() {
                currentMenuID--;
                changeMenuItem();
            }

        });


    }

    /**
     * Loads a Facebook interstitial whose listener shows it as soon as loading finishes; the other
     * callbacks only log.
     */
    private void prepareFBAd() {
        try {
            interstitialAd = new com.facebook.ads.InterstitialAd(this, "YOUR_FACEBOOK_PLACEMENT_ID");
            // Create listeners for the Interstitial Ad
            InterstitialAdListener interstitialAdListener = new InterstitialAdListener() {
                @Override
                public void onInterstitialDisplayed(Ad ad) {
                    // Interstitial ad displayed callback
                    Log.e(TAG, "Interstitial ad displayed.");
                }

                @Override
                public void onInterstitialDismissed(Ad ad) {
                    // Interstitial dismissed callback
                    Log.e(TAG, "Interstitial ad dismissed.");
                }

                @Override
                public void onError(Ad ad, AdError adError) {
                    // Ad error callback
                    Log.e(TAG, "Interstitial ad failed to load: " + adError.getErrorMessage());
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    // Interstitial ad is loaded and ready to be displayed
                    Log.d(TAG, "Interstitial ad is loaded and ready to be displayed!");
                    // Show the ad
                    interstitialAd.show();
                }

                @Override
                public void onAdClicked(Ad ad) {
                    // Ad clicked callback
                    Log.d(TAG, "Interstitial ad clicked!");
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                    // Ad impression logged callback
                    Log.d(TAG, "Interstitial ad impression logged!");
                }
            };

            // Loading is asynchronous; the outcome arrives in the listener built above.
            interstitialAd.loadAd(
                    interstitialAd.buildLoadAdConfig()
                            .withAdListener(interstitialAdListener)
                            .build());
        }catch (Exception e){
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Shows the Facebook interstitial if one exists; any exception, including one raised while
     * interstitialAd is still null, is only logged.
     */
    public void showFBAd() {
        try {
            interstitialAd.show();
        }catch (Exception e){
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Builds the Google interstitial with a listener that shows the ad as soon as any load
     * completes, so each later showAd call leads straight to a display.
     */
    public void prepareAD(){
        try {

            interstitial = new InterstitialAd(this);
            interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            interstitial.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    interstitial.show();
                }
            });
            // At this point the flag holds whatever an earlier checkSubscriptions left in it,
            // because this instance's own check runs about two seconds later from prepareSubs.
            if(!Session.SUB_MONTH_ACTIVE){
                showAd();
            }
        }catch (Exception e){
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Only requests an ad; the display happens in the onAdLoaded listener set in prepareAD.
     */
    public void showAd(){
        try {
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitial.loadAd(adRequest);
        }catch (Exception e){
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }


    private void prepareSubs(){
        try {

            // Subscription dialog view; checkUsage shows it, and the buttons below hide it again.
            subsView = findViewById(R.id.dialog_subs);
            // Closing the dialog through the ad button requests an interstitial and returns to the
            // camera layout.
            findViewById(R.id.ad_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAd();
                    subsView.setVisibility(View.GONE);
                    frameLayout.setVisibility(View.VISIBLE);

                }
            });

            // subscription button
            findViewById(R.id.subs_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    snakeBarShow("Subscription start processing ... ");
                    // Starts the purchase for the SKU chosen in selectPriceModel; the result
                    // arrives in the callback registered by init below.
                    NativeBillingClientManager.startSubPurchase(productID);
                    frameLayout.setVisibility(View.VISIBLE);

                }
            });

            findViewById(R.id.dialog_subs_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAd();
                    subsView.setVisibility(View.GONE);
                    frameLayout.setVisibility(View.VISIBLE);
                }
            });

            // The callback passed to init receives every purchase result; any error code just
            // shows a toast.
            NativeBillingClientManager.init(this, new OnPurchaseCallBack() {
                @Override
                public void responseCode(int responseCode) {
                    Log.e(TAG, "payment got error responseCode:  code = " + responseCode);
                    snakeBarShow("Payment processed with error!");
                }

                @Override
                public void onPaySuccess(List<Purchase> purchases) {
                    Log.d(TAG, "onPaySuccess: " + purchases);
                    // Only the first purchase in the list is examined.
                    if (purchases != null && purchases.size() != 0) {
                        Purchase purchase = purchases.get(0);
                        purchases.get(0).getSku();
                        purchases.get(0).getPurchaseToken();
                        // Only a purchase whose signature verifies is stored, but
                        // checkSubscriptions runs either way and re-reads all stored purchase
                        // times.
                        boolean isRight = NativeBillingClientManager.verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature());
                        Log.d(TAG, "onPaySuccess  verification ------------------------->: " + isRight);
                        if (isRight) {
                            storeLocalIAP(purchase);
                        }


                        // checkSubscriptions touches views, so it is posted to the UI thread from
                        // the billing callback.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                checkSubscriptions();
                            }
                        });

                    }

                }

                @Override
                public void onUserCancel() {
                    Log.d(TAG, "onUserCancel: ");
                }
            });
            // check already paid version
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    NativeBillingClientManager.getServiceConnected();
                    List<Purchase> purchases = NativeBillingClientManager.queryPurchases("subs");
                    if (purchases != null && purchases.size() > 0) {
                        for (Purchase purchase : purchases) {
                            purchase.getSku();
                            boolean isValid = NativeBillingClientManager.verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature());
                            // Pending or otherwise unfinished purchases fail this check and are
                            // not stored.
                            if (isValid && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                storeLocalIAP(purchase);
                            }

                        }
                    }

                    // The flag is recomputed even when the query returns nothing, so stored times
                    // from earlier purchases still count.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            checkSubscriptions();
                        }
                    });

                }
            }, 2000);
        }catch (Exception ex){
            Log.e(TAG, Log.getStackTraceString(ex));
        }
    }

    /**
     * Marks the clicked view among the four price views and clears the background of the others.
     * Index 0 to 3 maps to sub_month1, sub_month3, sub_month6 and sub_month12. A view that is not
     * in the list clears all four and leaves productID unchanged.
     */
    public void selectPriceModel(View v){
        try {
            int[] ids = new int[]{R.id.subs_price1, R.id.subs_price2, R.id.subs_price3, R.id.subs_price4};
            for (int i = 0; i < ids.length; i++) {
                if (v.getId() == ids[i]) {
                    findViewById(ids[i]).setBackgroundResource(R.drawable.subs_dlg_price_active_bg);
                    if (i==0){
                        productID = "sub_month1";
                    }
                    if (i==1){
                        productID = "sub_month3";
                    }
                    if (i==2){
                        productID = "sub_month6";
                    }
                    if (i==3){
                        productID = "sub_month12";
                    }
                } else {
                    findViewById(ids[i]).setBackground(null);
                }
            }
        }catch (Exception e){
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Keys by SKU and stores the purchase time in milliseconds, so a later purchase of the same
     * SKU overwrites the earlier time; commit writes synchronously.
     */
    public void storeLocalIAP(Purchase purchase){

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(purchase.getSku(), purchase.getPurchaseTime());
        editor.commit();


    }

    /**
     * Returns -1 for a SKU that was never stored, which checkSubscriptions treats as not bought.
     */
    public long getLocalIAP(String product){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return prefs.getLong(product, -1);
    }


    /**
     * Rebuilds Session.SUB_MONTH_ACTIVE from scratch. It starts at false and turns true if any
     * SKU's stored time plus its month count lies after now; for example, sub_month6 counts as
     * active for six calendar months after its purchase time. Each active SKU also marks its price
     * label as active.
     */
    private void checkSubscriptions() {
        // init begin
        Session.SUB_MONTH_ACTIVE = false;
        String[] products = new String[]{"sub_month1", "sub_month3", "sub_month6", "sub_month12"};
        for (String product : products) {
             long purchaseMillisec = getLocalIAP(product);
             if(purchaseMillisec != -1){
                 Date purchaseDate = new Date(purchaseMillisec);
                 Calendar gc= Calendar.getInstance();
                 gc.setTime(purchaseDate);
                 // each SKU runs its months from the purchase: sub_month3 for 3
                 gc.add(Calendar.MONTH, Integer.parseInt(product.replace("sub_month", "")));
                 Date nowDate = new Date();

                 // Strictly after now; an end time equal to the current moment counts as expired.
                 if(gc.getTime().after(nowDate)){
                     Session.SUB_MONTH_ACTIVE = true;
                     // The headline change is posted to the UI thread, while the price labels
                     // below are set directly on the calling thread.
                     runOnUiThread(new Runnable() {
                         @Override
                         public void run() {
                             ((TextView)(findViewById(R.id.subs_h2))).setText(R.string.subs_h2_pro);
                         }
                     });

                     // update price view - 1 month
                     if (product.equals("sub_month1")) {
                         ((TextView)(findViewById(R.id.subs_text13))).setText(R.string.subs_active);
                     }

                     // update price view - 3 month
                     if (product.equals("sub_month3")) {
                         ((TextView)(findViewById(R.id.subs_text33))).setText(R.string.subs_active);
                     }

                     // update price view - 6 month
                     if (product.equals("sub_month6")) {
                         ((TextView)(findViewById(R.id.subs_text63))).setText(R.string.subs_active);
                     }

                     // update price view - 12 month
                     if (product.equals("sub_month12")) {
                         ((TextView)(findViewById(R.id.subs_text123))).setText(R.string.subs_active);
                     }
                 }
             }
        }
    }

    /**
     * Without a subscription, each image change counts once. Calls 1 to 9 each request an
     * interstitial, and the 10th opens the subscription dialog and resets the count instead, so
     * the cycle repeats every ten changes.
     */
    public void checkUsage(){
        if(!Session.SUB_MONTH_ACTIVE){
            usageCounter++;
            if(usageCounter>=10){
                subsView.setVisibility(View.VISIBLE);
                usageCounter=0;
            }else{
                showAd();
            }
        }
    }


    /**
     * Posts the toast to the UI thread so that billing callbacks can call this from any thread.
     */
    private void snakeBarShow(String msg){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(DeepSelfieActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Preview frames are ignored while the camera is switched, through the isRunning check in
     * onPreviewFrame.
     */
    public void switchCamera(){
        isRunning = false;
        mCameraView.switchCamera();
        isRunning = true;
    }
    /**
     * Wraps doRun so it can be handed to the permission helper and run again from
     * onRequestPermissionsResult.
     */
    private Runnable initViewRunnable = new Runnable() {
        @Override
        public void run() {
            doRun();
        }
    };

    /**
     * Each IMG_MENUS entry is read as "folder,count". The method picks a random category and then
     * a random index in 0 to count - 1; for an entry "x,12" it yields img/x/0.png through
     * img/x/11.png.
     */
    private String generateTrendingImgPath(){
        Random random = new Random();
        int menuId = random.nextInt(AppConst.IMG_MENUS.length);
        String[] menuTokens = AppConst.IMG_MENUS[menuId].split(",");
        String folderName = menuTokens[0];
        int numberOfImgs = Integer.valueOf(menuTokens[1]);
        int randomID = random.nextInt(numberOfImgs);
        String path_tmp = "img/"+folderName+ File.separator +randomID+".png";
        Log.e(TAG, "Random path :"+ path_tmp);
        return path_tmp;
    }

    /**
     * PublishActivity receives the file path under the PATH_KEY extra.
     */
    private void gotoPublish(String gifPath){
        Intent intent = new Intent(this, PublishActivity.class);
        intent.putExtra("PATH_KEY", gifPath);
        startActivity(intent);
    }


    /**
     * Encodes the saved frames 0 to totalFrames - 1 at 25 frames per second into
     * MP4_TMP_IMAGE_PATH. It needs the PNG files still on disk, and generateGIF deletes them.
     * Errors are logged, and the channel is closed in finally.
     */
    private void shareMP4(){
        AndroidSequenceEncoder encoder = null;
        FileChannelWrapper out = null;
        try {
            out = NIOUtils.writableFileChannel(AppConst.MP4_TMP_IMAGE_PATH);

            encoder = new AndroidSequenceEncoder(out, Rational.R(25, 1));

            for (int i = 0; i < totalFrames; i++) {
                encoder.encodeImage(BitmapFactory.decodeFile(AppConst.TMP_FRAME_REC_PATH + i+".png"));
            }
            encoder.finish();
        } catch (Exception e) {
            Log.e(TAG, "IO", e);
        } finally {
            NIOUtils.closeQuietly(out);
        }
    }

    public void changeMenuItem() {

        try {
            // A CATEGORY_ID of -1 selects a random image from a random category instead of
            // stepping through one folder.
            if(Session.CATEGORY_ID != -1){
                String[] menuTokens = AppConst.IMG_MENUS[Session.CATEGORY_ID].split(",");
                String folderName = menuTokens[0];
                int numberOfImgs = Integer.valueOf(menuTokens[1]);
                // The index wraps at both ends, within 0 to numberOfImgs - 1, so repeated swipes
                // in one direction cycle through the folder.
                if (currentMenuID < 0) {
                    currentMenuID = numberOfImgs - 1;
                }
                if (currentMenuID >= numberOfImgs) {
                    currentMenuID = 0;
                }
                path = "img/"+folderName+"/"+currentMenuID+".png";
                Log.e(TAG, " path :"+ path + " numberOfImgs :"+numberOfImgs + " menuID :"+ currentMenuID);
            }else{
                path = generateTrendingImgPath();
                Log.e(TAG, " path :"+ path + " currentMenuID :"+currentMenuID);
            }
            // The target image and its face reports are loaded once per change; generateFakeBitmap
            // reuses targetReports on every frame.
            targetBitmap = BitmapUtils.getBitmapFromAsset(this, path);
            targetReports = photoFaceDetector.inference(targetBitmap, 0, 0, 0, MNNFlipType.FLIP_NONE);
            // Every successful change counts towards the ad and subscription gating in checkUsage.
            checkUsage();
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    private void makeRecord(){
            try {
                // Setup runs only on the first entry of a recording, while burstLinker is still
                // null.
                if(isRecording){
                    if(burstLinker == null){
                        File fileTMPFrame = new File(AppConst.TMP_FRAME_REC_PATH);
                        if(!fileTMPFrame.exists())
                            fileTMPFrame.mkdirs();
                        burstLinker = new BurstLinker();
                        // The GIF is sized from the cached bitmap at the moment recording starts,
                        // so later frames are expected to have that same size.
                        burstLinker.init(mCameraView.mCacheBitmap.getWidth(),mCameraView.mCacheBitmap.getHeight(), AppConst.GIF_TMP_IMAGE_PATH, BurstLinker.CPU_COUNT);

                        // Recording length in seconds from preferences, 15 if never set.
                        recordTime = PreferenceManager.getDefaultSharedPreferences(this).getInt("RECORD_TIME", 15);
                        startTime = System.nanoTime();
                        progressBar.setProgress(1.0f);
                        runOnUiThread(()->{
                            progressBar.setVisibility(View.VISIBLE);
                            recordImageView.setVisibility(View.GONE);
                        });

                    }

                    // A busy loop until the elapsed nanoseconds pass recordTime seconds. The l
                    // suffix makes the product a long: 15 seconds is 15,000,000,000 ns, which
                    // would overflow an int.
                    while ((System.nanoTime()-startTime) <= recordTime*1000000000l){
                        try {
                            bitmapCounter++;
                            if (mCameraView.mCacheBitmap != null && !mCameraView.mCacheBitmap.isRecycled()) {
                                // only every 300th loop pass is added as a GIF frame
                                if (bitmapCounter % 300 == 0) {
                                    Log.e(TAG, "number of frames :" + totalFrames);
                                    // A copy taken while DrawResult is not writing the frame,
                                    // so stamping and encoding leave the preview's bitmap alone.
                                    Bitmap frame;
                                    synchronized (mCameraView) {
                                        frame = mCameraView.mCacheBitmap.copy(Bitmap.Config.ARGB_8888, true);
                                    }
                                    if (!Session.SUB_MONTH_ACTIVE) {
                                        BitmapDrawUtils.doStampOn(frame);
                                    }
                                    // The stamped copy goes to the GIF encoder, with 300 as the
                                    // frame delay argument.
                                    burstLinker.connect(frame, 4, 0,0,0, 300);
                                    // the same frame for generateGIF, saveGif and shareMP4
                                    BitmapUtils.saveBitmap(AppConst.TMP_FRAME_REC_PATH + totalFrames++ + ".png", frame);

                                }
                            }
                            // Percent of the recording time elapsed; for example, 7.5 s into a 15
                            // s recording gives 7,500,000,000 * 100 / 15,000,000,000 = 50.
                            long progress = (System.nanoTime()-startTime)*100l/(recordTime*1000000000l);
                            Log.e(TAG, "recording progress :" + progress);
                            progressBar.setProgress(progress);
                        }catch (Exception e){
                            Log.e(TAG, Log.getStackTraceString(e));
                        }
                    }

                }
            }catch (Exception e){
                Log.e(TAG, Log.getStackTraceString(e));
            }finally {
                // recording is over
                    isRecording = false;
                    // The encoder is released before PublishActivity is started with its output
                    // path.
                    burstLinker.release();
                    runOnUiThread(()->{
                        progressBar.setVisibility(View.GONE);
                        recordImageView.setVisibility(View.VISIBLE);
                    });

                    gotoPublish(AppConst.GIF_TMP_IMAGE_PATH);

            }
    }

    public byte[] generateGIF(){
        // encode the recorded frames into a GIF byte array
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            Log.e(TAG, "Total number of frames --------------------->"+ totalFrames);
            AnimatedGifEncoder gifEncoder = new AnimatedGifEncoder();
            gifEncoder.start(bos);

            // Each frame file is deleted right after it is added, so the frames are used up by one
            // call; a second call finds no files and shareMP4 afterwards has none either.
            for (int i = 0; i < totalFrames; i++) {
                String gifFrame = AppConst.TMP_FRAME_REC_PATH+i+".png";
                gifEncoder.addFrame(BitmapFactory.decodeFile(gifFrame));
                File tmpFrame = new File(gifFrame);
                tmpFrame.delete();
            }

            gifEncoder.finish();
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            e.printStackTrace();
        }
        // After an exception this returns only the bytes written before it, possibly none.
        byte[] gifArray = bos.toByteArray();
        return gifArray;
    }

    /**
     * Writes generateGIF's bytes to the given path, so it also deletes the recorded PNG frames;
     * failures are only logged.
     */
    public void saveGif(String fullPathName){
        try {
            FileOutputStream fos = new FileOutputStream(fullPathName);
            fos.write(generateGIF());
            fos.close();
        }catch (Exception e){
            Log.e(TAG, Log.getStackTraceString(e));
            e.printStackTrace();
        }
    }

    /**
     * Two detectors are created: video mode for the NV21 preview stream and image mode for
     * bitmaps. On failure the error is logged and the matching field stays null.
     */
    void createKitInstance() {
        // create video stream instance
        FaceDetector.FaceDetectorCreateConfig config = new FaceDetector.FaceDetectorCreateConfig();
        config.mode = FaceDetector.FaceDetectMode.MOBILE_DETECT_MODE_VIDEO;
        FaceDetector.createInstanceAsync(DeepSelfieActivity.this, config, new InstanceCreatedListener<FaceDetector>() {
            @Override
            public void onSucceeded(FaceDetector faceDetector) {
                mFaceDetector = faceDetector;
            }

            @Override
            public void onFailed(int errorCode, Error error) {
                Log.e(Common.TAG, "create face detetector failed: " + error);
            }
        });
         // create photo instance
        FaceDetector.FaceDetectorCreateConfig configPhoto = new FaceDetector.FaceDetectorCreateConfig();
        configPhoto.mode = FaceDetector.FaceDetectMode.MOBILE_DETECT_MODE_IMAGE;
        FaceDetector.createInstanceAsync(DeepSelfieActivity.this, configPhoto, new InstanceCreatedListener<FaceDetector>() {
            @Override
            public void onSucceeded(FaceDetector faceDetector) {
                photoFaceDetector = faceDetector;
            }

            @Override
            public void onFailed(int errorCode, Error error) {
                Log.e(Common.TAG, "create face detetector failed: " + error);
            }
        });
    }

    void doRun() {
        SurfaceView surfaceView = findViewById(R.id.surface_view);
        // The overlay surface sits above the window and uses a transparent format, so cleared
        // pixels let the camera view show through.
        surfaceView.setZOrderOnTop(true);
        surfaceView.getHolder().setFormat(PixelFormat.TRANSPARENT);
        mDrawSurfaceHolder = surfaceView.getHolder();

        mCameraView = findViewById(R.id.camera_view);
        // 设置预览回调
        mCameraView.setPreviewCallback(new CameraView.PreviewCallback() {
            @Override
            public void onGetPreviewOptimalSize(int width, int height, int rotation, int cameraOrientation) {
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                int dwidth = dm.widthPixels;
                int dheight = dm.heightPixels;

            }

            @Override
            public void onPreviewFrame(byte[] data, int width, int height, int rotation) {
                // Frames are dropped while switchCamera is running.
                if (!isRunning) {
                    return;
                }
                if (mFaceDetector == null) {
                    return;
                }
                //通过OrientationEventListener来计算当前图片实际旋转角度
                int orientationDegree;
                // The front camera subtracts the device angle and the back camera adds it, with
                // +360 keeping the value non-negative. With rotation 270 and rotateDegree 90, the
                // front camera gives (270 + 360 - 90) % 360 = 180 and the back camera gives (270 +
                // 90) % 360 = 0.
                if (mCameraView.isFrontCamera()) {
                    orientationDegree = (rotation + 360 - rotateDegree) % 360; //前置需要逆向旋转同样的角度
                } else {
                    orientationDegree = (rotation + rotateDegree) % 360;
                }

                int renderOrientationDegree = 0;
                // The render angle is only set when system auto-rotate is off; with auto-rotate on
                // it stays 0.
                if (!screenAutoRotate()) { //屏幕旋转开关关闭情况
                    if (mCameraView.isFrontCamera()) {
                        // 前置摄像头, 得结合orientation逆向旋转
                        renderOrientationDegree = (360 - rotateDegree) % 360;
                    } else {
                        renderOrientationDegree = rotateDegree % 360;
                    }
                }

                long t = System.currentTimeMillis();
                mFaceDetector.inference(data, width, height, MNNCVImageFormat.YUV_NV21, 62L, orientationDegree,
                        renderOrientationDegree, mCameraView.isFrontCamera() ? MNNFlipType.FLIP_Y : MNNFlipType.FLIP_NONE);

                String timeCostText = System.currentTimeMillis() - t + "ms";
                Log.e(TAG, "timeCostText :"+timeCostText);
                Log.e(TAG, "  path :"+ path);
                // The raw NV21 buffer is passed on for conversion and swapping on the same thread.
                DrawResult(data);

            }
        });

    }



    @Override
    protected void onDestroy() {
        // Native detector resources are released only for detectors whose creation succeeded.
        super.onDestroy();
        if (mFaceDetector != null) {
            mFaceDetector.release();
        }
        if (photoFaceDetector != null) {
            photoFaceDetector.release();
        }
        if (mOrientationListener != null) {
            mOrientationListener.disable();
        }
    }

    private Bitmap generateFakeBitmap(final byte[] data){

        try {
            // The camera frame is detected on every call, while the target's reports come from the
            // last menu change.
            sourceReports = photoFaceDetector.inference(sourceBitmap, 0, 0, 0, MNNFlipType.FLIP_NONE);

            Log.e(TAG, "path ------------------> :"+path);
            Log.e(TAG, "targetReports :"+targetReports);
            Log.e(TAG, "sourceReports :"+sourceReports);
            // Both a menu face and a camera face are needed. targetReports stays null until
            // changeMenuItem has run, and then the method returns null.
            if (sourceReports != null && sourceReports.length > 0 && targetReports != null && targetReports.length > 0) {

                Rect[] src_boundaries = new Rect[]{sourceReports[0].rect};
                PointF[] src_points = DeepFakeUtil.convertPoints(sourceReports[0].keyPoints);

                Rect[] dst_boundaries = null;
                if (targetReports != null) {
                    dst_boundaries = new Rect[]{targetReports[0].rect};
                }
                // The 22 slots assume getFeaturePoints yields 11 points per face. Target points
                // fill 0 to 10 and source points fill 11 to 21, laid out as if the camera image
                // sat to the right of the target image.
                Point[] points = new Point[22];
                PointF[] dst_points = DeepFakeUtil.convertPoints(targetReports[0].keyPoints);

                PointF[] dst_featurepoint = DeepFakeUtil.getFeaturePoints(dst_points);
                for (int m = 0; m < dst_featurepoint.length; m++) {
                    points[m] = new Point(dst_featurepoint[m].x, dst_featurepoint[m].y);
                }

                PointF[] src_featurepoint = DeepFakeUtil.getFeaturePoints(src_points);
                for (int m2 = 0; m2 < src_featurepoint.length; m2++) {
                    // Source x values are shifted by the target width; with a 720-pixel-wide
                    // target, a source point at x = 100 becomes 820.
                    points[m2 + 11] = new Point(targetBitmap.getWidth() + src_featurepoint[m2].x, src_featurepoint[m2].y);
                }

                MatOfPoint2f facePoints = new MatOfPoint2f(points);

                Log.e(TAG, "points size :"+dst_points.length);

                // The source face box gets the same horizontal shift as its points, keeping it in
                // that side-by-side layout.
                Rect shiftedSourceRect = new Rect(targetBitmap.getWidth() + src_boundaries[0].left, src_boundaries[0].top, targetBitmap.getWidth() + src_boundaries[0].right, src_boundaries[0].bottom);

                // The Android Rect stores left, top, right and bottom, while the OpenCV Rect takes
                // x, y, width and height, hence width() and height().
                org.opencv.core.Rect[] faceRect = new org.opencv.core.Rect[]{new org.opencv.core.Rect(dst_boundaries[0].left, dst_boundaries[0].top, dst_boundaries[0].width(), dst_boundaries[0].height()), new org.opencv.core.Rect(shiftedSourceRect.left, shiftedSourceRect.top, shiftedSourceRect.width(), shiftedSourceRect.height())};

                // Convert the target bitmap to a cv mat
                Mat img = new Mat();
                Utils.bitmapToMat(targetBitmap, img);
                MatOfRect facesRect = new MatOfRect(faceRect);

                // When the camera view has flagged a new frame, its chain index toggles between 0
                // and 1 and the flag is cleared.
                if(this.mCameraView.mFrameReady){
                    this.mCameraView.mChainIdx = 1 - this.mCameraView.mChainIdx;
                    this.mCameraView.mFrameReady = false;
                }
                // The native swap gets the three bitmaps plus the addresses of the image matrix,
                // the two face boxes and the 22 points.
                IFaceSwapper.realtimeProcess(targetBitmap, sourceBitmap, this.mCameraView.mCacheBitmap, img.getNativeObjAddr(), facesRect.getNativeObjAddr(), facePoints.getNativeObjAddr());
                Log.e(TAG, "output bitmap ---------------------> : "+ this.mCameraView.mCacheBitmap +" w:"+mCameraView.realWidth+" h :"+ mCameraView.realHeight);

                // If the camera view has no cache yet, one is created with img's size, which
                // matToBitmap needs to match.
                if(mCameraView.mCacheBitmap == null) {
                    mCameraView.mCacheBitmap = Bitmap.createBitmap(img.width(), img.height(),  Bitmap.Config.ARGB_8888);
                }
                // The cached bitmap ends up holding img's pixels, so DrawResult and the recorder
                // see whatever the native call left in that matrix.
                Utils.matToBitmap(img, mCameraView.mCacheBitmap);
                // The native matrices are freed each frame rather than left to the collector.
                img.release();
                facesRect.release();
                facePoints.release();

                // Returns targetBitmap, or null when either face is missing or an exception was
                // logged.
                return targetBitmap;
            }
        }catch (Exception e){
            Log.e(TAG, Log.getStackTraceString(e));
        }
        return null;
    }

    /**
     * Each frame clears the overlay, converts the camera data to sourceBitmap and runs the swap
     * while holding the same monitor the recorder locks when it copies. It then stretches the
     * cached bitmap over the whole canvas.
     */
    private void DrawResult(final byte[] data) {
        Canvas canvas = null;
        try {

            canvas = mDrawSurfaceHolder.lockCanvas();
            if (canvas == null) {
                return;
            }
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            sourceBitmap = DeepFakeUtil.convertStream2Bitmap(mCameraView.getCamera(), data);
            synchronized (mCameraView) {
                generateFakeBitmap(mCameraView.mData);
            }
            if (mCameraView.mCacheBitmap != null) {
                canvas.drawBitmap(mCameraView.mCacheBitmap, new Rect(0, 0, mCameraView.mCacheBitmap.getWidth(), mCameraView.mCacheBitmap.getHeight()), new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
            }
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        } finally {
            if (canvas != null) {
                // The canvas is posted only if it was locked; an early return on a null canvas
                // skips this.
                mDrawSurfaceHolder.unlockCanvasAndPost(canvas);
            }
        }
    }

    /**
     * 监听屏幕和相机方向变化，包括自动旋转角度设置
     */
    private void detectScreenRotate() {
        // rotate 控制摄像头获取视频的角度，在我们需要显示在正北竖屏情况下，前置后置只可能是 0/180
        mOrientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            // Rounds the sensor angle to the nearest quarter turn and stores it in rotateDegree,
            // which onPreviewFrame reads.
            @Override
            public void onOrientationChanged(int orientation) {
                // The orientation is unknown, for example when the device lies flat; the last
                // rotateDegree is kept.
                if (orientation == ORIENTATION_UNKNOWN) {
                    return;
                }
                // 四舍五入
                orientation = ((orientation + 45) / 90 * 90);
                // 如果是前置摄像头，并且屏幕方向和摄像头方向为同一方向，
                // 即开启屏幕自动旋转，并且屏幕旋转180度后显示，摄像头的图像也会随屏幕旋转180度
                if (screenAutoRotate() && (orientation % 360 == 180)) {
                    return; // 不做处理
                }

                // Maps 360 to 0, keeping rotateDegree in 0 to 270.
                orientation %= 360;
                rotateDegree = orientation;
            }
        };
        // The listener is enabled only when the device can report orientation; otherwise
        // rotateDegree keeps its initial 0.
        if (mOrientationListener.canDetectOrientation()) {
            mOrientationListener.enable();
        } else {
            mOrientationListener.disable();
        }
    }


    /**
     * True only when the system auto-rotate setting reads 1; a missing setting counts as off.
     */
    protected boolean screenAutoRotate() {
        int accelerometerRotation = 0;
        try {
            accelerometerRotation = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return 1 == accelerometerRotation;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result, the camera permission, is checked; a denial shows a toast and
        // closes the activity.
        if (10 == requestCode) {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                initViewRunnable.run();
            }else{
                Toast.makeText(this, "Please accept the camera permission!", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }
}
