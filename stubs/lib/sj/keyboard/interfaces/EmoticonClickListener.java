// Stand-in for XhsEmoticonsKeyboard's EmoticonClickListener: a tap on an emoticon page cell.
package sj.keyboard.interfaces;

public interface EmoticonClickListener {
    void onEmoticonClick(String emoticon, boolean isDelBtn);
}
