package com.galdenix.bbwoo.presentation.emoji;

import android.text.Editable;

import sj.keyboard.interfaces.EmoticonFilter;

/**
 * Shows the common set's emoticons in an input field as EmojiHelper shows them in text.
 */
public class EmojiFilter implements EmoticonFilter {

    @Override
    public void filter(Editable text, int start, int end) {
        EmojiHelper.spanEmoticons(text, start, end);
    }
}
