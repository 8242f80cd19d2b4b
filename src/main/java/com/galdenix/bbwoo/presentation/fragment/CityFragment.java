/*
 * Lists the cities of the state held by the host LocationActivity, with a letter side bar, and
 * passes a tapped city back to that activity. On creation it loads the cities from the app's
 * location manager. An empty result makes the activity return at once; otherwise the current city
 * is highlighted and scrolled to. The toolbar's back arrow puts the parent fragment back into the
 * activity's location frame, and every step casts getActivity() to LocationActivity.
 */
package com.galdenix.bbwoo.presentation.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.galdenix.bbwoo.BBWooApp;
import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.data.LocNode;
import com.galdenix.bbwoo.presentation.activity.LocationActivity;
import com.galdenix.bbwoo.presentation.ui.LetterSortSideBar;
import com.galdenix.bbwoo.util.CommonLib;

import java.util.List;

public class CityFragment extends ToolbarFragment implements AdapterView.OnItemClickListener {
    private ListView cityListView;
    private LetterSortSideBar sideBar;
    private LocationActivity.LocationAdapter mAdapter;

    public CityFragment() {

    }

    /**
     * Stores the fragment that the toolbar's back arrow brings back.
     */
    public CityFragment(Fragment prentFragment) {
        this.parentFragment = prentFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fr_location_list_view, container, false);
        cityListView = v.findViewById(R.id.fragment_location_list);
        cityListView.setOnItemClickListener(this);
        sideBar = v.findViewById(R.id.fragment_location_side_bar);
        // The toolbar fields are set here so that setTitle in onStart and setBackNavigation have a
        // toolbar to work on.
        toolbarTitleId = R.id.toolbar_title;
        mToolbar = v.findViewById(R.id.main_toolbar);

        initData();
        return v;
    }

    /**
     * Stores the tapped city in the activity, then ends the selection through returnWithData.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ((LocationActivity) getActivity()).setCity((LocNode) mAdapter.getItem(position));
        ((LocationActivity) getActivity()).returnWithData();
    }

    @Override
    public void onStart() {
        super.onStart();
        setTitle(R.string.cities);
    }

    @Override
    protected void setBackNavigation() {
        // Replaces the default back handling: instead of leaving, the parent fragment is shown
        // again in the same frame.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toFragment(R.id.activity_location_frame, parentFragment, false);
            }
        });
    }

    private void initData() {
        String stateId = ((LocationActivity) getActivity()).getState().id;
        String cityId = ((LocationActivity) getActivity()).getCity().id;
        // The activity's preference-mode flag is also passed to the index lookup below, so the
        // list and the selected position come from the same data.
        List<LocNode> result = BBWooApp.getLocationManager().getAllStateOrCities(stateId, "city", ((LocationActivity) getActivity()).isPreferenceMode());

        // With no cities, the activity returns at once and no list is shown.
        if (CommonLib.empty(result)) {
            ((LocationActivity) getActivity()).returnWithData();
        } else {
            mAdapter = new LocationActivity.LocationAdapter(getActivity());
            mAdapter.setData(result);
            cityListView.setAdapter(mAdapter);
            sideBar.setListView(cityListView);

            // Only a non-empty current city id is highlighted and scrolled to; otherwise the list
            // opens at its top.
            if (cityId != null && !cityId.isEmpty()) {
                mAdapter.setSelectedItem(cityId);
                cityListView.setSelection(BBWooApp.getLocationManager().getStateOrCityIndex(stateId, "city", cityId, ((LocationActivity) getActivity()).isPreferenceMode()));
            }
        }
    }
}
