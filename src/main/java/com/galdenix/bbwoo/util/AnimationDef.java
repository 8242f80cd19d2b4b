/*
 * Integer codes for screen transitions, passed to BaseActivity start methods, plus one request
 * constant kept apart from them.
 */
package com.galdenix.bbwoo.util;

public class AnimationDef
{
    public static final int ANIMATION_REQUEST_CHRISTMAS = 1;

    /**
     * Zero means no transition; the animator codes run from 1 to 10 without gaps.
     */
    public static final int ANIMATOR_NO_ANIMATION=0;
    public static final int ANIMATOR_ORIENTATION_LEFT_RIGHT=1;
    public static final int ANIMATOR_ORIENTATION_UP_DOWN=2;
    public static final int ANIMATOR_ORIENTATION_DOWN_UP=3;
    public static final int ANIMATOR_ORIENTATION_TURN_LEFT=4;
    public static final int ANIMATOR_ORIENTATION_TURN_RIGHT=5;
    public static final int ANIMATOR_ORIENTATION_LEFT_FADE=6;
    public static final int ANIMATOR_ORIENTATION_FADE=7;
    public static final int ANIMATOR_ORIENTATION_RIGHT_OUT=8;
    public static final int ANIMATOR_ORIENTATION_LEFT_IN=9;
    public static final int ANIMATOR_ORIENTATION_FADE_OUT=10;
}
