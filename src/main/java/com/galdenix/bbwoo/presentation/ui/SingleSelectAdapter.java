/*
 * A single-choice adapter over a list of strings. Each row shows its label and a check mark only
 * when its position equals the stored selected index.
 */
package com.galdenix.bbwoo.presentation.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galdenix.bbwoo.R;

import java.util.List;

public class SingleSelectAdapter extends SelectableAdapter {

	private Context mContext;
	private List<String> valueList;
	
	/**
	 * It starts at 0, so the first row shows as checked until another index is set.
	 */
	private int selectedIndex;

	public SingleSelectAdapter(Context context, List<String> valueList) {
		mContext = context;
		this.valueList = valueList;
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
	public View getView(int position, View view, ViewGroup parent) {
		// Each call inflates a new row, and the check icon's visibility is set again every time
		// from selectedIndex.
		view = LayoutInflater.from(mContext).inflate(R.layout.l_single_select_list_item, null);
		final TextView label = view.findViewById(R.id.single_select_node_label);
		label.setText(valueList.get(position));

		final View selectedIcon = view.findViewById(R.id.single_select_node_checked);
		selectedIcon.setVisibility(selectedIndex == position ? View.VISIBLE : View.GONE);
		return view;
	}

	@Override
	public void setSelectedIndex(int selectedIndex) {
		// Only the field changes here, so the list shows the new check mark only after the caller
		// refreshes it.
		this.selectedIndex = selectedIndex;
	}
	
	public int getVisibleSelectedIndex() {
		return selectedIndex;
	}

	@Override
	public void setSelectedIndexList(List<Integer> selected) {

	}
}
