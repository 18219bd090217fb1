/* Stand-in for the billing library's purchase callback (billing is not rebuilt here). */
package com.payment.api;

import com.android.billingclient.api.Purchase;

import java.util.List;

public interface OnPurchaseCallBack {

    void responseCode(int responseCode);

    void onPaySuccess(List<Purchase> purchases);

    void onUserCancel();
}
