/*
 * Builds its views in code when DialogPlus calls getView, and keeps the button bar, list and
 * adapter in fields for the setters. Item clicks come back through onItemClick, which looks up the
 * adapter's item and passes it, with the row and position, to the OnHolderListener.
 */
package com.galdenix.bbwoo.presentation.ui.dialog.plus;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.presentation.ui.SelectableAdapter;
import com.galdenix.bbwoo.presentation.ui.dialog.ListDialog;
import com.galdenix.bbwoo.util.CommonLib;

/**
 * Content made of a list and, in multiple select mode, a cancel / done bar above it. The setters
 * act on the views, so they are called after the dialog is created.
 */
public class ListHolder implements Holder, AdapterView.OnItemClickListener {
    /**
     * Visible until setSelectMode hides it.
     */
    private LinearLayout buttonBar;
    private ListView listView;
    private SelectableAdapter adapter;
    private OnHolderListener onItemClickListener;

    @Override
    public View getView(LayoutInflater inflater, ViewGroup parent) {
        Context context = parent.getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        buttonBar = new LinearLayout(context);
        // The cancel button's weight of 1 takes the spare width, which pushes done to the right
        // end.
        buttonBar.addView(createButton(context, R.id.dialog_cancel, R.string.cancel),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        buttonBar.addView(createButton(context, R.id.dialog_done, R.string.ok));
        root.addView(buttonBar);
        listView = new ListView(context);
        listView.setOnItemClickListener(this);
        root.addView(listView);
        return root;
    }

    private TextView createButton(Context context, int id, int textId) {
        TextView button = new TextView(context);
        // The ids let callers tell the two buttons apart in one listener. They also make
        // DialogPlus bind the buttons when its builder has a click listener.
        button.setId(id);
        button.setText(textId);
        int padding = CommonLib.dip2px(context, 16);
        button.setPadding(padding, padding, padding, padding);
        return button;
    }

    public void setAdapter(SelectableAdapter adapter) {
        this.adapter = adapter;
        listView.setAdapter(adapter);
    }

    /**
     * Receives clicks on the cancel and done buttons.
     */
    public void setOnClickListener(View.OnClickListener listener) {
        // Because it is called after creation, this replaces any listener DialogPlus bound to the
        // buttons.
        for (int i = 0; i < buttonBar.getChildCount(); i++) {
            buttonBar.getChildAt(i).setOnClickListener(listener);
        }
    }

    public void setOnItemClickListener(OnHolderListener listener) {
        this.onItemClickListener = listener;
    }

    public void setSelectMode(int selectMode) {
        buttonBar.setVisibility(selectMode == ListDialog.MULTIPLE_SELECT_MODE ? View.VISIBLE : View.GONE);
    }

    /**
     * Needs setAdapter first. Scrolls the list so the adapter's selected row is shown.
     */
    public void makeSelectItemVisible() {
        listView.setSelection(adapter.getVisibleSelectedIndex());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Without a listener, item clicks are dropped.
        if (onItemClickListener != null) {
            onItemClickListener.onItemClick(adapter.getItem(position), view, position);
        }
    }
}
