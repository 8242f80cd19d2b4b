/*
 * Callback that receives subscription product details after a successful product query.
 */
package com.galdenix.bbwoo.billing;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

public interface OnSkuDetailListener {
    void onResponse(List<SkuDetails> skuDetailsList);
}
