/*
 * Lets the user pick a location for a moment from nearby addresses or from search results, and
 * returns the chosen Address as "result" when Done is tapped. The location manager reports both
 * the first lookup and each search through onAddressReceived, which puts a blank Address without a
 * country code first in the list. The adapter draws that blank entry as a separate row and marks
 * whichever entry matches selectedAddress field by field. Closing through the navigation icon
 * leaves without setting a result.
 */
package com.galdenix.bbwoo.presentation.activity;

import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.galdenix.bbwoo.BBWooApp;
import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.location.AppLocationManager;
import com.galdenix.bbwoo.presentation.activity.base.ToolbarActivity;
import com.galdenix.bbwoo.presentation.ui.dialog.LoadingDialog;
import com.galdenix.bbwoo.util.CommonLib;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MomentLocationActivity extends ToolbarActivity implements AdapterView.OnItemClickListener,
		AppLocationManager.AddressCallBack, TextView.OnEditorActionListener {
	/**
	 * Shared by the adapter and the click handler, so list positions and indexes in it match.
	 */
	private List<Address> addressList = new ArrayList<Address>();

	private ListView addressListView;
	private EditText searchInput;
	private AddressAdapter mAdapter;

	private LoadingDialog mLoading;

	private Address selectedAddress;
	/**
	 * The last query submitted, so pressing search again with the same text does not start a new
	 * lookup.
	 */
	private String curPlaceQuery = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.at_moment_location);

		// The caller's current choice, which may be null; the matching row is marked with a check.
		selectedAddress = getIntent().getParcelableExtra("value");
		// Makes the blank entry visible before the first address lookup returns.
		addressList.add(new Address(Locale.ENGLISH));

		renderToolbar();
		initAddressList();
		initView();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case R.id.action_done:
				Intent data = new Intent();
				// Returns whatever is selected, which may be null if nothing was passed in or
				// chosen.
				data.putExtra("result", selectedAddress);
				setResult(RESULT_OK, data);
				finish();

				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private void renderToolbar() {
		toolbarId = R.id.main_toolbar;
		toolbarTitleId = R.id.toolbar_title;
		rightMenuId = R.menu.m_done;

		initToolbar(R.string.location);
		Toolbar toolbar = findViewById(R.id.main_toolbar);
		toolbar.setNavigationIcon(R.drawable.close_icon);

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishAndBack();
			}
		});
	}

	private void initView() {
		searchInput = findViewById(R.id.moment_location_search);
		searchInput.setOnEditorActionListener(this);

		addressListView = findViewById(R.id.moment_location_list);
		mAdapter = new AddressAdapter();
		addressListView.setAdapter(mAdapter);
		addressListView.setOnItemClickListener(this);

		mLoading = new LoadingDialog(this);
	}

	private void initAddressList() {
		BBWooApp.getLocationManager().callGetAddressTask(this);
	}

	/**
	 * Compares country, admin areas, locality, thoroughfare and feature name, not object identity,
	 * because each lookup returns new Address instances for the same place; a null on either side
	 * is never a match.
	 */
	private boolean isSameAddress(Address address, Address selectedAddress) {
		return address != null && selectedAddress != null
				&& CommonLib.isObjectEquals(address.getCountryCode(), selectedAddress.getCountryCode())
				&& CommonLib.isObjectEquals(address.getAdminArea(), selectedAddress.getAdminArea())
				&& CommonLib.isObjectEquals(address.getSubAdminArea(), selectedAddress.getSubAdminArea())
				&& CommonLib.isObjectEquals(address.getLocality(), selectedAddress.getLocality())
				&& CommonLib.isObjectEquals(address.getThoroughfare(), selectedAddress.getThoroughfare())
				&& CommonLib.isObjectEquals(address.getFeatureName(), selectedAddress.getFeatureName());
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Selection only changes the mark; nothing is returned until Done.
		selectedAddress = addressList.get(position);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onAddressReceived(List<Address> addresses) {
		// Replaces the whole list, again putting the blank entry first, and closes the loading
		// dialog started by a search.
		addressList.clear();
		addressList.add(new Address(Locale.ENGLISH));
		addressList.addAll(addresses);
		mAdapter.notifyDataSetChanged();
		mLoading.dismiss();
	}

	private class AddressAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return addressList.size();
		}

		@Override
		public Object getItem(int position) {
			return addressList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses recycled rows through the holder. A row without a country code shows only the
		 * hidden label; others show the feature name, or the thoroughfare when the feature name is
		 * empty, plus the first address line.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			AddressViewHolder holder;

			if(convertView == null) {
				holder = new AddressViewHolder();

				convertView = LayoutInflater.from(MomentLocationActivity.this).inflate(R.layout.l_moment_location_item, null);
				holder.featureView = convertView.findViewById(R.id.moment_location_feature_name);
				holder.addressLineView = convertView.findViewById(R.id.moment_location_address_line);
				holder.hiddenView = convertView.findViewById(R.id.moment_location_hidden);
				holder.selectedView = convertView.findViewById(R.id.moment_location_selected);

				convertView.setTag(holder);
			} else {
				holder = (AddressViewHolder) convertView.getTag();
			}

			Address address = addressList.get(position);
			holder.featureView.setVisibility(CommonLib.empty(address.getCountryCode()) ? View.GONE : View.VISIBLE);
			holder.addressLineView.setVisibility(CommonLib.empty(address.getCountryCode()) ? View.GONE : View.VISIBLE);
			holder.hiddenView.setVisibility(CommonLib.empty(address.getCountryCode()) ? View.VISIBLE : View.GONE);
			holder.selectedView.setVisibility(isSameAddress(address, selectedAddress) ? View.VISIBLE : View.GONE);

			holder.featureView.setText(!CommonLib.empty(address.getFeatureName()) ? address.getFeatureName() : address.getThoroughfare());
			holder.addressLineView.setText(address.getAddressLine(0));

			return convertView;
		}
	}

	private static class AddressViewHolder {
		TextView featureView, addressLineView, hiddenView;
		ImageView selectedView;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Only the search action starts a lookup. Empty or repeated queries are ignored; otherwise
		// the list is emptied and the loading dialog shows until onAddressReceived. The event is
		// consumed in every case.
		if(actionId == EditorInfo.IME_ACTION_SEARCH) {
			String keyword = searchInput.getText().toString().trim();
			if(CommonLib.empty(keyword) || keyword.equals(curPlaceQuery)) {
				return true;
			} else {
				curPlaceQuery = keyword;
				addressList.clear();
				mAdapter.notifyDataSetChanged();
				mLoading.show();

				BBWooApp.getLocationManager().callSearchAddressTask(this, curPlaceQuery);
			}
		}

		return true;
	}
}
