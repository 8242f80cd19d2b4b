// Stand-in for XhsEmoticonsKeyboard's PageSetAdapter: the emoticon pages, each a grid ending in a delete key.
package sj.keyboard.adapter;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

import sj.keyboard.data.PageSetEntity;
import sj.keyboard.interfaces.EmoticonClickListener;

public class PageSetAdapter extends PagerAdapter {
    private static final String DEL_KEY = "\u232B";
    private final PageSetEntity mPageSet;
    private final EmoticonClickListener mListener;

    public PageSetAdapter(PageSetEntity pageSet, EmoticonClickListener listener) {
        mPageSet = pageSet;
        mListener = listener;
    }

    private int pageSize() {
        return mPageSet.getRow() * mPageSet.getLine() - 1;
    }

    @Override
    public int getCount() {
        return (mPageSet.getEmoticons().size() + pageSize() - 1) / pageSize();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        List<String> emoticons = mPageSet.getEmoticons();
        List<String> cells = new ArrayList<>(emoticons.subList(position * pageSize(),
                Math.min(emoticons.size(), (position + 1) * pageSize())));
        cells.add(DEL_KEY);
        GridView grid = new GridView(container.getContext());
        grid.setNumColumns(mPageSet.getLine());
        grid.setAdapter(new ArrayAdapter<String>(container.getContext(), 0, cells) {
            @Override
            public View getView(int i, View convertView, ViewGroup parent) {
                TextView cell = convertView != null ? (TextView) convertView : new TextView(getContext());
                cell.setGravity(Gravity.CENTER);
                cell.setTextSize(24);
                cell.setText(getItem(i));
                return cell;
            }
        });
        grid.setOnItemClickListener((parent, view, i, id) -> mListener.onEmoticonClick(cells.get(i), i == cells.size() - 1));
        container.addView(grid);
        return grid;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
