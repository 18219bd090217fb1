/*
 * Checks that subscription state and ads behave the same on the photo and live screens. purchased
 * backdates a purchase time under a SKU key in default shared preferences before the screen
 * starts. afterRestorePass then advances the main looper 2 s so the screen's restore pass reads
 * those times and sets Session.SUB_MONTH_ACTIVE and the plan texts. Ads are counted from log
 * lines, which start() clears before each build.
 */
package com.cylerio.deepselfie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.cylerio.deepselfie.consts.AppConst;
import com.cylerio.deepselfie.consts.Session;
import com.cylerio.deepselfie.utils.BitmapUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.TimeUnit;

/** Subscriptions and ads, the same on the photo and the live screen. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {

    /**
     * 86,400,000 ms, used to backdate purchases by whole days.
     */
    private static final long DAY = TimeUnit.DAYS.toMillis(1);

    @Before
    public void setUp() {
        Testing.reset();
        BitmapUtils.saveBitmap(AppConst.DEFAULT_IMAGE_PATH, Testing.face());
    }

    /** Paid state, set by test code alone: a purchase time stored before the restore pass. */
    private static void purchased(String sku, long daysAgo) {
        // commit writes synchronously, so the value is stored before the screen is built. For
        // example, daysAgo 80 stores the current time minus 6,912,000,000 ms.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong(sku, System.currentTimeMillis() - daysAgo * DAY).commit();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void swipe(Activity activity) {
        // The photo screen installs its swipe listener on img_output, and the live screen installs
        // it on frameLayout.
        Testing.swipes(activity.findViewById(activity instanceof DeepSelfiePhoto ? R.id.img_output : R.id.frameLayout)).onSwipeRight();
    }

    private static final Class<?>[] SCREENS = {DeepSelfiePhoto.class, DeepSelfieActivity.class};

    private static Activity start(Class<?> screen) {
        // Clearing the log before each build makes adsShown count only this screen's ads within
        // the loops.
        ShadowLog.clear();
        return Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup().get();
    }

    @Test
    public void runningSubscriptionTurnsProOnAndStopsAdsAndStamp() {
        // By these expectations, a three-month plan bought 80 days ago still runs while a
        // one-month plan bought 40 days ago does not. The active label must therefore appear on
        // subs_text33 and not on subs_text13.
        purchased("sub_month3", 80);
        purchased("sub_month1", 40);
        Session.CATEGORY_ID = 0;
        DeepSelfiePhoto activity = Robolectric.buildActivity(DeepSelfiePhoto.class).setup().get();
        Testing.afterRestorePass();

        assertTrue(Session.SUB_MONTH_ACTIVE);
        assertEquals(activity.getString(R.string.subs_h2_pro), text(activity, R.id.subs_h2));
        assertEquals(activity.getString(R.string.subs_active), text(activity, R.id.subs_text33));
        assertNotEquals(activity.getString(R.string.subs_active), text(activity, R.id.subs_text13));

        // While a plan runs, a swipe must add no interstitial and the saved picture must lack the
        // dark-grey stamp pixel.
        long ads = Testing.adsShown();
        swipe(activity);
        assertEquals(ads, Testing.adsShown());
        activity.findViewById(R.id.save).performClick();
        assertNotEquals(Color.DKGRAY, BitmapFactory.decodeFile(AppConst.TMP_IMAGE_PATH).getPixel(5, 235));
    }

    @Test
    public void expiredSubscriptionLeavesBothScreensFree() {
        // Both purchases count as expired here: a one-month plan bought 40 days ago and a
        // twelve-month plan bought 400 days ago.
        purchased("sub_month1", 40);
        purchased("sub_month12", 400);
        for (Class<?> screen : SCREENS) {
            Activity activity = start(screen);
            Testing.afterRestorePass();
            assertFalse(Session.SUB_MONTH_ACTIVE);
            assertEquals(activity.getString(R.string.subs_h2), text(activity, R.id.subs_h2));
        }
    }

    @Test
    public void liveScreenRestoresRunningSubscription() {
        // A twelve-month plan bought 300 days ago is expected to still run, unlike the 400-day
        // purchase above.
        purchased("sub_month12", 300);
        Activity activity = Robolectric.buildActivity(DeepSelfieActivity.class).setup().get();
        Testing.afterRestorePass();
        assertTrue(Session.SUB_MONTH_ACTIVE);
        assertEquals(activity.getString(R.string.subs_active), text(activity, R.id.subs_text123));
    }

    @Test
    public void tappedPriceIsHighlightedAndPicked() throws Exception {
        for (Class<?> screen : SCREENS) {
            Activity activity = start(screen);
            // Tapping price 1 and then price 3 must move the highlight, leaving only price 3 with
            // a background, and set productID to sub_month6.
            activity.findViewById(R.id.subs_price1).performClick();
            activity.findViewById(R.id.subs_price3).performClick();
            assertNotNull(activity.findViewById(R.id.subs_price3).getBackground());
            assertNull(activity.findViewById(R.id.subs_price1).getBackground());
            assertEquals("sub_month6", Testing.field(activity, "productID").get(activity));
        }
    }

    @Test
    public void subscribeAnswersWithPaymentError() {
        for (Class<?> screen : SCREENS) {
            Activity activity = start(screen);
            // The subscribe button is expected to show a processing toast and then an error toast,
            // leaving the subscription off on both screens.
            activity.findViewById(R.id.subs_btn).performClick();
            assertTrue(Testing.toastShown("Subscription start processing ... "));
            assertTrue(Testing.toastShown("Payment processed with error!"));
            assertFalse(Session.SUB_MONTH_ACTIVE);
        }
    }

    @Test
    public void tenthSwipeOpensDialogWhoseAdAndCloseButtonsHideIt() {
        // On each screen, the start shows one ad and each of the first nine swipes shows one more,
        // for 10 in total. The tenth swipe shows none and opens dialog_subs instead, and each of
        // the two dialog buttons hides the dialog and adds one ad.
        Session.CATEGORY_ID = 1;
        for (Class<?> screen : SCREENS) {
            Activity activity = start(screen);
            assertEquals("the start requests an ad", 1, Testing.adsShown());
            for (int i = 1; i <= 9; i++) swipe(activity);
            assertEquals(10, Testing.adsShown());
            assertNotEquals(View.VISIBLE, activity.findViewById(R.id.dialog_subs).getVisibility());
            swipe(activity);
            assertEquals(10, Testing.adsShown());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.dialog_subs).getVisibility());

            activity.findViewById(R.id.ad_btn).performClick();
            assertEquals(View.GONE, activity.findViewById(R.id.dialog_subs).getVisibility());
            assertEquals(11, Testing.adsShown());
            // The dialog is made visible by hand so the close button can be tested without ten
            // more swipes.
            activity.findViewById(R.id.dialog_subs).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.dialog_subs_close).performClick();
            assertEquals(View.GONE, activity.findViewById(R.id.dialog_subs).getVisibility());
            assertEquals(12, Testing.adsShown());
        }
    }
}
