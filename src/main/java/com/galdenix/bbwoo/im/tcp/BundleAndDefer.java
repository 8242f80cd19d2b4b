package com.galdenix.bbwoo.im.tcp;

/**
 * The current bundle-and-defer round of a connection, handed on to smack-tcp's.
 */
public class BundleAndDefer {
    private final org.jivesoftware.smack.tcp.BundleAndDefer bundleAndDefer;

    BundleAndDefer(org.jivesoftware.smack.tcp.BundleAndDefer bundleAndDefer) {
        this.bundleAndDefer = bundleAndDefer;
    }

    /**
     * Ends the current round, so the bundled stanzas are sent at once.
     */
    public void stopCurrentBundleAndDefer() {
        bundleAndDefer.stopCurrentBundleAndDefer();
    }
}
