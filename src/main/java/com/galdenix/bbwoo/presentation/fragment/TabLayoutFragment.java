/*
 * Shows one child fragment per tab of a TabLayout and switches between them by hiding and showing
 * them inside one container. A subclass fills fragmentMap with titles and fragments, and sets
 * titleTabs and subFragmentId, in initTabAndFragments. initTabs then makes one tab per entry, in
 * insertion order, and selects the first. Selecting a tab adds its fragment under the title tag
 * the first time and shows it after that. Unselecting hides it, so each child keeps its state
 * while other tabs are showing. Subclasses can restyle tabs through the two style hooks.
 */
package com.galdenix.bbwoo.presentation.fragment;

import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.tabs.TabLayout;

import java.util.LinkedHashMap;
import java.util.Map;

public class TabLayoutFragment extends Fragment implements TabLayout.OnTabSelectedListener {
    protected TabLayout titleTabs;
    // container view id the tab fragments are added to
    protected int subFragmentId;
    /**
     * Subclasses may change this before initTabs runs, since it is applied there.
     */
    protected int tabLayoutMode = TabLayout.MODE_FIXED;
    /**
     * Keys are tab titles and are also the tab tags and child fragment tags. Insertion order sets
     * tab order, and putting the same title twice leaves a single tab.
     */
    protected Map<String, Fragment> fragmentMap = new LinkedHashMap<>();

    /**
     * titleTabs must be assigned by initTabAndFragments before the call to setTabMode below.
     */
    protected void initTabs(View view) {
        initTabAndFragments(view);
        // A child the child manager still holds under a title (the view made again, or the fragment
        // restored) takes the place of the fresh one.
        for (Map.Entry<String, Fragment> entry : fragmentMap.entrySet()) {
            Fragment kept = getChildFragmentManager().findFragmentByTag(entry.getKey());
            if (kept != null) entry.setValue(kept);
        }
        titleTabs.setTabMode(tabLayoutMode);
        // The listener is registered before any tab is added, so adding the first tab as selected
        // fires onTabSelected, and that adds or shows the first fragment.
        titleTabs.setOnTabSelectedListener(this);
        // Only the first title sees i equal to 1. With three titles, the first tab is selected and
        // the other two have any kept child hidden.
        int i = 1;

        for (String title : fragmentMap.keySet()) {
            // A kept child of a later tab may still be shown from before.
            if (i > 1) hideFragment(title);
            addTab(title, i++ == 1);
        }

    }

    /**
     * override this to initiate your tabs and corresponding contents
     */
    protected void initTabAndFragments(View view) {

    }

    /**
     * The tag carries the title so that the selection callbacks can look the fragment up again.
     * The fragment must be attached, because getActivity supplies the colour context.
     */
    private void addTab(String title, boolean selected) {
        TabLayout.Tab tab = titleTabs.newTab();
        tab.setCustomView(getTabTitleView(title));
        tab.setTag(title);
        tab.view.setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.transparent));
        titleTabs.addTab(tab, selected);
    }

    /**
     * override this then you can make your title view personalised
     */
    protected View getTabTitleView(String title) {
       TextView view = new TextView(getContext());
       view.setText(title);
       return view;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        setSelectedStyle(tab);
        showSelectedFragment((String) tab.getTag());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        setUnselectedStyle(tab);
        hideFragment((String)tab.getTag());
    }

    protected void setSelectedStyle(TabLayout.Tab tab) {

    }

    protected void setUnselectedStyle(TabLayout.Tab tab) {

    }

    /**
     * Checks whether the child manager already holds this exact instance. For example, the first
     * time "A" is selected it is added to subFragmentId with tag "A", which lets findFragmentByTag
     * in initTabs find it again. Later selections only show it.
     */
    protected void showSelectedFragment(String title) {
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment selectedFragment = fragmentMap.get(title);
        if (!fragmentManager.getFragments().contains(selectedFragment)) {
            transaction.add(subFragmentId, selectedFragment, title);
        }
        else {
            transaction.show(selectedFragment);
        }
        transaction.commit();
    }

    /**
     * If the fragment was never added, the transaction is committed with nothing in it and nothing
     * changes.
     */
    protected void hideFragment(String title) {
        Fragment fragment = fragmentMap.get(title);
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (fragmentManager.getFragments().contains(fragment)) {
            transaction.hide(fragment);
        }
        transaction.commit();
    }

    /**
     * getSelectedTabPosition gives -1 when no tab is selected, and getTabAt returns null for that
     * index, so the method returns null.
     */
    protected Fragment getCurrentFragment() {
        int position = titleTabs.getSelectedTabPosition();
        TabLayout.Tab currentTab = titleTabs.getTabAt(position);
        if (currentTab != null) {
            return fragmentMap.get((String) currentTab.getTag());
        }
        return null;
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }
}
