/*
 * A hook that takes no arguments and returns nothing, run through process().
 */
package com.galdenix.bbwoo;

public interface CallBack {
    void process();
}
