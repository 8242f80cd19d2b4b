/*
 * Adapter for a list of strings in which each row shows a checked or unchecked mark for multiple
 * selection. The selection is a private copy of the indices given to setSelectedIndexList, stored
 * one-based against zero-based rows, and getView reads it whenever a row is drawn.
 */
package com.galdenix.bbwoo.presentation.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdenix.bbwoo.R;

import java.util.ArrayList;
import java.util.List;

public class MultiSelectAdapter extends SelectableAdapter {
  private List<Integer> selectedIndexList = new ArrayList<>();
  private List<String> valueList;
  private Context mContext;

  public MultiSelectAdapter(Context context, List<String> list) {
    this.mContext = context;
    this.valueList = list;
  }

  @Override
  public void setSelectedIndexList(List<Integer> indexList) {
    // Because the indices are copied, later changes to the caller's list do not affect the marks,
    // and rows already drawn keep their old marks until the list redraws them.
    selectedIndexList.clear();
    selectedIndexList.addAll(indexList);
  }

  @Override
  public int getVisibleSelectedIndex() {
    // Returns the first stored index as stored, one-based by getView's rule, or 0 when nothing is
    // selected.
    return selectedIndexList.size() > 0 ? selectedIndexList.get(0) : 0;
  }

  @Override
  public void setSelectedIndex(int selectedIndex) {
  }

  @Override
  public int getCount() {
    return valueList.size();
  }

  @Override
  public Object getItem(int i) {
    return valueList.get(i);
  }

  @Override
  public long getItemId(int i) {
    return i;
  }

  @Override
  public View getView(int i, View view, ViewGroup viewGroup) {
    // Row i is checked when i + 1 is in the selection; for example, a selection of [1, 3] checks
    // rows 0 and 2.
    View v = LayoutInflater.from(mContext).inflate(R.layout.l_multiple_select_list_item, null);
    ((TextView)v.findViewById(R.id.multi_select_node_label)).setText(valueList.get(i));
    ((ImageView)v.findViewById(R.id.multi_select_node_checked))
            .setImageResource(selectedIndexList.contains(i + 1) ? R.drawable.checked : R.drawable.unchecked)  ;

    return v;
  }
}
