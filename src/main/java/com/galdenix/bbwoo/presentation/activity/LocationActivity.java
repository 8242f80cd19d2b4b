/*
 * Lets the user pick a country, state and city, starting with a CountryFragment in the frame, and
 * keeps the current choice in three LocNode fields exposed through public getters and setters. The
 * fields begin holding only the ids passed in the intent and are replaced through the setters;
 * returnWithData sends all three back as the result with RESULT_OK. The nested LocationAdapter
 * draws LocNode rows with a first-letter header and a check mark on the selected id, and maps a
 * letter to the first row that starts with it.
 */
package com.galdenix.bbwoo.presentation.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.data.LocNode;
import com.galdenix.bbwoo.presentation.activity.base.ToolbarActivity;
import com.galdenix.bbwoo.presentation.fragment.CountryFragment;

import java.util.ArrayList;
import java.util.List;

public class LocationActivity extends ToolbarActivity {

    /**
     * Each node starts empty except for the id copied from the intent in onCreate; a missing extra
     * leaves that id null.
     */
    private LocNode country = new LocNode();
    private LocNode state = new LocNode();
    private LocNode city = new LocNode();
    /**
     * False when the extra is absent; read through isPreferenceMode.
     */
    private boolean isPreferenceMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.at_location);

        Intent intent = getIntent();
        country.id = intent.getStringExtra("country");
        state.id = intent.getStringExtra("state");
        city.id = intent.getStringExtra("city");
        isPreferenceMode = intent.getBooleanExtra("preferenceMode", false);

        initView();
    }

    private void initView() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(
                R.animator.slide_in_right, R.animator.slide_in_left);
        // Replace, not add, and no back stack entry is made, so back leaves the activity rather
        // than this page.
        fragmentTransaction.replace(R.id.activity_location_frame, new CountryFragment());
        fragmentTransaction.commit();
    }

    public void setCountry(LocNode country){
        this.country = country;
    }

    public LocNode getCountry(){
        return country;
    }

    public void setState(LocNode state){
        this.state = state;
    }

    public LocNode getState(){
        return state;
    }

    public void setCity(LocNode city){
        this.city = city;
    }

    public LocNode getCity(){
        return city;
    }

    public boolean isPreferenceMode() {
        return isPreferenceMode;
    }

    public void returnWithData() {
        Intent intent = new Intent();
        // Passing a LocNode to putExtra requires it to be Serializable or Parcelable.
        intent.putExtra("country", country);
        intent.putExtra("state", state);
        intent.putExtra("city", city);
        setResult(Activity.RESULT_OK, intent);
        finishAndBack();
    }

    /**
     * Holds a row's three views in the row's tag so recycled rows skip findViewById.
     */
    private static class LocationViewHolder {
        TextView labelView;
        ImageView checkedView;
        TextView letterView;
    }

    public static class LocationAdapter extends BaseAdapter implements SectionIndexer {
        private Context mContext;
        /**
         * setData keeps the caller's list rather than copying it, and does not notify, so the
         * caller must refresh the list view.
         */
        private List<LocNode> data = new ArrayList<>();
        private LayoutInflater layoutInflater;
        /**
         * Id of the row to mark with a check; null marks none.
         */
        private String selectedItemId;

        public LocationAdapter(Context context) {
            mContext = context;
            layoutInflater = LayoutInflater.from(mContext);
        }

        public void setData(List<LocNode> data) {
            this.data = data;
        }

        public void setSelectedItem(String id) {
            selectedItemId = id;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int i) {
            return data.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id, so ids do not stay stable when the data changes.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            LocationViewHolder viewHolder;
            if (view == null) {
                viewHolder = new LocationViewHolder();
                view = layoutInflater.inflate(R.layout.l_location_list_item, null);
                viewHolder.labelView = view.findViewById(R.id.location_node_label);
                viewHolder.checkedView = view.findViewById(R.id.location_node_checked);
                viewHolder.letterView = view.findViewById(R.id.location_node_cap_letter);
                view.setTag(viewHolder);
            } else {
                viewHolder = (LocationViewHolder) view.getTag();
            }
            LocNode node = data.get(i);
            // A letter header shows on row 0 and wherever the first character differs from the row
            // above, so the list should be sorted by name; Albania, Algeria, Belgium shows A,
            // nothing, B. The comparison uses the raw characters while the header is upper-cased,
            // so "a" after "A" starts a new header.
            if (0 == i) {
                viewHolder.letterView.setVisibility(View.VISIBLE);
                viewHolder.letterView.setText(node.name.substring(0, 1).toUpperCase());
            } else {
                char lastChar = data.get(i - 1).name.charAt(0);
                if (node.name.charAt(0) == lastChar) {
                    viewHolder.letterView.setVisibility(View.GONE);
                } else {
                    viewHolder.letterView.setVisibility(View.VISIBLE);
                    viewHolder.letterView.setText(node.name.substring(0, 1).toUpperCase());
                }
            }

            viewHolder.labelView.setText(node.name);
            // A null selection marks nothing.
            if (null != selectedItemId && selectedItemId.equals(node.id)) {
                viewHolder.checkedView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.checkedView.setVisibility(View.GONE);
            }
            return view;
        }

        @Override
        public Object[] getSections() {
            return null;
        }

        @Override
        public int getPositionForSection(int section) {
            // A linear scan for the first row whose upper-cased initial equals section as a
            // character code: section 'B' (66) returns the first B row, and no match returns 0,
            // the top.
            for (int i = 0; i < getCount(); i++) {
                LocNode node = (LocNode) getItem(i);
                char first = node.name.toUpperCase().charAt(0);
                if (first == section) {
                    return i;
                }
            }
            return 0;
        }

        @Override
        public int getSectionForPosition(int position) {
            // Every position maps to section 0.
            return 0;
        }
    }

}
