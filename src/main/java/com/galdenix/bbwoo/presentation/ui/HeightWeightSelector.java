/*
 * Shows a bottom dialog with a height picker and a weight picker, and reports the chosen pair
 * through ResultHandler when select is tapped. The constructor builds the dialog and wires its two
 * buttons once. show must then be called to fill the pickers and preselect values. The height and
 * weight fields hold the current choice: show seeds them, the picker listeners overwrite them on
 * scroll, and the select button passes them out.
 */
package com.galdenix.bbwoo.presentation.ui;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.presentation.ui.dialog.plus.DialogPlus;
import com.galdenix.bbwoo.presentation.ui.dialog.plus.ViewHolder;
import com.galdenix.bbwoo.util.ProfileHelper;

import org.feezu.liuli.timeselector.view.PickerView;

public class HeightWeightSelector {
    private Context context;

    private DialogPlus selectorDialog;

    private ResultHandler handler;

    private PickerView heightPV;

    private PickerView weightPV;

    private TextView tv_cancel;

    private TextView tv_select;

    /**
     * Centimetres, parsed from the "(...cm)" part of a height list entry.
     */
    private int height;

    /**
     * The number in front of the "lb" suffix of a weight list entry.
     */
    private int weight;

    public HeightWeightSelector(Context context, ResultHandler handler) {
        this.context = context;
        this.handler = handler;
        initDialog();
        initView();
    }

    private void initDialog() {
        if (selectorDialog == null) {
            selectorDialog = new DialogPlus.Builder(context)
                    .setCancelable(true)
                    .setContentHolder(new ViewHolder(R.layout.pop_height_weight_selector))
                    .setGravity(DialogPlus.Gravity.BOTTOM)
                    .create();
        }
    }

    private void initView() {
        heightPV = selectorDialog.getHolderView().findViewById(R.id.height_pv);
        weightPV = selectorDialog.getHolderView().findViewById(R.id.weight_pv);
        tv_cancel = selectorDialog.getHolderView().findViewById(R.id.tv_cancle);
        tv_select = selectorDialog.getHolderView().findViewById(R.id.tv_select);

        tv_cancel.setOnClickListener(view -> selectorDialog.dismiss());
        tv_select.setOnClickListener(view -> {
            // Passes whatever show seeded unless a picker was scrolled, then dismisses. Cancel
            // dismisses without calling the handler.
            handler.handle(height, weight);
            selectorDialog.dismiss();
        });
    }

    public void show(int height, int weight) {
        this.height = height;
        heightPV.setData(ProfileHelper.getHeightList());
        heightPV.setCanScroll(true);
        int idx = getSelectedIndex(height);
        if(idx < 0) idx = 0;
        heightPV.setSelected(idx);
        // Parses the number between "(" and "cm)". For an entry containing "(170cm)", the start is
        // just after "(" and the end is two characters before ")", which gives "170".
        heightPV.setOnSelectListener(text -> HeightWeightSelector.this.height = Integer.parseInt(text.substring(text.indexOf("(")+1, text.indexOf(")")-2)));
        // At index 0 the seeded height is replaced by the first entry's value, whether the height
        // was not found or matched the first entry, so the field agrees with what the picker
        // shows.
        if(idx == 0) HeightWeightSelector.this.height = ProfileHelper.getHeightFromIndex(0);

        this.weight = weight;
        weightPV.setData(ProfileHelper.getWeightList());
        weightPV.setCanScroll(true);
        // Weight entries are matched exactly as the number plus "lb", so 150 looks for "150lb". A
        // miss gives -1 and falls back to the first entry.
        idx = ProfileHelper.getWeightList().indexOf((weight) + "lb");
        if(idx < 0) idx = 0;
        weightPV.setSelected(idx);
        // Drops the two-character "lb" suffix, so "150lb" becomes 150.
        weightPV.setOnSelectListener(text -> HeightWeightSelector.this.weight = Integer.valueOf(text.substring(0, text.length()-2)));
        if(idx == 0) HeightWeightSelector.this.weight = ProfileHelper.getWeightFromIndex(0);

        selectorDialog.show();
    }

    /**
     * Returns the index of the first entry containing "(" + height + "cm)", or 0 when none does,
     * so a miss selects the first entry.
     */
    private int getSelectedIndex(int height) {
        for(int i = 0; i < ProfileHelper.getHeightList().size(); i++) {
            if(ProfileHelper.getHeightList().get(i).contains("(" + height + "cm)")) return i;
        }
        return 0;
    }

    public interface ResultHandler {
        void handle(int height, int weight);
    }
}
