/*
 * Sets its typeface in the two-argument constructor, after the superclass has applied the XML
 * attributes, so the asset font replaces any typeface those set.
 */
package com.galdenix.bbwoo.presentation.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.galdenix.bbwoo.util.FontCache;

/**
 * A TextView in one of the app's fonts from assets, "bustr_normal" until setCustomFont names
 * another.
 */
public class FontTextView extends AppCompatTextView {

    /**
     * Goes through the two-argument constructor, so views built in code also get the default font.
     */
    public FontTextView(Context context) {
        this(context, null);
    }

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomFont("bustr_normal");
    }

    /**
     * The name is the font file's without ".ttf", as "bustr_bold".
     */
    public void setCustomFont(String font) {
        setTypeface(FontCache.getTypeface(font + ".ttf", getContext()));
    }
}
