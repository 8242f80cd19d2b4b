/*
 * Shows a bottom dialog for picking a country, state and city from three dropdown lists fed by the
 * app's location manager, and returns the picks through ResultHandler. show seeds the three
 * LocNode fields, sets the labels and builds one adapter per level. Picking a country reloads the
 * states and clears state and city; picking a state reloads the cities and clears city. The list
 * click handlers and the select button share these fields, and select passes them as they stand,
 * nulls included. Tapping a level's label or value toggles its list and hides the other two.
 */
package com.galdenix.bbwoo.presentation.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galdenix.bbwoo.BBWooApp;
import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.data.LocNode;
import com.galdenix.bbwoo.presentation.ui.dialog.plus.DialogPlus;
import com.galdenix.bbwoo.presentation.ui.dialog.plus.ViewHolder;
import com.galdenix.bbwoo.util.CommonLib;

import java.util.List;

public class LocationSelector implements View.OnClickListener{
    private Context context;

    private DialogPlus selectorDialog;

    private ResultHandler handler;

    private TextView tv_cancel;

    private TextView tv_select;

    private TextView countryTextView;

    private TextView stateTextView;

    private TextView cityTextView;

    private ListView countryListView;

    private ListView stateListView;

    private ListView cityListView;

    private LocationAdapter countryAdapter;

    private LocationAdapter stateAdapter;

    private LocationAdapter cityAdapter;

    /**
     * These start as empty nodes. show, the list click handlers and the clearing steps replace
     * them, so they can be null afterwards.
     */
    private LocNode country = new LocNode();

    private LocNode state = new LocNode();

    private LocNode city = new LocNode();

    /**
     * Keeps a row's views in the row's tag so recycled rows skip findViewById.
     */
    private static class LocationViewHolder{
        public TextView labelText;
        public View selectedIcon;
    }

    private class LocationAdapter extends BaseAdapter {
        private List<LocNode> valueList;
        /**
         * Node whose id gets the check mark. It is fixed when the adapter is built, so later picks
         * that replace the selector's fields do not move the mark.
         */
        private LocNode curNode;

        public LocationAdapter(List<LocNode> valueList, LocNode curNode) {
            this.valueList = valueList;
            this.curNode = curNode;
        }

        /**
         * Keeps curNode and swaps only the rows, then tells the list to rebuild them.
         */
        public void resetValueList(List<LocNode> newValueList) {
            this.valueList = newValueList;
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return valueList.size();
        }

        @Override
        public Object getItem(int position) {
            return valueList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LocationViewHolder holder = null;
            // Inflates a new row only when the list offers none to recycle.
            if(convertView == null) {
                holder = new LocationViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.l_location_item, null);
                holder.labelText = convertView.findViewById(R.id.location_item_text);
                holder.selectedIcon = convertView.findViewById(R.id.location_item_selected);
                convertView.setTag(holder);
            } else {
                holder = (LocationViewHolder)convertView.getTag();
            }

            LocNode node = valueList.get(position);
            holder.labelText.setText(node.name);
            // Compares ids rather than objects, so a different LocNode with the same id still
            // shows as selected. A null curNode shows no mark.
            holder.selectedIcon.setVisibility(curNode != null && CommonLib.isObjectEquals(node.id, curNode.id) ? View.VISIBLE : View.GONE);

