// Stand-in for XhsEmoticonsKeyboard's PageSetEntity: one emoticon set laid out in pages of rows x columns.
package sj.keyboard.data;

import java.util.List;

public class PageSetEntity {
    private final List<String> mEmoticons;
    private final int mRow;
    private final int mLine;

    public PageSetEntity(List<String> emoticons, int row, int line) {
        mEmoticons = emoticons;
        mRow = row;
        mLine = line;
    }

    public List<String> getEmoticons() {
        return mEmoticons;
    }

    public int getRow() {
        return mRow;
    }

    public int getLine() {
        return mLine;
    }
}
