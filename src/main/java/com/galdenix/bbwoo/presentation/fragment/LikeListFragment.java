/*
 * Builds a two-tab screen on top of TabLayoutFragment, with each tab holding a RecordListFragment
 * that loads "base/play_history" and is told apart by its Badge type (likes received versus likes
 * given). This class supplies the layout, container and tab ids, scrollable tab mode, and custom
 * tab views, and restyles a tab's view whenever it is selected or unselected.
 */
package com.galdenix.bbwoo.presentation.fragment;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.data.Badge;
import com.galdenix.bbwoo.presentation.ui.FontTextView;
import com.galdenix.bbwoo.util.CommonLib;
import com.google.android.material.tabs.TabLayout;

public class LikeListFragment extends TabLayoutFragment {
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fr_like_list, container, false);
        // subFragmentId and tabLayoutMode are set before initTabs(rootView) so they are in place
        // when it runs.
        subFragmentId = R.id.connections_content;
        tabLayoutMode = TabLayout.MODE_SCROLLABLE;
        initTabs(rootView);
        return rootView;
    }

    @Override
    protected void initTabAndFragments(View rootView) {

        // Both lists use the same endpoint with a different Badge type, plus their own empty-state
        // text, image, tip and link text; each tab's title is its localized string.
        fragmentMap.put(getString(R.string.liked_me),
                RecordListFragment.newInstance("base/play_history", Badge.TYPE_LIKE_ME, true, R.string.no_liked_me, R.drawable.no_like, R.string.liked_me_tip, R.string.see_like_me));
       fragmentMap.put(getString(R.string.my_likes),
                RecordListFragment.newInstance("base/play_history", Badge.TYPE_MY_LIKE, true, R.string.no_i_liked,R.drawable.no_like, R.string.i_liked_tip,  R.string.see_all_likes));

        titleTabs = rootView.findViewById(R.id.connections_tabs);
    }

    @Override
    protected View getTabTitleView(String titleText) {
        // Each tab view is 80dp wide, converted to pixels with dip2px, and fills the tab's height.
        // It starts with the same text color and background that setUnselectedStyle applies, so a
        // new tab looks unselected until setSelectedStyle runs.
        FontTextView customView = new FontTextView(getActivity());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(CommonLib.dip2px(getActivity(), 80), RelativeLayout.LayoutParams.MATCH_PARENT);
        customView.setLayoutParams(layoutParams);
        customView.setBackgroundResource(R.drawable.layout_border_main_a_c13);
        customView.setTextColor(getResources().getColor(R.color.black_333333));
        customView.setTextSize(14);
        customView.setGravity(Gravity.CENTER);
        customView.setText(titleText);
        return customView;
    }

    @Override
    protected void setSelectedStyle(TabLayout.Tab tab) {
        // The cast relies on the tab's custom view being the FontTextView from getTabTitleView.
        // Selected tabs get white text on the filled main-color background; unselected tabs switch
        // back to dark text on the other background.
        TextView customView = (TextView) tab.getCustomView();
        customView.setTextColor(getActivity().getResources().getColor(R.color.white));
        customView.setBackgroundResource(R.drawable.layout_border_main_c13);
    }

    @Override
    protected void setUnselectedStyle(TabLayout.Tab tab) {
        TextView customView = (TextView) tab.getCustomView();
        customView.setTextColor(getActivity().getResources().getColor(R.color.black_333333));
        customView.setBackgroundResource(R.drawable.layout_border_main_a_c13);
    }
}
