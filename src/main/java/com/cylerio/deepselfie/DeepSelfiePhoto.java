/*
 * Lets the user pick a selfie from the gallery or camera, requires a detected face in it and
 * caches it at AppConst.DEFAULT_IMAGE_PATH, then on each swipe loads a template image from assets
 * and swaps faces between the two through OpenCV and the native IFaceSwapper. The selfie
 * (sourceBitmap), the template (targetBitmap) and the last result (bitmap) are fields shared by
 * the input handling, the swipe handler, generation and saving. onCreate must run prepare before
 * prepareMenu and prepareSubs, because later steps use the views those set up.
 * Session.SUB_MONTH_ACTIVE, refreshed from subscription times stored in SharedPreferences, decides
 * whether interstitial ads, the subscription dialog and the save stamp apply.
 */
package com.cylerio.deepselfie;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.android.mnnkit.entity.FaceDetectionReport;
import com.android.billingclient.api.Purchase;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.payment.api.NativeBillingClientManager;
import com.payment.api.OnPurchaseCallBack;
import com.pixeleyes.faceswap.IFaceSwapper;
import com.cylerio.deepselfie.api.FaceNN;
import com.cylerio.deepselfie.consts.AppConst;
import com.cylerio.deepselfie.consts.Session;
import com.cylerio.deepselfie.utils.ActionUtils;
import com.cylerio.deepselfie.utils.BitmapDrawUtils;
import com.cylerio.deepselfie.utils.BitmapUtils;
import com.cylerio.deepselfie.utils.DeepFakeUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.MatOfRect;
import org.opencv.core.Point;

public class DeepSelfiePhoto extends Activity {

    static {
        // Loads the OpenCV native library once per class load, before generateFakeBitmap creates
        // any Mat; the boolean result is not checked.
        OpenCVLoader.initDebug();
    }

    private final static String TAG = "DeepSelfiePhoto";
    /**
     * Static, so it is shared by every instance and can be set before the activity starts;
     * checkInputSource opens the gallery when it is 256 and the camera, with request code 258, for
     * any other value.
     */
    public static int INPUT_SOURCE = 256;
    private Bitmap sourceBitmap;
    private ImageView imgOutput;
    private FaceNN faceNN;
    private Bitmap targetBitmap;
    /**
     * Holds the last generated result; it stays null until a swap succeeds, and saveBitmap refuses
     * to save while it is null.
     */
    private Bitmap bitmap;
    /**
     * Index of the template image within the current category; swipes move it by one and
     * changeMenuItem wraps it back into range.
     */
    private int currentMenuID = 0;
    private String path;
    private View wizardDialog;
    private InterstitialAd interstitial;
    /**
     * Counts generated images for non-subscribers only; checkUsage resets it to 0 when it reaches
     * 10.
     */
    private int usageCounter = 0;
    /**
     * Subscription SKU sent to startSubPurchase; selectPriceModel replaces it, and it keeps the
     * one-month SKU if no price is tapped.
     */
    private String productID = "sub_month1";
    private View subsView;
    private com.facebook.ads.InterstitialAd interstitialAd;

    /**
     * Creates the com.facebook.ads interstitial and starts loading it; the listener calls show as
     * soon as the ad loads, so loading it also displays it. Any exception is logged and the field
     * may be left unloaded.
     */
    private void prepareFBAd() {
        try {
            interstitialAd = new com.facebook.ads.InterstitialAd(this, "YOUR_FB_PLACEMENT_ID");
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
            interstitialAd.loadAd(
                    interstitialAd.buildLoadAdConfig()
                            .withAdListener(interstitialAdListener)
                            .build());
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Shows the com.facebook.ads interstitial directly; if prepareFBAd never ran the field is
     * null, and the resulting exception is caught and logged like any display failure.
     */
    public void showFBAd() {
        try {
            interstitialAd.show();
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }


    /**
     * Creates the Google Mobile Ads interstitial with a listener that shows it the moment it
     * loads, so every later showAd call turns into a display. The startup load uses whatever
     * Session.SUB_MONTH_ACTIVE holds now, because prepareSubs refreshes it only 2000 ms later.
     */
    public void prepareAD() {

        try {

            interstitial = new InterstitialAd(this);
            interstitial.setAdUnitId("YOUR_ADMOB_AD_UNIT_ID");
            interstitial.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    interstitial.show();
                }
            });
            if (!Session.SUB_MONTH_ACTIVE) {
                showAd();
            }

        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }

    }

