/*
 * Base for list adapters that also track a selection, by single index or by list.
 */
package com.galdenix.bbwoo.presentation.ui;

import android.widget.BaseAdapter;

import java.util.List;

public abstract class SelectableAdapter extends BaseAdapter {

	
	public abstract void setSelectedIndex(int index);
	public abstract void setSelectedIndexList(List<Integer> index);
	public abstract int getVisibleSelectedIndex();
	
}