            return convertView;
        }
    }

    /**
     * Builds the dialog and wires clicks once. The list adapters are created only in show, so show
     * must run before the lists are used.
     */
    public LocationSelector(Context context, ResultHandler handler) {
        this.context = context;
        this.handler = handler;
        initDialog();
        initView();
    }

    private void initDialog() {
        if (selectorDialog == null) {
            selectorDialog = new DialogPlus.Builder(context)
                    .setCancelable(true)
                    .setContentHolder(new ViewHolder(R.layout.pop_location_selector))
                    .setGravity(DialogPlus.Gravity.BOTTOM)
                    .create();
        }
    }

    private void initView() {
        tv_cancel = selectorDialog.getHolderView().findViewById(R.id.tv_cancle);
        tv_select = selectorDialog.getHolderView().findViewById(R.id.tv_select);

        countryTextView = selectorDialog.getHolderView().findViewById(R.id.tv_country_value);
        stateTextView = selectorDialog.getHolderView().findViewById(R.id.tv_state_value);
        cityTextView = selectorDialog.getHolderView().findViewById(R.id.tv_city_value);
        countryListView = selectorDialog.getHolderView().findViewById(R.id.tv_country_list);
        stateListView = selectorDialog.getHolderView().findViewById(R.id.tv_state_list);
        cityListView = selectorDialog.getHolderView().findViewById(R.id.tv_city_list);

        tv_cancel.setOnClickListener(this);
        tv_select.setOnClickListener(this);
        countryTextView.setOnClickListener(this);
        stateTextView.setOnClickListener(this);
        cityTextView.setOnClickListener(this);
        // The label and the value view of each level share the same branch in onClick.
        selectorDialog.getHolderView().findViewById(R.id.tv_country).setOnClickListener(this);
        selectorDialog.getHolderView().findViewById(R.id.tv_state).setOnClickListener(this);
        selectorDialog.getHolderView().findViewById(R.id.tv_city).setOnClickListener(this);
    }

    private void initCountryList() {
        // Marks the country node held at this point, which is the one just given to show.
        countryAdapter = new LocationAdapter(BBWooApp.getLocationManager().getAllCountries(false), country);
        countryListView.setAdapter(countryAdapter);
        countryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                country = (LocNode)countryAdapter.getItem(position);
                countryTextView.setText(country.name);
                countryListView.setVisibility(View.GONE);

                // The state list is reloaded for the new country, and the city list is emptied as
                // for no state. State and city become null, so select may pass nulls until they are
                // picked again.
                updateStateList(country.id);
                state = null;
                stateTextView.setText("");
                city = null;
                cityTextView.setText("");
                updateCityList(" ");
            }
        });
    }

    private void initStateList(String parentNodeId) {
        List<LocNode> valueList = BBWooApp.getLocationManager().getAllStateOrCities(parentNodeId, "state", false);
        // Marks the state given to show. After a country change, updateStateList reuses this
        // adapter, so that mark stays.
        stateAdapter = new LocationAdapter(valueList, state);
        stateListView.setAdapter(stateAdapter);
        stateListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                state = (LocNode)stateAdapter.getItem(position);
                stateTextView.setText(state.name);
                stateListView.setVisibility(View.GONE);

                // Reloads the cities for the picked state and clears the city, so select passes a
                // null city until one is picked again.
                updateCityList(state.id);
                city = null;
                cityTextView.setText("");
            }
        });
    }

    /**
     * Needs stateAdapter from initStateList. The country click handler meets this because show
     * creates all three adapters before the dialog appears.
     */
    private void updateStateList(String parentNodeId) {
        List<LocNode> valueList = BBWooApp.getLocationManager().getAllStateOrCities(parentNodeId, "state", false);
        stateAdapter.resetValueList(valueList);
    }

    private void initCityList(String parentNodeId) {
        List<LocNode> valueList = BBWooApp.getLocationManager().getAllStateOrCities(parentNodeId, "city", false);
        // Marks the city given to show; a null city marks none.
        cityAdapter = new LocationAdapter(valueList, city);
        cityListView.setAdapter(cityAdapter);
        cityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                city = (LocNode)cityAdapter.getItem(position);
                cityTextView.setText(city.name);
                cityListView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Reuses cityAdapter in the same way as updateStateList, so it needs that adapter to exist
     * already.
     */
    private void updateCityList(String parentNodeId) {
        List<LocNode> valueList = BBWooApp.getLocationManager().getAllStateOrCities(parentNodeId, "city", false);
        cityAdapter.resetValueList(valueList);
    }

    public void show( LocNode country, LocNode state, LocNode city) {
        // Stores the nodes before the adapters are built, because each init method reads these
        // fields for its check mark.
        this.country = country;
        this.state = state;
        this.city = city;
        // Labels are set only for nodes that CommonLib.empty does not report as empty. Otherwise
        // the label keeps the text from an earlier show or pick.
        if(!CommonLib.empty(country)) countryTextView.setText(country.name);
        initCountryList();
        if(!CommonLib.empty(state)) stateTextView.setText(state.name);
        // A single space is the parent id when no country is given, the same value used to clear
        // the city list after a country change. Otherwise the states of that country are loaded.
        initStateList(country == null ? " " : country.id);
        if(!CommonLib.empty(city)) cityTextView.setText(city.name);
        initCityList(state == null ? " " : state.id);

        selectorDialog.show();
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.tv_cancle:
                selectorDialog.dismiss();
                break;
            case R.id.tv_select:
                // Passes the current fields, which may be null after a higher level changed, then
                // closes the dialog.
                handler.handle(country, state, city);
                selectorDialog.dismiss();
                break;
            case R.id.tv_country:
            case R.id.tv_country_value:
                // Switches this level's list between GONE and VISIBLE and hides the other two, so
                // a second tap on the same row closes it.
                countryListView.setVisibility(countryListView.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                stateListView.setVisibility(View.GONE);
                cityListView.setVisibility(View.GONE);
                break;
            case R.id.tv_state:
            case R.id.tv_state_value:
                countryListView.setVisibility(View.GONE);
                stateListView.setVisibility(stateListView.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                cityListView.setVisibility(View.GONE);
                break;
            case R.id.tv_city:
            case R.id.tv_city_value:
                countryListView.setVisibility(View.GONE);
                stateListView.setVisibility(View.GONE);
                cityListView.setVisibility(cityListView.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                break;
            default:break;
        }
    }

    /**
     * Receives the three picks, any of which may be null.
     */
    public interface ResultHandler {
        void handle(LocNode country, LocNode state, LocNode city);
    }
}