    /**
     * Only requests a load; display happens in the onAdLoaded listener set in prepareAD. Calling
     * this before prepareAD leaves interstitial null, and the exception is caught and logged.
     */
    public void showAd() {
        try {
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitial.loadAd(adRequest);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }

    }

    /**
     * Wires the save and back buttons and the first-run wizard, then resolves the selfie.
     * checkInputSource runs after imgOutput is assigned because it may put the cached image into
     * it. faceNN is created afterwards: a picker result arrives in onActivityResult only after
     * onCreate returns, so face detection then finds the detector ready.
     */
    private void prepare() {
        try {

            imgOutput = findViewById(R.id.img_output);
            findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveBitmap();
                }
            });

            findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    back();
                }
            });

            wizardDialog = findViewById(R.id.wizardDialog);
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // The preference defaults to true, so the wizard shows until the user taps wizardNot;
            // wizardOk only hides it for this visit.
            if (prefs.getBoolean("PHWIZARD", true)) {
                wizardDialog.setVisibility(View.VISIBLE);
            }
            findViewById(R.id.wizardOk).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    wizardDialog.setVisibility(View.GONE);
                }
            });

            findViewById(R.id.wizardNot).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    wizardDialog.setVisibility(View.GONE);
                    SharedPreferences.Editor edt = prefs.edit();
                    edt.putBoolean("PHWIZARD", false);
                    // commit writes synchronously, so the choice is stored before the click
                    // handler returns.
                    edt.commit();
                }
            });

            checkInputSource();
            faceNN = new FaceNN();
            faceNN.initialize(this);

        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Asks for confirmation before finishing; setCancelable(false) stops the back key or an
     * outside tap from dismissing it, so only Yes (finish) or No (just dismiss) close it.
     */
    public void back() {
        AlertDialog alertDialog = new AlertDialog.Builder(DeepSelfiePhoto.this).create();
        alertDialog.setTitle("Back");
        alertDialog.setMessage("Are sure you to back ?");
        alertDialog.setCancelable(false);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });

        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
        alertDialog.show();
    }

    /**
     * A cached selfie is reused without another face check. Without one, the gallery or camera is
     * launched and the result arrives in onActivityResult with request code 256 or 258. Because
     * checkInputBitmap calls this again after a failed face check, the picker keeps reopening
     * until a face is found or the user cancels.
     */
    private void checkInputSource() {
        File file = new File(AppConst.DEFAULT_IMAGE_PATH);
        if (file.exists()) {
            sourceBitmap = BitmapFactory.decodeFile(AppConst.DEFAULT_IMAGE_PATH);
            imgOutput.setImageBitmap(sourceBitmap);
            Log.e(TAG, "Already image selected :" + AppConst.DEFAULT_IMAGE_PATH);
        } else {
            if (INPUT_SOURCE == 256) {
                ActionUtils.startImageContentAction(DeepSelfiePhoto.this, 256);
            } else {
                ActionUtils.startCamera(DeepSelfiePhoto.this, 258);
            }
        }
    }

    /**
     * Up and right swipes step forward, left and down step back. Each swipe runs a full face swap
     * in changeMenuItem on the thread delivering the touch event.
     */
    private void prepareMenu() {
        try {
            imgOutput.setOnTouchListener(new OnSwipeTouchListener(DeepSelfiePhoto.this) {

                @Override
                public void onSwipeTop() {
                    currentMenuID++;
                    changeMenuItem();
                }

                @Override
                public void onSwipeRight() {
                    currentMenuID++;
                    changeMenuItem();
                }

                @Override
                public void onSwipeLeft() {
                    currentMenuID--;
                    changeMenuItem();
                }

                @Override
                public void onSwipeBottom() {
                    currentMenuID--;
                    changeMenuItem();
                }
            });
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Chooses the next template path and regenerates. With Session.CATEGORY_ID set, it reads an
     * IMG_MENUS entry of the form directory,count and picks by currentMenuID. With -1 it picks a
     * random path. The usage check runs after generation, so an ad or the subscription dialog
     * appears over the new result.
     */
    private void changeMenuItem() {
        if (Session.CATEGORY_ID != -1) {
            String menu = AppConst.IMG_MENUS[Session.CATEGORY_ID];
            String info[] = menu.split(",");
            String dirName = info[0];
            int numberOfImgs = Integer.valueOf(info[1]);
            // Wrap the menu index around at both ends, within 0 to numberOfImgs - 1
            int menuID = currentMenuID < 0 ? numberOfImgs - 1 : currentMenuID;
            menuID = menuID < numberOfImgs ? menuID : 0;
            currentMenuID = menuID;
            path = "img/" + dirName + "/" + currentMenuID + ".png";
            Log.e(TAG, " path :" + path + " numberOfImgs :" + numberOfImgs + " menuID :" + menuID);

        } else {
            path = generateTrendingImgPath();
        }

        // Assets are read from img/<directory>/<index>.png, the same layout
        // generateTrendingImgPath builds.
        targetBitmap = BitmapUtils.getBitmapFromAsset(DeepSelfiePhoto.this, path);
        generateFakeBitmap();
        checkUsage();
    }

    /**
     * Order matters: prepare assigns imgOutput, which prepareMenu attaches the swipe listener to,
     * and prepareSubs assigns subsView, which checkUsage uses on the first swipe.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fake_photo);
        prepare();
        prepareMenu();
        prepareAD();
        prepareSubs();

    }

    /**
     * Wires the subscription dialog: the ad and close buttons both request an ad and hide it, and
     * the subscribe button buys productID. The billing callback stores verified purchases and
     * re-evaluates the subscription state. After 2000 ms, a restore pass queries existing
     * subscriptions and does the same.
     */
    private void prepareSubs() {

        try {
            subsView = findViewById(R.id.dialog_subs);
            findViewById(R.id.ad_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAd();
                    subsView.setVisibility(View.GONE);
                }
            });

            findViewById(R.id.subs_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    snakeBarShow("Subscription start processing ... ");
                    NativeBillingClientManager.startSubPurchase(productID);
                }
            });
            findViewById(R.id.dialog_subs_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAd();
                    subsView.setVisibility(View.GONE);
                }
            });


            NativeBillingClientManager.init(DeepSelfiePhoto.this, new OnPurchaseCallBack() {
                @Override
                public void responseCode(int code) {
                    Log.e(TAG, "payment got error responseCode:  code = " + code);
                    snakeBarShow("Payment processed with error!");
                }

                @Override
                public void onPaySuccess(List<Purchase> purchases) {
                    Log.d(TAG, "onPaySuccess: " + purchases.toString());
                    // Only the first purchase in the list is examined and stored.
                    if (purchases != null && purchases.size() != 0) {
                        Purchase purchase = purchases.get(0);
                        // sku : When multiple commodities are purchased at one time, you need to loop to get
                        String sku = purchases.get(0).getSku();
                        String orderId = purchases.get(0).getPurchaseToken();
                        boolean verification = NativeBillingClientManager.verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature());
                        Log.d(TAG, "onPaySuccess  verification ------------------------->: " + verification);
                        // An unverified purchase is not stored, but checkSubscriptions still runs,
                        // so the previously stored state decides the result.
                        if (verification) {
                            storeLocalIAP(purchase);
                        }
                        // The callback may arrive off the main thread, and checkSubscriptions
                        // touches views, hence runOnUiThread.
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


            // The Handler is built on the main thread during onCreate, so this runnable, including
            // queryPurchases, runs on the main thread after 2000 ms.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    NativeBillingClientManager.getServiceConnected();
                    List<Purchase> purchases = NativeBillingClientManager.queryPurchases("subs");
                    if (purchases != null && purchases.size() > 0) {
                        for (Purchase p : purchases) {
                            String sku = p.getSku();
                            boolean verification = NativeBillingClientManager.verifyValidSignature(p.getOriginalJson(), p.getSignature());
                            // Only purchases with a valid signature and the PURCHASED state are
                            // recorded; pending or unverified ones leave the stored times
                            // unchanged.
                            if (verification && p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                storeLocalIAP(p);
                            }
                        }
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            checkSubscriptions();
                        }
                    });

                }
            }, 2000);

        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Highlights the tapped price view, clears the other three and maps its position to a SKU;
     * tapping subs_price3, for example, gives i = 2 and sub_month6. A view whose id is in none of
     * the four slots clears every highlight and leaves productID unchanged.
     */
    public void selectPriceModel(View v) {

        try {
            int[] viewIds = new int[4];
            viewIds[0] = R.id.subs_price1;
            viewIds[1] = R.id.subs_price2;
            viewIds[2] = R.id.subs_price3;
            viewIds[3] = R.id.subs_price4;

            for (int i = 0; i < viewIds.length; i++) {
                if (v.getId() == viewIds[i]) {
                    findViewById(viewIds[i]).setBackgroundResource(R.drawable.subs_dlg_price_active_bg);
                    if (i == 0) productID = "sub_month1";
                    if (i == 1) productID = "sub_month3";
                    if (i == 2) productID = "sub_month6";
                    if (i == 3) productID = "sub_month12";

                } else {
                    findViewById(viewIds[i]).setBackground(null);
                }

            }
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Stores the purchase time, in milliseconds since the epoch, under the SKU as key, so a later
     * purchase of the same SKU overwrites the earlier one.
     */
    public void storeLocalIAP(Purchase p) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor epdt = prefs.edit();
        epdt.putLong(p.getSku(), p.getPurchaseTime());
        epdt.commit();
    }

    /**
     * Returns -1 when no time has been stored for the SKU; checkSubscriptions treats that as not
     * purchased.
     */
    public long getLocalIAP(String sku) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return prefs.getLong(sku, -1);
    }

    /**
     * Clears the flag first, so it ends true only if some SKU qualifies in this pass. For each
     * stored time it builds a Date through a Calendar, adds the SKU's months (sub_month3: 3), and
     * counts the SKU as active only when that instant is after now. Callers run it on the UI thread, so
     * the inner runOnUiThread runs at once and the direct label updates are on the right thread.
     */
    private void checkSubscriptions() {
        Session.SUB_MONTH_ACTIVE = false;
        String[] subs = {"sub_month1", "sub_month3", "sub_month6", "sub_month12"};
        for (int i = 0; i < subs.length; i++) {
            String sku = subs[i];
            long purrTime = getLocalIAP(sku);
            if (purrTime == -1) {

            } else {
                Date date = new Date(purrTime);
                Calendar c = Calendar.getInstance();
                c.setTime(date);
                c.add(Calendar.MONTH, Integer.parseInt(sku.replace("sub_month", "")));
                Date now = new Date();
                boolean isAfter = c.getTime().after(now);
                if (isAfter) {
                    Session.SUB_MONTH_ACTIVE = true;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((TextView) findViewById(R.id.subs_h2)).setText(R.string.subs_h2_pro);
                        }
                    });

                    if (sku.equals("sub_month1"))
                        ((TextView) findViewById(R.id.subs_text13)).setText(R.string.subs_active);
                    if (sku.equals("sub_month3"))
                        ((TextView) findViewById(R.id.subs_text33)).setText(R.string.subs_active);
                    if (sku.equals("sub_month6"))
                        ((TextView) findViewById(R.id.subs_text63)).setText(R.string.subs_active);
                    if (sku.equals("sub_month12"))
                        ((TextView) findViewById(R.id.subs_text123)).setText(R.string.subs_active);
                }
            }

        }

    }

    /**
     * Non-subscribers get an ad request on each generation except every tenth, which shows the
     * subscription dialog instead. For example, a counter going from 9 to 10 opens the dialog and
     * resets to 0, and the next nine swipes each request an ad. Subscribers leave the counter
     * untouched.
     */
    public void checkUsage() {

        if (!Session.SUB_MONTH_ACTIVE) {
            usageCounter++;
            if (usageCounter >= 10) {
                subsView.setVisibility(View.VISIBLE);
                usageCounter = 0;
            } else {
                showAd();
            }
        }
    }

    /**
     * Picks a random category and a random image in it; for an entry with count 4, nextInt gives
     * an index from 0 to 3. The path uses the same img/<directory>/<index>.png layout as
     * changeMenuItem.
     */
    private String generateTrendingImgPath() {
        Random r = new Random();
        int randomIndex = r.nextInt(AppConst.IMG_MENUS.length);
        String menu = AppConst.IMG_MENUS[randomIndex];
        String info[] = menu.split(",");
        String dirName = info[0];
        int numberOfImgs = Integer.valueOf(info[1]);
        int imgIndex = r.nextInt(numberOfImgs);
        String path = "img/" + dirName + File.separator + imgIndex + ".png";
        Log.e(TAG, "Random path :" + path);

        return path;
    }


    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * Posts a Toast through runOnUiThread, so billing callbacks can call it from any thread.
     */
    private void snakeBarShow(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(DeepSelfiePhoto.this, msg, Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * For the gallery (256), it decodes the returned Uri, resizes the bitmap and face-checks it,
     * closing the stream afterwards if it was opened. For the camera (258), it decodes the file
     * the camera wrote, resizes it, passes it through checkImageRotation with that path, and
     * face-checks it. A cancelled or failed result changes nothing, so sourceBitmap keeps its
     * previous value.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 256) {
            if (resultCode == RESULT_OK && null != data) {
                Uri selectedImage = data.getData();
                InputStream imageStream = null;
                try {
                    imageStream = getContentResolver().openInputStream(selectedImage);
                    sourceBitmap = BitmapFactory.decodeStream(imageStream);
                    sourceBitmap = BitmapUtils.getResizedBitmap(sourceBitmap);
                    checkInputBitmap();
                } catch (FileNotFoundException e1) {
                    e1.printStackTrace();
                }

                if (imageStream != null) {
                    try {
                        imageStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }
        } else if (requestCode == 258) {
            if (resultCode == RESULT_OK) {
                sourceBitmap = BitmapFactory.decodeFile(AppConst.CAMERA_TMP_IMAGE_PATH);
                sourceBitmap = BitmapUtils.getResizedBitmap(sourceBitmap);
                sourceBitmap = BitmapUtils.checkImageRotation(AppConst.CAMERA_TMP_IMAGE_PATH, sourceBitmap);
                checkInputBitmap();
            }
        }
        // Forwarded for every request code, including the two handled here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only a bitmap with a face is written to DEFAULT_IMAGE_PATH. On failure, checkInputSource
     * reopens the picker only when no earlier selfie is cached; otherwise it shows the cached one.
     */
    private void checkInputBitmap() {
        if (!checkFace(sourceBitmap)) {
            snakeBarShow("Face is not be detected !");
            checkInputSource();
        } else {
            BitmapUtils.saveBitmap(AppConst.DEFAULT_IMAGE_PATH, sourceBitmap);
            imgOutput.setImageBitmap(sourceBitmap);
        }

    }


    /**
     * Detects the first face in the template and in the selfie. It draws both side by side with
     * mergeBitmap, template on the left and selfie on the right, and lets the native swapper edit
     * that combined Mat in place. Finally it crops out the right-hand region the selfie occupied.
     * If either image yields no face, indexing the report throws before bitmap is reassigned, the
     * exception is logged, null is returned and the previous result stays.
     */
    private Bitmap generateFakeBitmap() {

        try {
            FaceDetectionReport[] targetBitmapReport = detectFace(targetBitmap);
            FaceDetectionReport[] sourceBitmapReport = detectFace(sourceBitmap);
            Rect[] sourceRects = null;
            if (sourceBitmapReport != null) {
                sourceRects = new Rect[]{sourceBitmapReport[0].rect};
            }

            PointF[] sourcePoints = DeepFakeUtil.convertPoints(sourceBitmapReport[0].keyPoints);

            Rect[] targetRects = null;
            if (targetBitmapReport != null) {
                targetRects = new Rect[]{targetBitmapReport[0].rect};
            }

            PointF[] targetPoints = DeepFakeUtil.convertPoints(targetBitmapReport[0].keyPoints);
            // Target feature points first, then source points shifted right into the merged image
            Point[] mergedPoints = new Point[22];
            PointF[] targetFeaturePoints = DeepFakeUtil.getFeaturePoints(targetPoints);
            for (int j = 0; j < targetFeaturePoints.length; j++) {
                mergedPoints[j] = new Point(targetFeaturePoints[j].x, targetFeaturePoints[j].y);
            }

            PointF[] sourceFeaturePoints = DeepFakeUtil.getFeaturePoints(sourcePoints);
            for (int j = 0; j < sourceFeaturePoints.length; j++) {
                // The selfie's x coordinates are shifted by the template width because the selfie
                // sits to its right in the merged image; with a 600-pixel-wide template, a point
                // at x = 40 becomes 640.
                mergedPoints[j + 11] = new Point(targetBitmap.getWidth() + sourceFeaturePoints[j].x, sourceFeaturePoints[j].y);
            }

            MatOfPoint2f points = new MatOfPoint2f(mergedPoints);
            Log.e(TAG, "points size :" + targetPoints.length);

            // Moves the selfie's face rectangle into merged-image coordinates the same way; with a
            // 600-pixel template, left 100 becomes 700, while top and bottom are unchanged.
            Rect shiftedSourceRect = new Rect(targetBitmap.getWidth() + sourceRects[0].left, sourceRects[0].top, targetBitmap.getWidth() + sourceRects[0].right, sourceRects[0].bottom);
            // The swapper receives the rectangles in the same order as the points: template face
            // first, then selfie face.
            org.opencv.core.Rect[] rects = {new org.opencv.core.Rect(targetRects[0].left, targetRects[0].top, targetRects[0].width(), targetRects[0].height()), new org.opencv.core.Rect(shiftedSourceRect.left, shiftedSourceRect.top, shiftedSourceRect.width(), shiftedSourceRect.height())};
            bitmap = BitmapUtils.mergeBitmap(targetBitmap, sourceBitmap);
            Mat img = new Mat();
            Utils.bitmapToMat(bitmap, img);
            MatOfRect srcRects = new MatOfRect(rects);
            IFaceSwapper.swapFaces(img.getNativeObjAddr(), srcRects.getNativeObjAddr(), points.getNativeObjAddr());
            Utils.matToBitmap(img, bitmap);
            // Cuts the merged image back to the selfie's size, starting at x = template width.
            // A mutable copy, since the part createBitmap returns is immutable and saving stamps it.
            bitmap = Bitmap.createBitmap(bitmap, targetBitmap.getWidth(), 0, sourceBitmap.getWidth(), sourceBitmap.getHeight()).copy(Bitmap.Config.ARGB_8888, true);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Disk and memory caching are both disabled, so each newly generated bitmap is
                    // shown rather than an earlier cached result.
                    Glide.with(DeepSelfiePhoto.this).load(bitmap)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true)
                            .into(imgOutput);
                }
            });

            return bitmap;
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        return null;
    }


    private void showTargetBitmap() {
        imgOutput.setImageBitmap(targetBitmap);
    }


    /**
     * True only when detection returns a non-null array with at least one face.
     */
    public boolean checkFace(Bitmap bitmap) {
        FaceDetectionReport[] faceDetectionReport = detectFace(bitmap);
        return faceDetectionReport != null && faceDetectionReport.length > 0;
    }

    /**
     * Returns the FaceNN report array unchanged, null when FaceNN finds nothing. Each report's
     * keyPoints is read as 106 interleaved x,y pairs, at index 2j for x and 2j + 1 for y.
     */
    public FaceDetectionReport[] detectFace(Bitmap bitmap) {
        FaceDetectionReport[] faceDetectionReport = faceNN.getDetectionReport(bitmap);
        if (faceDetectionReport != null) {
            for (int i = 0; i < faceDetectionReport.length; i++) {
                FaceDetectionReport report = faceDetectionReport[i];
                PointF[] s = new PointF[106];
                for (int j = 0; j < 106; j++) {
                    float x = report.keyPoints[j * 2];
                    float y = report.keyPoints[j * 2 + 1];
                    PointF pointF = new PointF(x, y);
                    s[j] = pointF;
                }

                int tx = report.rect.left;
                int ty = report.rect.top;
                int bx = report.rect.right;
                int by = report.rect.bottom;

            }
        }

        return faceDetectionReport;
    }


    /**
     * Needs a generated result. It creates MAIN_DIR if missing, applies doStampOn for
     * non-subscribers, writes the image to TMP_IMAGE_PATH and opens PublishActivity with that path
     * under PATH_KEY.
     */
    private void saveBitmap() {
        try {
            if (bitmap == null) {
                snakeBarShow("Please generate deep fake photo first !");
                return;
            }
            File root = new File(AppConst.MAIN_DIR);
            if (!root.exists()) root.mkdirs();

            if (!Session.SUB_MONTH_ACTIVE) BitmapDrawUtils.doStampOn(bitmap);
            BitmapUtils.saveBitmap(AppConst.TMP_IMAGE_PATH, bitmap);

            Intent intent = new Intent(DeepSelfiePhoto.this, PublishActivity.class);
            intent.putExtra("PATH_KEY", AppConst.TMP_IMAGE_PATH);
            startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

}
