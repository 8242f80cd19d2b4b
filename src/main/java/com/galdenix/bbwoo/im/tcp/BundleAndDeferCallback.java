package com.galdenix.bbwoo.im.tcp;

import org.jivesoftware.smack.tcp.BundleAndDefer;

/**
 * Callback used to bundle several outgoing packets and then defer them given a
 * delay.
 */
public interface BundleAndDeferCallback {
    /**
     * Returns the number of milliseconds to bundle and defer for the given
     * {@link BundleAndDefer} instance.
     * 
     * @return an int value.
     */
    int getBundleAndDeferMillis(BundleAndDefer bundleAndDefer);
}
