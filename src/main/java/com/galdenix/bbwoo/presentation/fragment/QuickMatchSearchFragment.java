/*
 * Supplies the gallery tab's content: three tabs, each backed by a filter child made with its own
 * filter code (0, 1 or 2), wired through the hooks it overrides from TabLayoutFragment. Selecting
 * a tab restyles it, maps its tag to a filter type string and posts that string as
 * FilterTypeChangeEvent. The quick-match host receives that event and uses the string for its
 * filter menu. The string is also kept here for the host to read when the gallery tab is selected,
 * and activity results are passed to the child currently shown.
 */
package com.galdenix.bbwoo.presentation.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.event.FilterTypeChangeEvent;
import com.galdenix.bbwoo.presentation.ui.FontTextView;
import com.galdenix.bbwoo.util.CommonLib;
import com.google.android.material.tabs.TabLayout;

import org.greenrobot.eventbus.EventBus;

public class QuickMatchSearchFragment extends TabLayoutFragment {
    private static final int NEWBIES_FILTER = 0;
    private static final int VERIFY_FILTER = 1;
    private static final int LAST_LOGIN_FILTER = 2;
    private String selectedFilterType;
    private Fragment selectedFragment;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fr_quick_search, container, false);
        // Id of the frame in this layout that holds the filter children; it is set before initTabs
        // runs.
        subFragmentId = R.id.quick_search_content;
        initTabs(view);
        return view;
    }

    @Override
    protected void initTabAndFragments(View parentView) {
        // The keys are the localized tab titles. getFilterType compares tab tags against the same
        // string resources, so a change to those resources affects both places together.
        fragmentMap.put(getResources().getString(R.string.new_t), QuickSearchFilterFragment.newInstance(NEWBIES_FILTER));
        fragmentMap.put(getResources().getString(R.string.verified), QuickSearchFilterFragment.newInstance(VERIFY_FILTER));
        fragmentMap.put(getResources().getString(R.string.online), QuickSearchFilterFragment.newInstance(LAST_LOGIN_FILTER));

        titleTabs = parentView.findViewById(R.id.quick_search_tabs);
    }

    @Override
    protected View getTabTitleView(String title) {
        FontTextView tab = new FontTextView(getActivity());
        tab.setLayoutParams(new RelativeLayout.LayoutParams(CommonLib.dip2px(getActivity(), 70), RelativeLayout.LayoutParams.MATCH_PARENT));
        tab.setBackgroundResource(R.drawable.layout_border_main_a_c13);
        tab.setTextColor(getResources().getColor(R.color.black_333333));
        tab.setTextSize(14);
        tab.setGravity(Gravity.CENTER);
        tab.setText(title);
        return tab;
    }

    @Override
    protected void setSelectedStyle(TabLayout.Tab tab) {
        FontTextView tabTitle = (FontTextView) tab.getCustomView();
        tabTitle.setTextColor(getActivity().getResources().getColor(R.color.white));
        tabTitle.setBackgroundResource(R.drawable.layout_border_main_c13);

        // Posting on every selection keeps the host's selectedFilterType in step with this tab
        // row. The stored copy serves getSelectedFilterType.
        selectedFilterType = getFilterType((String) tab.getTag());
        EventBus.getDefault().post(new FilterTypeChangeEvent(selectedFilterType));
    }

    @Override
    protected void setUnselectedStyle(TabLayout.Tab tab) {
        FontTextView tabTitle = (FontTextView) tab.getCustomView();
        tabTitle.setTextColor(getActivity().getResources().getColor(R.color.black_333333));
        tabTitle.setBackgroundResource(R.drawable.layout_border_main_a_c13);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results go to the filter child currently on screen. When there is no current child, they
        // are dropped.
        Fragment fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    private String getFilterType(String tag) {
        // Any tag other than the verified and online titles, null included, falls through to the
        // newbie type; for example, the new tab gives newbie_preference.
        if (getResources().getString(R.string.verified).equals(tag)) {
            return "nearby_preference";
        } else if (getResources().getString(R.string.online).equals(tag)) {
            return "last_login_preference";
        } else {
            return "newbie_preference";
        }
    }

    /**
     * Null until a tab has been selected.
     */
    public String getSelectedFilterType() {
        return selectedFilterType;
    }

    public Fragment getSelectedFragment(){
        return selectedFragment;
    }
}
