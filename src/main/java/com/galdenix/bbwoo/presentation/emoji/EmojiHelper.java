package com.galdenix.bbwoo.presentation.emoji;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import sj.keyboard.adapter.PageSetAdapter;
import sj.keyboard.data.PageSetEntity;
import sj.keyboard.interfaces.EmoticonClickListener;

/**
 * The common emoticon set and its use in the keyboards and in shown text. DefXhsEmoticons holds no
 * set, so the set is Unicode's Emoticons block (U+1F600 to U+1F64F): its emoticons travel as plain
 * text and are drawn a little larger than the text around them.
 */
public class EmojiHelper {

    private static final int FIRST_EMOTICON = 0x1F600;
    private static final int LAST_EMOTICON = 0x1F64F;
    private static final float EMOTICON_SCALE = 1.3f;

    private static final List<String> EMOTICONS = new ArrayList<>();

    static {
        for (int codePoint = FIRST_EMOTICON; codePoint <= LAST_EMOTICON; codePoint++) {
            EMOTICONS.add(new String(Character.toChars(codePoint)));
        }
    }

    /**
     * Pages of 3 rows by 7, the last cell of each page being the delete key.
     */
    public static PageSetAdapter getCommonAdapter(Context context, EmoticonClickListener listener) {
        return new PageSetAdapter(new PageSetEntity(EMOTICONS, 3, 7), listener);
    }

    /**
     * An emoticon replaces the selection; the delete key deletes as the soft keyboard's would.
     */
    public static EmoticonClickListener getCommonEmoticonClickListener(EditText editText) {
        return (emoticon, isDelBtn) -> {
            if (isDelBtn) {
                editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                return;
            }
            int start = Math.max(editText.getSelectionStart(), 0);
            int end = Math.max(editText.getSelectionEnd(), 0);
            editText.getText().replace(Math.min(start, end), Math.max(start, end), emoticon);
        };
    }

    public static void spannableEmoticonFilter(TextView textView, String content) {
        SpannableString text = new SpannableString(content);
        spanEmoticons(text, 0, text.length());
        textView.setText(text);
    }

    static void spanEmoticons(Spannable text, int start, int end) {
        for (int i = start; i < end; ) {
            int codePoint = Character.codePointAt(text, i);
            int next = i + Character.charCount(codePoint);
            if (codePoint >= FIRST_EMOTICON && codePoint <= LAST_EMOTICON) {
                text.setSpan(new RelativeSizeSpan(EMOTICON_SCALE), i, next, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            i = next;
        }
    }
}
