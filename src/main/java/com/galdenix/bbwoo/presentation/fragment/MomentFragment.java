/*
 * Hosts the New and Followed moment lists behind two tabs, and switches between them by hiding and
 * showing child fragments rather than replacing them. initTabs makes one MomentListFragment per
 * type, swaps in any list the child manager still holds under that type's tag, and adds the tabs.
 * Selecting a tab restyles its custom view and shows its list; unselecting it restyles and hides.
 * Tapping the New label opens a popup of moment types that relabels the tab and sets the New
 * list's type. A comment icon shows a dot while the badge reports new moments, and is redrawn on
 * each BadgeChangeEvent while the view exists.
 */
package com.galdenix.bbwoo.presentation.fragment;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.UserInfoHolder;
import com.galdenix.bbwoo.event.BadgeChangeEvent;
import com.galdenix.bbwoo.presentation.activity.CommentReplyActivity;
import com.galdenix.bbwoo.presentation.activity.base.BaseActivity;
import com.galdenix.bbwoo.presentation.ui.FontTextView;
import com.galdenix.bbwoo.presentation.ui.InterceptedRelativeLayout;
import com.galdenix.bbwoo.util.CommonLib;
import com.google.android.material.tabs.TabLayout;

import java.util.LinkedHashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MomentFragment extends ToolbarFragment implements TabLayout.OnTabSelectedListener, View.OnClickListener {

    /**
     * Each type value is used as the tab tag, the fragmentMap key and, as a string, the child
     * fragment tag.
     */
    private final static int TYPE_NEW = 1;
    private final static int TYPE_FOLLOW = 2;
    private PopupWindow typeMenu;
    private ImageView myCommentLink;

    private Fragment selectedFragment;
    private TabLayout mTablayout;
    /**
     * LinkedHashMap keeps New before Followed when initTabs walks its entries.
     */
    private Map<Integer, MomentListFragment> fragmentMap = new LinkedHashMap<>();

    public MomentFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View layoutView = inflater.inflate(R.layout.fr_moment_tabs, container, false);
        // EventBus throws when the same subscriber registers twice, so registration is guarded. It
        // is undone in onDestroyView.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        initView(layoutView);
        initTabs(layoutView);

        return layoutView;
    }

    @Override
    protected boolean hasBackNav() {
        return false;
    }

    /**
     * Delivered on the main thread because it changes an ImageView.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBadgeChange(BadgeChangeEvent event) {
        renderCommentReplyLink();
    }

    private void initView(View view) {
        myCommentLink = view.findViewById(R.id.moment_comment_msg_link);
        myCommentLink.setOnClickListener(this);
        renderCommentReplyLink();
    }

    private void initTabs(View view) {
        fragmentMap.put(TYPE_NEW, MomentListFragment.newInstance(TYPE_NEW));
        fragmentMap.put(TYPE_FOLLOW, MomentListFragment.newInstance(TYPE_FOLLOW));
        // A list the child manager still holds under its type (the view made again, or the
        // fragment restored) takes the place of the fresh one.
        for (Map.Entry<Integer, MomentListFragment> entry : fragmentMap.entrySet()) {
            Fragment kept = getChildFragmentManager().findFragmentByTag(String.valueOf(entry.getKey()));
            if (kept != null) entry.setValue((MomentListFragment) kept);
        }

        mTablayout = view.findViewById(R.id.moment_toolbar_tabs);
        mTablayout.setTabMode(TabLayout.MODE_FIXED);
        // The listener is attached before the tabs are added, because addTab(tab, true) in
        // addNewTab fires onTabSelected, which shows the New list.
        mTablayout.setOnTabSelectedListener(this);

        addNewTab();
        addFollowTab();
        // A kept followed list may still be shown from before; the New tab is the one selected.
        hideFragment(TYPE_FOLLOW);
    }

    private void addNewTab() {
        TabLayout.Tab tab = mTablayout.newTab();

        final View tagLayout = LayoutInflater.from(getActivity()).inflate(R.layout.l_moment_tab_item, null);

        View arrowPadView = tagLayout.findViewById(R.id.moment_tab_arrow);
        arrowPadView.setVisibility(View.VISIBLE);

        TextView newTagView = tagLayout.findViewById(R.id.moment_tab_label);
        newTagView.setText("New");

        // Tapping the New label toggles the type popup: tapping again while it is showing closes
        // it.
        newTagView.setOnClickListener(v -> {
            if (typeMenu != null && typeMenu.isShowing()) {
                    typeMenu.dismiss();
            } else {
                showMomentTypeMenu(tagLayout);
            }
        });

        tab.setCustomView(tagLayout);
        // The indicator cannot be sized until the label has been laid out; resetIndicatorPos waits
        // for that.
        resetIndicatorPos(tagLayout);
        tab.setTag(TYPE_NEW);
        tab.view.setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.transparent));
        mTablayout.addTab(tab, true);
    }

    private void addFollowTab() {
        // Uses the same layout as the New tab but hides the arrow, has no type menu and is added
        // unselected.
        TabLayout.Tab tab = mTablayout.newTab();

        final View tagLayout = LayoutInflater.from(getActivity()).inflate(R.layout.l_moment_tab_item, null);

        View arrowPadView = tagLayout.findViewById(R.id.moment_tab_arrow);
        arrowPadView.setVisibility(View.GONE);

        TextView newTagView = tagLayout.findViewById(R.id.moment_tab_label);
        newTagView.setText(R.string.followed);

        tab.setCustomView(tagLayout);
        resetIndicatorPos(tagLayout);
        tab.setTag(TYPE_FOLLOW);
        tab.view.setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.transparent));
        mTablayout.addTab(tab, false);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        View customView = tab.getCustomView();

        // Only the New tab's title frame is cast to InterceptedRelativeLayout. Its flag is false
        // while the tab is selected and true while it is not.
        if (TYPE_NEW == ((Integer) tab.getTag()).intValue()) {
            ((InterceptedRelativeLayout) customView.findViewById(R.id.moment_tab_title_frame)).setIntercepted(false);
        }

        FontTextView tabLabel = customView.findViewById(R.id.moment_tab_label);
        if (tabLabel != null) {
            // The selected tab's label uses the bold font and shows its indicator; onTabUnselected
            // undoes both.
            tabLabel.setCustomFont("bustr_bold");
        }

        customView.findViewById(R.id.moment_tab_indicator).setVisibility(View.VISIBLE);

        showSelectedFragment((Integer) tab.getTag());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        View customView = tab.getCustomView();

        if (TYPE_NEW == ((Integer) tab.getTag()).intValue()) {
            ((InterceptedRelativeLayout) customView.findViewById(R.id.moment_tab_title_frame)).setIntercepted(true);
        }

        FontTextView tabLabel = customView.findViewById(R.id.moment_tab_label);
        if (tabLabel != null) {
            tabLabel.setCustomFont("bustr_normal");
        }
        customView.findViewById(R.id.moment_tab_indicator).setVisibility(View.GONE);

        hideFragment((Integer) tab.getTag());
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    /**
     * Results go only to the list shown now; the hidden list receives none.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (selectedFragment != null) {
            selectedFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // The menu's listener relabels this view's tab, so the next view builds its own menu.
        hideTypeMenu();
        typeMenu = null;
    }

    /**
     * On first show, the list is added under its type's tag, which is the tag initTabs looks up
     * when the view is built again. After that it is only shown. Each call commits its own
     * transaction.
     */
    protected void showSelectedFragment(Integer tabType) {
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        selectedFragment = fragmentMap.get(tabType);

        if (!fm.getFragments().contains(selectedFragment)) {
            transaction.add(R.id.moment_frame, selectedFragment, String.valueOf(tabType));
        } else {
            transaction.show(selectedFragment);
        }

        transaction.commit();
    }

    /**
     * A list the child manager does not hold yet is left alone, and the transaction is committed
     * empty.
     */
    protected void hideFragment(Integer tabType) {
        Fragment fragment = fragmentMap.get(tabType);
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        if (fm.getFragments().contains(fragment)) {
            transaction.hide(fragment);
        }

        transaction.commit();
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.moment_comment_msg_link) {
            ((BaseActivity) getActivity()).startNextActivity(new Intent(getActivity(), CommentReplyActivity.class));
        }
    }

    /**
     * Shows comment_dot when the badge's new moment count is above zero (for example 3), and
     * comment_icon at 0.
     */
    private void renderCommentReplyLink() {
        myCommentLink.setImageResource(UserInfoHolder.getInstance().getBadge().getNewMomentCount() > 0 ? R.drawable.comment_dot
                : R.drawable.comment_icon);
    }

    /**
     * The popup is built on first use in each view and reused afterwards; later calls only show it
     * again.
     */
    private void showMomentTypeMenu(final View tagLayout) {
        if (typeMenu == null) {
            View popView = LayoutInflater.from(getActivity()).inflate(R.layout.pop_moment, null);
            // The popup is 90 by 155 dp, converted to pixels by CommonLib.dip2px.
            typeMenu = new PopupWindow(popView, CommonLib.dip2px(getActivity(), 90), CommonLib.dip2px(getActivity(), 155));

            typeMenu.setBackgroundDrawable(new BitmapDrawable());
            typeMenu.setOutsideTouchable(false);

            ListView typeListView = typeMenu.getContentView().findViewById(R.id.popmenu_moment_type_list);
            if (typeListView != null) {
                typeListView.setAdapter(new ArrayAdapter(getActivity(), R.layout.l_spinner_item,
                        getResources().getStringArray(R.array.moment_type)));

                typeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The chosen text becomes the tab label and is passed unchanged to the New
                        // list. The indicator is resized because the label's width changes with
                        // the text.
                        TextView tabLabel = tagLayout.findViewById(R.id.moment_tab_label);
                        String momentType = getResources().getStringArray(R.array.moment_type)[position];
                        tabLabel.setText(momentType);
                        resetIndicatorPos(tagLayout);
                        fragmentMap.get(TYPE_NEW).setMomentListType(momentType);
                        MomentFragment.this.typeMenu.dismiss();
                    }
                });
            }
        }

        typeMenu.showAsDropDown(tagLayout);
    }

    public void hideTypeMenu() {
        if (typeMenu != null) {
            typeMenu.dismiss();
        }
    }

    /**
     * The label's width is known only after layout, so it is read in a global layout callback and
     * copied to the indicator frame. For example, a 120 px label gives a 120 px wide indicator.
     * Nothing happens if either view is missing from the tab layout.
     */
    private void resetIndicatorPos(View tabLayout) {
        final View indicatorView = tabLayout.findViewById(R.id.moment_tab_indicator_frame);
        final View labelView = tabLayout.findViewById(R.id.moment_tab_label);
        if (indicatorView != null && labelView != null) {
            ViewTreeObserver vto = labelView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Removed once used: setLayoutParams lays out again, which would
                            // call it on every frame.
                            labelView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            int tabWidth = labelView.getWidth();

                            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) indicatorView.getLayoutParams();
                            lp.width = tabWidth;
                            indicatorView.setLayoutParams(lp);
                        }
                    }
            );
        }
    }
}
