/*
 * Applies one Typeface both when drawing and when measuring the spanned text; setting it in
 * updateMeasureState as well keeps widths and line breaks in step with the drawn glyphs.
 */
package com.galdenix.bbwoo.presentation.ui;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Sets a Typeface object on a span of text, such as a font loaded from assets.
 */
public class ExTypefaceSpan extends MetricAffectingSpan {

    private final Typeface typeface;

    public ExTypefaceSpan(Typeface typeface) {
        this.typeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        paint.setTypeface(typeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        paint.setTypeface(typeface);
    }
}
