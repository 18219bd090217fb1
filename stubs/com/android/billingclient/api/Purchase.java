/* Stand-in for Google Play Billing's Purchase (billing is not rebuilt here; the stand-in client holds none). */
package com.android.billingclient.api;

public interface Purchase {

    class PurchaseState {
        public static final int PURCHASED = 1;
    }

    String getSku();

    long getPurchaseTime();

    String getPurchaseToken();

    String getOriginalJson();

    String getSignature();

    int getPurchaseState();
}
