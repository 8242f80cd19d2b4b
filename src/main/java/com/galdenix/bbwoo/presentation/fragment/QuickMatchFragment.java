/*
 * Runs the quick-match screen: a toolbar with two tabs that swap a gallery child and a nearby
 * child in one frame, a filter button, a likes button and a dot for new likes or matches.
 * Selecting a tab shows one child and hides the other through the child fragment manager. It also
 * records the filter type the filter menu opens with, and the gallery child updates that type over
 * EventBus. Activity results with request codes 5002 to 5004 feed the open filter menu for VIP
 * users and open the upgrade screen for others.
 */
package com.galdenix.bbwoo.presentation.fragment;

import static android.app.Activity.RESULT_OK;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.UserInfoHolder;
import com.galdenix.bbwoo.data.Badge;
import com.galdenix.bbwoo.data.LocNode;
import com.galdenix.bbwoo.event.BadgeChangeEvent;
import com.galdenix.bbwoo.event.FilterChangeEvent;
import com.galdenix.bbwoo.event.FilterTypeChangeEvent;
import com.galdenix.bbwoo.presentation.activity.MatcherListActivity;
import com.galdenix.bbwoo.presentation.activity.VipUpgradeActivity;
import com.galdenix.bbwoo.presentation.activity.base.BaseActivity;
import com.galdenix.bbwoo.presentation.ui.FontTextView;
import com.galdenix.bbwoo.presentation.ui.dialog.SearchFilterMenu;
import com.galdenix.bbwoo.util.AnimationDef;
import com.google.android.material.tabs.TabLayout;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class QuickMatchFragment extends Fragment implements TabLayout.OnTabSelectedListener {
    private static final String SEARCH = "search";
    private static final String TAPIT = "tapit";
    /**
     * Keyed by tab tag, which is also each child's tag in the child manager. onCreateView puts the
     * children that manager still holds (the view made again, or the fragment restored) here, and
     * fresh ones only for those it lacks.
     */
    private Map<String, Fragment> fragmentMap = new HashMap<>();
    private TabLayout toolbarTabs;
    private Fragment selectedFragment;
    /**
     * Handed to the filter menu and to FilterChangeEvent. It is set by tab selection and by
     * FilterTypeChangeEvent, and is null until one of these happens.
     */
    private String selectedFilterType;
    /**
     * The menu opened last. It stays null until showFilterMenu runs, so results that arrive before
     * then are dropped.
     */
    private SearchFilterMenu filterMenu;
    private View newLikeIndicator;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fr_quick_match_main, container, false);
        Fragment search = getChildFragmentManager().findFragmentByTag(SEARCH);
        Fragment tapit = getChildFragmentManager().findFragmentByTag(TAPIT);
        // Reusing a child the manager still holds keeps showFragment from adding a second copy
        // under the same tag.
        fragmentMap.put(SEARCH, search != null ? search : new QuickMatchSearchFragment());
        fragmentMap.put(TAPIT, tapit != null ? tapit : new QuickMatchTapitFragment());
        initToolbar(view);

        // EventBus throws when a subscriber registers twice, so the guard keeps a repeated
        // onCreateView on this instance from failing. Registering after initToolbar means the
        // indicator exists before a badge event can reach renderNavigationIcon.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Unregistering with the view stops badge events from reaching the indicator of a
        // destroyed view.
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
    }

    private void initToolbar(View parentView) {
        newLikeIndicator = parentView.findViewById(R.id.quickmatch_toolbar_like_new);
        // Has to follow the indicator lookup above, because it sets that view's visibility.
        renderNavigationIcon();
        View filterView = parentView.findViewById(R.id.quickmatch_toolbar_filter);
        filterView.setOnClickListener(v -> {
            showFilterMenu();
        });

        View likeView = parentView.findViewById(R.id.quickmatch_toolbar_like);
        likeView.setOnClickListener(v -> {
            ((BaseActivity) getActivity()).startNextActivity(getActivity(), MatcherListActivity.class);
        });

        toolbarTabs = parentView.findViewById(R.id.quickmatch_toolbar_tabs);
        // The listener is set before any tab is added. Adding the nearby tab as selected therefore
        // already runs onTabSelected, which shows the nearby child and sets its filter type.
        toolbarTabs.setOnTabSelectedListener(this);
        addTab(getResources().getString(R.string.gallery), SEARCH, false);
        addTab(getResources().getString(R.string.nearby), TAPIT, true);
        // A kept gallery child may still be shown from before; the nearby tab is the one selected.
        hideFragment(SEARCH);
    }

    private void addTab(String title, String tag, boolean selected) {
        TabLayout.Tab tab = toolbarTabs.newTab();
        tab.setCustomView(getTabTitleView(title));
        tab.setTag(tag);
        tab.view.setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.transparent));
        toolbarTabs.addTab(tab, selected);
    }

    private View getTabTitleView(String title) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.l_toolbar_tab_view, null);
        TextView tabTitle = view.findViewById(R.id.tab_title);
        tabTitle.setText(title);
        return view;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBadgeChange(BadgeChangeEvent eventType) {
        renderNavigationIcon();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFilterChange(FilterTypeChangeEvent eventType) {
        // The gallery child posts this each time one of its own tabs is selected, so the menu then
        // opens with that child's filter.
        setFilterType(eventType.newFilter);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        FontTextView tabTitle = tab.getCustomView().findViewById(R.id.tab_title);
        tabTitle.setCustomFont("bustr_bold");
        tabTitle.setTextSize(22);

        // Has to run before the branch below, because showFragment sets the selectedFragment that
        // the else branch checks.
        showFragment((String) tab.getTag());
        if (TAPIT.equals(tab.getTag())) {
            // Nearby always uses this fixed type. Gallery takes the type its child picked last,
            // which is null if the child has not selected a tab yet.
            setFilterType("search_preference");
        } else if (selectedFragment instanceof QuickMatchSearchFragment) {
            setFilterType(((QuickMatchSearchFragment) selectedFragment).getSelectedFilterType());
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        FontTextView tabTitle = tab.getCustomView().findViewById(R.id.tab_title);
        tabTitle.setCustomFont("bustr_normal");
        tabTitle.setTextSize(16);

        // Together with onTabSelected, this keeps only one child visible in the frame at a time.
        hideFragment((String) tab.getTag());
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    public void setFilterType(String filterType) {
        selectedFilterType = filterType;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only successful results are handled; any other result code leaves the menu as it was.
        if (RESULT_OK == resultCode) {
            switch (requestCode) {
                case 5002:
                    // VIP status is checked again when each of the three codes returns, and a
                    // non-VIP user gets the upgrade screen instead of the chosen value.
                    if (UserInfoHolder.getInstance().getProfile().isVip()) {
                        LocNode country = (LocNode) data.getSerializableExtra("country");
                        LocNode state = (LocNode) data.getSerializableExtra("state");
                        LocNode city = (LocNode) data.getSerializableExtra("city");

                        // A missing location level becomes an empty id; for example, only a
                        // country picked gives (countryId, "", "").
                        if (filterMenu != null) {
                            filterMenu.setSelectedLocation(country != null ? country.id : "",
                                    state != null ? state.id : "", city != null ? city.id : "");
                        }
                    } else {
                        openVipUpgrade();
                    }
                    break;
                case 5003:
                    if (UserInfoHolder.getInstance().getProfile().isVip()) {
                        if (filterMenu != null) {
                            // A result with no "result" extra passes 0.
                            filterMenu.setBodyTypeValue(data.getIntExtra("result", 0));
                        }
                    } else {
                        openVipUpgrade();
                    }
                    break;
                case 5004:
                    if (UserInfoHolder.getInstance().getProfile().isVip()) {
                        if (filterMenu != null) {
                            filterMenu.setEthnicityValue(data.getIntExtra("result", 0));
                        }
                    } else {
                        openVipUpgrade();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void openVipUpgrade() {
        ((BaseActivity) getActivity()).startNextActivity(getActivity(), VipUpgradeActivity.class, AnimationDef.ANIMATOR_ORIENTATION_UP_DOWN);
    }

    public void showFilterMenu() {
        // The callback runs when the menu applies its choice. The nearby child runs its own
        // search, while the gallery child is told through FilterChangeEvent, which carries
        // selectedFilterType as it is when the callback runs.
        filterMenu = SearchFilterMenu.showFilterMenu(getActivity(), selectedFilterType, () -> {
            if (selectedFragment instanceof QuickMatchTapitFragment) {
                ((QuickMatchTapitFragment) selectedFragment).showSearch();
            } else if (selectedFragment instanceof QuickMatchSearchFragment) {
                EventBus.getDefault().post(new FilterChangeEvent(selectedFilterType));
            }
        });
    }

    private void showFragment(String tag) {
        selectedFragment = fragmentMap.get(tag);
        FragmentManager manager = getChildFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // A child already in the manager is only shown. The first time, it is added under its tag,
        // which lets onCreateView find it again by that tag.
        if (manager.getFragments().contains(selectedFragment)) {
            transaction.show(selectedFragment);
        } else {
            transaction.add(R.id.quick_match_main_frame, selectedFragment, tag);
        }
        transaction.commit();
    }

    private void hideFragment(String tag) {
        Fragment fragment = fragmentMap.get(tag);
        FragmentManager manager = getChildFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // A child that was never added has nothing to hide, but the transaction is still
        // committed, empty.
        if (manager.getFragments().contains(fragment)) {
            transaction.hide(fragment);
        }
        transaction.commit();
    }

    private void renderNavigationIcon() {
        Badge badge = UserInfoHolder.getInstance().getBadge();
        // Shown when either count is above zero; for example, 0 new likes and 2 new matches shows
        // it, and both at 0 hides it.
        newLikeIndicator.setVisibility(badge.getNewLikeMeCount() > 0 || badge.getNewMatchCount() > 0 ? View.VISIBLE : View.GONE);
    }
}
