/*
 * Lists countries as the first step of the location picker hosted by LocationActivity, which holds
 * the chosen country, state and city. initData fills the shared LocationAdapter, links the letter
 * side bar and scrolls to any country already chosen. A tap stores the country and resets state
 * and city, then either returns at once or opens StateFragment.
 */
package com.galdenix.bbwoo.presentation.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galdenix.bbwoo.BBWooApp;
import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.data.LocNode;
import com.galdenix.bbwoo.presentation.activity.LocationActivity;
import com.galdenix.bbwoo.presentation.ui.LetterSortSideBar;

public class CountryFragment extends ToolbarFragment implements AdapterView.OnItemClickListener {

    private LocationActivity.LocationAdapter mAdapter;
    private ListView countryListView;
    private LetterSortSideBar sideBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fr_location_list_view, container, false);

        countryListView = view.findViewById(R.id.fragment_location_list);
        countryListView.setOnItemClickListener(this);
        sideBar = view.findViewById(R.id.fragment_location_side_bar);

        toolbarTitleId = R.id.toolbar_title;
        mToolbar = view.findViewById(R.id.main_toolbar);

        initData();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        setTitle(R.string.countries);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        ((LocationActivity) getActivity()).setCountry((LocNode) mAdapter.getItem(position));
        ((LocationActivity)getActivity()).setState(new LocNode());
        ((LocationActivity)getActivity()).setCity(new LocNode());
        // In preference mode row 0 returns immediately without asking for a state; other rows go
        // on to the state list.
        if (position==0 && ((LocationActivity) getActivity()).isPreferenceMode()) {
            ((LocationActivity) getActivity()).returnWithData();
        } else {
            toFragment(R.id.activity_location_frame, new StateFragment(this), true);
        }
    }

    @Override
    protected void setBackNavigation() {
        // Back from this first step closes the whole picker rather than popping a fragment.
        mToolbar.setNavigationOnClickListener((View view)-> {
            getActivity().finish();
        });
    }

    /**
     * The id is read before the adapter is built so the matching row can be marked and scrolled
     * into view.
     */
    private void initData() {
        String selectedCountryId = ((LocationActivity)getActivity()).getCountry().id;
        mAdapter = new LocationActivity.LocationAdapter(getActivity());
        mAdapter.setData(BBWooApp.getLocationManager().getAllCountries(((LocationActivity) getActivity()).isPreferenceMode()));
        countryListView.setAdapter(mAdapter);
        sideBar.setListView(countryListView);
        // With no country chosen yet, the list starts at the top with nothing selected.
        if (selectedCountryId != null && !selectedCountryId.isEmpty()) {
            mAdapter.setSelectedItem( selectedCountryId);
            countryListView.setSelection(
                    BBWooApp.getLocationManager().getCountryIndex(selectedCountryId, ((LocationActivity) getActivity()).isPreferenceMode()));
        }
    }

}
