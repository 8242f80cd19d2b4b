/*
 * Turns a bottom DialogPlus with a ListHolder into a picker over string options, single-select or
 * multi-select depending on the constructor used. The holder sends its cancel and done clicks back
 * to this class, which dismisses on cancel and forwards done to the caller's listener, while item
 * clicks go straight to the holder's listener. The dismiss listener is kept here rather than on
 * the DialogPlus, so only dismissals made through dismiss() notify it.
 */
package com.galdenix.bbwoo.presentation.ui.dialog;

import android.content.Context;
import android.view.View;

import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.presentation.ui.MultiSelectAdapter;
import com.galdenix.bbwoo.presentation.ui.SelectableAdapter;
import com.galdenix.bbwoo.presentation.ui.SingleSelectAdapter;
import com.galdenix.bbwoo.presentation.ui.dialog.plus.DialogPlus;
import com.galdenix.bbwoo.presentation.ui.dialog.plus.ListHolder;
import com.galdenix.bbwoo.presentation.ui.dialog.plus.OnClickListener;
import com.galdenix.bbwoo.presentation.ui.dialog.plus.OnDismissListener;
import com.galdenix.bbwoo.presentation.ui.dialog.plus.OnHolderListener;

import java.util.ArrayList;
import java.util.List;

public class ListDialog implements View.OnClickListener{

	private ListHolder listHolder;
	private DialogPlus dialog;
	private OnDismissListener dismissListener;
    private OnClickListener doneClickListener;
	/**
	 * Mode codes handed to ListHolder.setSelectMode.
	 */
	public static final int SINGLE_SELECT_MODE = 1;
	public static final int MULTIPLE_SELECT_MODE = 2;
	private List<String> valueList = new ArrayList<String>();
	private SelectableAdapter adapter;

	/**
	 * Single-select form; selectIndex is the preselected row and the user can cancel the dialog.
	 */
	public ListDialog(Context anchor,String[] list,int selectIndex) {
		initValueList(list);
		
		this.adapter = new SingleSelectAdapter(anchor, valueList);
		this.adapter.setSelectedIndex(selectIndex);
		
		this.listHolder = new ListHolder();
		this.dialog = new DialogPlus.Builder(anchor).setContentHolder(
				listHolder).setGravity(DialogPlus.Gravity.BOTTOM)
				.setBackgroundColorResourceId(android.R.color.white)
				.setCancelable(true).create();

		this.listHolder.setAdapter(adapter);
		this.listHolder.setSelectMode(SINGLE_SELECT_MODE);
		this.listHolder.setOnClickListener(this);
	}
	
	/**
	 * Multi-select form; selectedList holds the preselected indices and the dialog is not
	 * cancelable, leaving the cancel and done buttons as the ways out.
	 */
	public ListDialog(Context anchor,String[] list,List<Integer> selectedList) {
		initValueList(list);
		
		this.adapter = new MultiSelectAdapter(anchor, valueList);
		this.adapter.setSelectedIndexList(selectedList);
		
		this.listHolder = new ListHolder();
		this.dialog = new DialogPlus.Builder(anchor).setContentHolder(
				listHolder).setGravity(DialogPlus.Gravity.BOTTOM)
				.setBackgroundColorResourceId(android.R.color.white)
				.setCancelable(false).create();

		this.listHolder.setAdapter(adapter);
		this.listHolder.setSelectMode(MULTIPLE_SELECT_MODE);
		this.listHolder.setOnClickListener(this);
	}
	
	/**
	 * Replaces the selection and redraws the rows.
	 */
	public void setSelectedIndexList(List<Integer> indexList) {
		if (this.adapter != null) {
			this.adapter.setSelectedIndexList(indexList);
			this.adapter.notifyDataSetChanged();
		}
	}
	
	public void setOnItemClickLister(OnHolderListener listener) {
		this.listHolder.setOnItemClickListener(listener);
	}
	
    public void setOnDismissListener(OnDismissListener listener) {
        this.dismissListener = listener;
    }
	
    public void setOnClickListener(OnClickListener listener) {
        this.doneClickListener = listener;
    }
    
    /**
     * Copies the options in order and appends to valueList, which is empty when each constructor
     * calls this; a null array throws NullPointerException.
     */
    private void initValueList(String[] list){
    	for (int i = 0; i < list.length; i++) {
    		valueList.add(list[i]);
    	}
    }

	public void show() {
		this.dialog.show();
	}

	public void dismiss() {
		this.dialog.dismiss();
		if (this.dismissListener != null) {
			this.dismissListener.onDismiss(this.dialog);
		}
	}
	
	public void makeSelectItemVisible() {
		this.listHolder.makeSelectItemVisible();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dialog_cancel:
			this.dismiss();
			break;
			
		case R.id.dialog_done:
			// Done does not dismiss; the listener receives the DialogPlus and must close it
			// itself.
			if (this.doneClickListener != null) {
				this.doneClickListener.onClick(dialog, v);
			}
			break;
		default:
			break;
		}
	}
}
