/*
 * Lists the states of the country chosen in LocationActivity and records the user's pick there.
 * initData asks the app location manager for that country's states, honouring preference mode. If
 * none come back, it ends with returnWithData; otherwise it fills the adapter and scrolls to the
 * state already stored. Picking a row stores that state and resets the city. It then either
 * returns at once (first row in preference mode) or opens a CityFragment whose back button comes
 * back here.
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

public class StateFragment extends ToolbarFragment implements AdapterView.OnItemClickListener{

    public StateFragment() {
    }

    public StateFragment(Fragment fragment){
        // This parent is where the toolbar back button navigates.
        parentFragment = fragment;
    }

    private ListView stateListView;
    private LocationActivity.LocationAdapter mAdapter;
    private LetterSortSideBar sideBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fr_location_list_view, container,
                false);
        stateListView = view.findViewById(R.id.fragment_location_list);
        stateListView.setOnItemClickListener(this);
        sideBar = view.findViewById(R.id.fragment_location_side_bar);
        toolbarTitleId = R.id.toolbar_title;
        mToolbar = view.findViewById(R.id.main_toolbar);
        initData();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        setTitle(R.string.states);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ((LocationActivity)getActivity()).setState((LocNode)(mAdapter.getItem(position)));
        ((LocationActivity)getActivity()).setCity(new LocNode());
        // In preference mode the first row returns at once without showing cities.
        if(position == 0 && ((LocationActivity)getActivity()).isPreferenceMode()){
            ((LocationActivity)getActivity()).returnWithData();
        }else {
            toFragment(R.id.activity_location_frame,
                    new CityFragment(this), true);
        }
    }

    @Override
    protected void setBackNavigation() {
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toFragment(R.id.activity_location_frame, parentFragment, false);
            }
        });
    }

    private void initData() {
        String countryId = ((LocationActivity)getActivity()).getCountry().id;
        String stateId = ((LocationActivity)getActivity()).getState().id;

        List<LocNode> stateList = BBWooApp.getLocationManager().getAllStateOrCities(
            countryId, "state",
            ((LocationActivity)getActivity()).isPreferenceMode());
        // When the list is empty, the method returns before mAdapter is created or set on the
        // list.
        if (CommonLib.empty(stateList)) {
            // go back and return data
            ((LocationActivity)getActivity()).returnWithData();
            return;
        }

        mAdapter = new LocationActivity.LocationAdapter(getActivity());
        mAdapter.setData(stateList);
        stateListView.setAdapter(mAdapter);
        sideBar.setListView(stateListView);

        // With no stored state there is no preselection. Otherwise the index is looked up with the
        // same arguments used to build the list, so it points into this list.
        if(stateId!=null && !stateId.isEmpty()) {
            mAdapter.setSelectedItem(stateId);
            int index = BBWooApp.getLocationManager().getStateOrCityIndex(countryId, "state", stateId, ((LocationActivity)getActivity()).isPreferenceMode());
            stateListView.setSelection(index);
        }
    }
}
