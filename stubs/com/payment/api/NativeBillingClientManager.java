/*
 * Stand-in for the billing client: always unpaid. It holds no purchases, answers every purchase
 * attempt with an error code through the callback, and verifies no signature.
 */
package com.payment.api;

import android.app.Activity;

import com.android.billingclient.api.Purchase;

import java.util.Collections;
import java.util.List;

public class NativeBillingClientManager {

    /** The answer to a purchase attempt: billing is unavailable. */
    public static final int BILLING_UNAVAILABLE = 3;
    private static OnPurchaseCallBack callBack;

    public static void init(Activity activity, OnPurchaseCallBack onPurchaseCallBack) {
        callBack = onPurchaseCallBack;
    }

    public static void startSubPurchase(String sku) {
        if (callBack != null) {
            callBack.responseCode(BILLING_UNAVAILABLE);
        }
    }

    public static boolean getServiceConnected() {
        return false;
    }

    public static List<Purchase> queryPurchases(String skuType) {
        return Collections.emptyList();
    }

    public static boolean verifyValidSignature(String signedData, String signature) {
        return false;
    }
}
