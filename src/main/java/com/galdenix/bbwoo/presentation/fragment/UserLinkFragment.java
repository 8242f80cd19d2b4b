/*
 * Three-tab screen built on ToolbarFragment with back navigation turned off. It shows two
 * RecordListFragment lists, backed by "link/view_list" and "link/flirt_list", and one
 * LikeListFragment. Each list sits in R.id.links_content_frame under its tab. The tab logic is
 * written here on its own rather than inherited: tabs are built from fragmentMap in insertion
 * order, and selecting one adds or shows its fragment while unselecting hides it. The selected
 * title also gets a larger, bolder custom font. selectTab lets outside code switch tabs by index,
 * even before the view exists.
 */
package com.galdenix.bbwoo.presentation.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.data.Badge;
import com.galdenix.bbwoo.presentation.ui.FontTextView;
import com.google.android.material.tabs.TabLayout;

import java.util.LinkedHashMap;
import java.util.Map;

public class UserLinkFragment extends ToolbarFragment implements TabLayout.OnTabSelectedListener {
    private TabLayout mTablayout;
    private Map<String, Fragment> fragmentMap = new LinkedHashMap<>();
    /**
     * Holds the fragment of the tab most recently passed to showSelectedFragment.
     */
    private Fragment selectedFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fr_links, container, false);
        initTabs(view);
        return view;
    }

    private void initTabs(View view) {
        // This runs on every onCreateView. Each put replaces the entry under the same title, so
        // the map stays at three entries in the order visitor, likes, flirter, which is also the
        // tab order.
        fragmentMap.put(getResources().getString(R.string.visitor), RecordListFragment.newInstance("link/view_list", Badge.TYPE_VIEWED_ME,true,
                R.string.no_viewed_me, R.drawable.no_view, R.string.viewed_me_tip, R.string.see_visitors));
        fragmentMap.put(getResources().getString(R.string.likes), new LikeListFragment());
        fragmentMap.put(getResources().getString(R.string.flirter), RecordListFragment.newInstance("link/flirt_list", Badge.TYPE_FLIRT,true,
                R.string.no_flirt_me, R.drawable.no_flirt, R.string.flirt_me_tip, R.string.see_flirts));
        // A child the child manager still holds under a title (the view made again, or the fragment
        // restored) takes the place of the fresh one.
        for (Map.Entry<String, Fragment> entry : fragmentMap.entrySet()) {
            Fragment kept = getChildFragmentManager().findFragmentByTag(entry.getKey());
            if (kept != null) entry.setValue(kept);
        }

        mTablayout = view.findViewById(R.id.links_tabs);

        // This is set before any tab is added, so adding the first tab fires onTabSelected and
        // shows the visitor list.
        mTablayout.setOnTabSelectedListener(this);

        int i = 1;
        for (String title : fragmentMap.keySet()) {
            // A kept child of a later tab may still be shown from before.
            if (i > 1) hideFragment(title);
            addTab(title, i++ == 1);
        }
    }

    @Override
    protected boolean hasBackNav() {
        // Returning false makes onActivityCreated skip the back icon and its click handler.
        return false;
    }

    private void addTab(String title, boolean selected) {
        TabLayout.Tab tab = mTablayout.newTab();
        tab.setCustomView(getTabTitleView(title));
        tab.setTag(title);
        tab.view.setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.transparent));
        mTablayout.addTab(tab, selected);
    }

    protected View getTabTitleView(String title) {
        // Because the view is inflated with a null parent, the root's layout parameters from the
        // XML are not applied.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.l_toolbar_tab_view, null);
        TextView titleView = view.findViewById(R.id.tab_title);
        titleView.setText(title);
        return view;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // tab_title in l_toolbar_tab_view must be a FontTextView for this cast. setTextSize takes
        // sp units, so the selected title is 22sp and an unselected one is 16sp.
        FontTextView title = tab.getCustomView().findViewById(R.id.tab_title);
        title.setCustomFont("bustr_bold");
        title.setTextSize(22);
        showSelectedFragment((String) tab.getTag());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        FontTextView title = tab.getCustomView().findViewById(R.id.tab_title);
        title.setCustomFont("bustr_normal");
        title.setTextSize(16);
        hideFragment((String)tab.getTag());
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    /**
     * tab is a zero-based position. The lambda reads mTablayout when it runs, not when it is
     * created. So when the view is not yet made, the delayed run 500 ms later, on the calling
     * thread's Looper, uses whatever TabLayout exists by then. Selecting the tab that is already
     * selected only reaches onTabReselected, which does nothing.
     */
    public void selectTab(int tab) {
        Runnable selectTabRunnable = () -> mTablayout.getTabAt(tab).select();

        if (mTablayout != null) {
            mTablayout.post(selectTabRunnable);
        }
        else {
            // delay to wait for the tabs to be initialised
            new Handler().postDelayed(selectTabRunnable, 500);
        }
    }

    /**
     * The fragment is added with its title as the tag, which is what lets the loop in initTabs
     * recover it after the view is rebuilt.
     */
    protected void showSelectedFragment(String title) {
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        selectedFragment = fragmentMap.get(title);
        if (!fragmentManager.getFragments().contains(selectedFragment)) {
            transaction.add(R.id.links_content_frame, selectedFragment, title);
        }
        else {
            transaction.show(selectedFragment);
        }
        transaction.commit();
    }

    /**
     * If the fragment is not in the child manager yet, the transaction commits with no operations.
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
}
