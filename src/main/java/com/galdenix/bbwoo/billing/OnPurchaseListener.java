/*
 * Reports the outcome of a purchase verification, with a message on failure.
 */
package com.galdenix.bbwoo.billing;

public interface OnPurchaseListener {
    void onPurchaseDone(boolean result, String msg);
}
