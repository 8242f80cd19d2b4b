// Stand-in for XhsEmoticonsKeyboard's emoticon filter: restyles emoticons in text just typed.
package sj.keyboard.interfaces;

import android.text.Editable;

public interface EmoticonFilter {
    void filter(Editable text, int start, int end);
}
