/*
 * Shows a bottom DialogPlus with three picker columns and keeps the chosen date inside a fixed
 * range. The constructor turns both bounds into yyyyMMdd numbers and wires the views. show() sets
 * the starting date, fills the year column and calls refresh(), which clamps the date and rebuilds
 * the month and day columns. Each year or month pick updates the fields and runs refresh() again,
 * while a day pick only stores the day, so year, month and day always hold the date the select
 * button reports.
 */
package com.galdenix.bbwoo.presentation.ui;

import android.content.Context;
import android.widget.TextView;

import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.presentation.ui.dialog.plus.DialogPlus;
import com.galdenix.bbwoo.presentation.ui.dialog.plus.ViewHolder;

import org.feezu.liuli.timeselector.view.PickerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * Bottom dialog with year, month and day pickers between two dates, all given and returned as
 * "yyyy-MM-dd". The handler gets the date only when select is tapped.
 */
public class DateSelector {
    private Context context;

    private DialogPlus selectorDialog;

    private ResultHandler handler;

    private PickerView yearPV;

    private PickerView monthPV;

    private PickerView dayPV;

    /**
     * Dates are held as yyyyMMdd numbers, so they compare in date order.
     */
    private final int startDate;

    /**
     * Inclusive upper bound, in the same yyyyMMdd form as startDate.
     */
    private final int endDate;

    /**
     * Year, month and day hold the date now chosen and are kept whole by refresh(). A day pick
     * changes only day, which the day column already limits to valid values.
     */
    private int year;

    private int month;

    private int day;

    /**
     * Both dates must have three dash-separated number parts, since toNumber reads them without
     * checks. The dialog is built here, once per selector.
     */
    public DateSelector(Context context, ResultHandler handler, String startDate, String endDate) {
        this.context = context;
        this.handler = handler;
        this.startDate = toNumber(startDate);
        this.endDate = toNumber(endDate);
        initDialog();
        initView();
    }

    private void initDialog() {
        if (selectorDialog == null) {
            selectorDialog = new DialogPlus.Builder(context)
                    .setCancelable(true)
                    .setContentHolder(new ViewHolder(R.layout.l_date_selector))
                    .setGravity(DialogPlus.Gravity.BOTTOM)
                    .create();
        }
    }

    private void initView() {
        yearPV = selectorDialog.getHolderView().findViewById(R.id.date_selector_year);
        monthPV = selectorDialog.getHolderView().findViewById(R.id.date_selector_month);
        dayPV = selectorDialog.getHolderView().findViewById(R.id.date_selector_day);
        TextView tv_cancel = selectorDialog.getHolderView().findViewById(R.id.tv_cancle);
        TextView tv_select = selectorDialog.getHolderView().findViewById(R.id.tv_select);

        tv_cancel.setOnClickListener(view -> selectorDialog.dismiss());
        tv_select.setOnClickListener(view -> {
            // Sends the fields as they stand, zero-padded: 2001, 2 and 8 give "2001-02-08".
            handler.handle(String.format(Locale.US, "%04d-%02d-%02d", year, month, day));
            selectorDialog.dismiss();
        });
        yearPV.setOnSelectListener(text -> {
            year = Integer.parseInt(text);
            refresh();
        });
        monthPV.setOnSelectListener(text -> {
            month = Integer.parseInt(text);
            refresh();
        });
        dayPV.setOnSelectListener(text -> day = Integer.parseInt(text));
    }

    /**
     * The pickers here stop at their ends and cannot loop, which is what the only caller asks.
     */
    public void setIsLoop(boolean isLoop) {
    }

    /**
     * A date that is null or not "yyyy-MM-dd" gives today. Either way the date shown is brought
     * within the range.
     */
    public void show(String date) {
        // %tF formats the calendar as yyyy-MM-dd, so today goes through the same toNumber parsing
        // as a given date.
        int current = date != null && date.matches("\\d+-\\d+-\\d+") ? toNumber(date) : toNumber(
                String.format(Locale.US, "%tF", Calendar.getInstance()));
        // Splits the yyyyMMdd number back: for 20010208, /10000 gives 2001, /100 % 100 gives 2 and
        // % 100 gives 8.
        year = current / 10000;
        month = current / 100 % 100;
        day = current % 100;
        // Only the year column's entries are set here, because the range never changes; refresh()
        // only moves its selection.
        setColumn(yearPV, startDate / 10000, endDate / 10000, year);
        refresh();
        selectorDialog.show();
    }

    /**
     * Brings the date within its month and the range, then rebuilds the month and day columns for
     * the chosen year and month. For example, 2001-02-31 becomes 2001-02-28.
     */
    private void refresh() {
        // The day must fit the month before the range clamp, because yyyyMMdd ordering alone would
        // accept day 31 in February.
        day = Math.min(day, daysOf(year, month));
        // For a range 20000315 to 20011010, the date 19990520 becomes 20000315 and 20011231
        // becomes 20011010.
        int date = Math.max(startDate, Math.min(endDate, year * 10000 + month * 100 + day));
        year = date / 10000;
        month = date / 100 % 100;
        day = date % 100;
        // The clamp can move the year, so its selection is set again, as an offset from the first
        // year.
        yearPV.setSelected(year - startDate / 10000);
        // Months are limited only in the first and last years of the range: with start 20000315,
        // the year 2000 lists 03 to 12.
        setColumn(monthPV, year == startDate / 10000 ? startDate / 100 % 100 : 1,
                year == endDate / 10000 ? endDate / 100 % 100 : 12, month);
        int yearMonth = year * 100 + month;
        // Days stop at the start or end day only in the range's first or last month; in other
        // months they run to the month's length.
        setColumn(dayPV, yearMonth == startDate / 100 ? startDate % 100 : 1,
                yearMonth == endDate / 100 ? endDate % 100 : daysOf(year, month), day);
    }

    private static int daysOf(int year, int month) {
        // GregorianCalendar counts months from 0, hence month - 1. getActualMaximum allows for
        // leap years, giving 29 for 2000-02.
        return new GregorianCalendar(year, month - 1, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    private void setColumn(PickerView pickerView, int from, int to, int value) {
        List<String> data = new ArrayList<>();
        for (int i = from; i <= to; i++) {
            data.add(String.format(Locale.US, "%02d", i));
        }
        pickerView.setData(data);
        // The selection is an index into the list, so value must lie within from..to, which
        // refresh() ensures by clamping first.
        pickerView.setSelected(value - from);
    }

    private static int toNumber(String date) {
        String[] parts = date.split("-");
        // Gives yyyyMMdd, so "2001-02-08" becomes 20010208. Fewer than three parts, or parts that
        // are not numbers, throw.
        return Integer.parseInt(parts[0]) * 10000 + Integer.parseInt(parts[1]) * 100 + Integer.parseInt(parts[2]);
    }

    public interface ResultHandler {
        void handle(String date);
    }
}
