/*
 * Static helpers that build and open the app's picker and menu dialogs: date, height and weight,
 * location, a bottom layout menu, and single or multiple choice lists. Each selector or list is
 * constructed, shown and returned so the caller keeps a handle to it, while the bottom layout menu
 * is only built and must be shown by the caller.
 */
package com.galdenix.bbwoo.presentation.ui.dialog;

import android.content.Context;

import com.galdenix.bbwoo.data.LocNode;
import com.galdenix.bbwoo.presentation.ui.DateSelector;
import com.galdenix.bbwoo.presentation.ui.HeightWeightSelector;
import com.galdenix.bbwoo.presentation.ui.LocationSelector;
import com.galdenix.bbwoo.presentation.ui.dialog.plus.DialogPlus;
import com.galdenix.bbwoo.presentation.ui.dialog.plus.OnClickListener;
import com.galdenix.bbwoo.presentation.ui.dialog.plus.ViewHolder;
import com.galdenix.bbwoo.util.TimeUtil;

import java.util.List;

public class PopupMenuFactory {

    /**
     * Opens a non-looping date picker bounded by the two fixed dates passed to its constructor and
     * preselects curDate.
     */
    public static DateSelector createDateSelector(Context context, String curDate, DateSelector.ResultHandler handler) {
        DateSelector dateSelector = new DateSelector(context, handler, "1930-01-01", "2030-01-01");
        dateSelector.setIsLoop(false);
        // Only a date string containing a slash is converted from the TimeUtil.sdf pattern to
        // TimeUtil.stdSdf; null or any other string reaches show() unchanged.
        if (curDate != null && curDate.contains("/")) {
            curDate = TimeUtil.timeFormat(curDate, TimeUtil.sdf, TimeUtil.stdSdf);
        }
        dateSelector.show(curDate);
        return dateSelector;
    }

    public static HeightWeightSelector createHeightWeightSelector(Context context, int curHeight, int curWeight,
                                                                  HeightWeightSelector.ResultHandler handler) {

        HeightWeightSelector selector = new HeightWeightSelector(context, handler);
        selector.show(curHeight, curWeight);
        return selector;
    }

    public static LocationSelector createLocationSelector(Context context, LocNode country, LocNode state, LocNode city, LocationSelector.ResultHandler handler) {
        LocationSelector selector = new LocationSelector(context, handler);
        selector.show(country, state, city);
        return selector;
    }

    /**
     * Builds a bottom-anchored menu from the layout id with clicks routed to clickListener; it is
     * returned without being shown.
     */
    public static DialogPlus createPopupMenu(Context context, int menuLayoutId, OnClickListener clickListener, boolean isCancelable) {
        DialogPlus menu = new DialogPlus.Builder(context)
                .setCancelable(isCancelable)
                .setContentHolder(new ViewHolder(menuLayoutId))
                .setOnClickListener(clickListener)
                .setGravity(DialogPlus.Gravity.BOTTOM)
                .create();
        return menu;
    }

    /**
     * Shows a list with one preselected index and then scrolls it into view; makeSelectItemVisible
     * is called only after show(), and the multi-select variant below follows the same order.
     */
    public static ListDialog createSingleSelectPopupMenu(Context context, String[] labels, int selected) {
        ListDialog reportDialog = new ListDialog(context, labels, selected);
        reportDialog.show();
        reportDialog.makeSelectItemVisible();
        return reportDialog;
    }

    public static ListDialog createMultiSelectPopupMenu(Context context, String[] labels, List<Integer> selected) {
        ListDialog reportDialog = new ListDialog(context, labels, selected);
        reportDialog.show();
        reportDialog.makeSelectItemVisible();
        return reportDialog;
    }
}
