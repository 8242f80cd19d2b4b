/*
 * Bottom sheet for editing the search filter stored under one filter type in UserInfoHolder. The
 * constructor takes the type and a completion callback from the builder subclass and clones the
 * stored filter, and init wires the gender buttons, distance bar, age range bar, verify switch and
 * the location, body type and ethnicity rows. Each change is written into that copy and redrawn,
 * while location, body type and ethnicity are picked in activities started for a result and are
 * applied through the public setters. Only the done button hands the copy to setSearchFilter and
 * runs the callback; close just dismisses.
 */
package com.galdenix.bbwoo.presentation.ui.dialog;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.galdenix.bbwoo.BBWooApp;
import com.galdenix.bbwoo.CallBack;
import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.UserInfoHolder;
import com.galdenix.bbwoo.data.FilterOptions;
import com.galdenix.bbwoo.presentation.activity.LocationActivity;
import com.galdenix.bbwoo.presentation.activity.ParamSelectorActivity;
import com.galdenix.bbwoo.presentation.activity.VipUpgradeActivity;
import com.galdenix.bbwoo.presentation.activity.base.BaseActivity;
import com.galdenix.bbwoo.presentation.ui.DoubleSeekBar;
import com.galdenix.bbwoo.presentation.ui.dialog.plus.DialogPlus;
import com.galdenix.bbwoo.presentation.ui.dialog.plus.ViewHolder;
import com.galdenix.bbwoo.util.AnimationDef;
import com.galdenix.bbwoo.util.CommonLib;
import com.galdenix.bbwoo.util.Constants;

public class SearchFilterMenu extends DialogPlus implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {

    private Context context;
    /**
     * Key passed to UserInfoHolder for both reading and saving; the value search_preference also
     * turns on the distance and verify sections.
     */
    private String filterType;
    /**
     * Working copy of the filter; every control writes here, and nothing is saved until done.
     */
    private FilterOptions newFilter;
    private TextView allGenderButton;
    private TextView maleButton;
    private TextView femaleButton;
    private SeekBar distanceSeekbar;
    private TextView distanceText;
    private TextView locationText;
    private TextView ageRangeText;
    private DoubleSeekBar ageRangeSeekbar;
    private TextView bodyTypeText;
    private TextView ethnicityText;
    private Switch verifySwitch;

    /**
     * Optional; it runs after done and is skipped when null.
     */
    private CallBack doneCallback;

    public SearchFilterMenu(Builder builder) {
        super(builder);
        this.context = builder.getContext();

        // The cast requires construction through SearchFilterMenuBuilder; any other
        // DialogPlus.Builder throws ClassCastException here.
        SearchFilterMenuBuilder searchBuilder = (SearchFilterMenuBuilder) builder;
        this.filterType = searchBuilder.filterType;
        this.doneCallback = searchBuilder.callBack;

        // Edits go to the object returned by clone(), and only the done button passes it back to
        // the holder.
        newFilter = UserInfoHolder.getInstance().getSearchFilter(filterType).clone();
    }

    public void init() {
        allGenderButton = (TextView) findViewById(R.id.search_filter_gender_all);
        allGenderButton.setOnClickListener(this);
        femaleButton = (TextView) findViewById(R.id.search_filter_gender_female);
        femaleButton.setOnClickListener(this);
        maleButton = (TextView) findViewById(R.id.search_filter_gender_male);
        maleButton.setOnClickListener(this);
        renderGenderOptions();

        distanceSeekbar = (SeekBar) findViewById(R.id.search_filter_distance_seekbar);
        distanceText = (TextView) findViewById(R.id.search_filter_distance_text);
        locationText = (TextView) findViewById(R.id.search_filter_location_text);
        ageRangeText = (TextView) findViewById(R.id.search_filter_age_range_text);
        bodyTypeText = (TextView) findViewById(R.id.search_filter_body_type_text);
        ethnicityText = (TextView) findViewById(R.id.search_filter_ethnicity_text);
        // The distance and verified options apply only to the search_preference type; for other
        // types their rows and the distance bar are hidden.
        boolean myPref = "search_preference".equals(filterType);

        verifySwitch = (Switch)findViewById(R.id.search_filter_verify_switch);
        verifySwitch.setOnCheckedChangeListener(this);
        findViewById(R.id.search_filter_verify_fr).setVisibility(myPref ? View.VISIBLE : View.GONE);
        findViewById(R.id.search_filter_distance_fr).setVisibility(myPref ? View.VISIBLE : View.GONE);
        distanceSeekbar.setVisibility(myPref?View.VISIBLE:View.GONE);
        distanceSeekbar.setOnSeekBarChangeListener(this);

        ageRangeSeekbar = (DoubleSeekBar) findViewById(R.id.search_filter_age_seekbar);
        ageRangeSeekbar.setStartingMinMax(newFilter.getMinAge(), newFilter.getMaxAge());
        // Each slider movement updates one bound of the working filter and redraws the text, e.g.
        // moving the minimum to 25 with a maximum of 40 shows 25-40.
        ageRangeSeekbar.setRangeSliderListener(new DoubleSeekBar.RangeSliderListener() {
            @Override
            public void onMaxChanged(int maxValue) {
                newFilter.setMaxAge(maxValue);
                renderAgeRange();
            }

            @Override
            public void onMinChanged(int minValue) {
                newFilter.setMinAge(minValue);
               renderAgeRange();
            }
        });
        renderAgeRange();
        ageRangeSeekbar.setStartingMinMax(newFilter.getMinAge(), newFilter.getMaxAge());

        renderLocationView();
        // Setting the progress goes through onProgressChanged when the value changes, which also
        // draws the distance text; setChecked likewise routes through onCheckedChanged.
        distanceSeekbar.setProgress(newFilter.getDistance());
        verifySwitch.setChecked(newFilter.isVerified());

        bodyTypeText.setText(newFilter.getBodyTypeText());
        ethnicityText.setText(newFilter.getEthnicityText());

        locationText.setOnClickListener(this);
        bodyTypeText.setOnClickListener(this);
        ethnicityText.setOnClickListener(this);
        findViewById(R.id.search_filter_location).setOnClickListener(this);
        findViewById(R.id.search_filter_body_type).setOnClickListener(this);
        findViewById(R.id.search_filter_ethnicity).setOnClickListener(this);

        findViewById(R.id.search_filter_close).setOnClickListener(this);
        findViewById(R.id.search_filter_reset_button).setOnClickListener(this);
        findViewById(R.id.search_filter_done_button).setOnClickListener(this);
        findViewById(R.id.search_filter_vip_button).setOnClickListener(this);

        // For non-VIP users the touch listeners return true for every event, so the distance bar
        // and verify switch never move. Only ACTION_DOWN opens the upgrade screen, so one drag
        // opens it once. VIP users instead have the upgrade row hidden.
        if(!UserInfoHolder.getInstance().getProfile().isVip()) {
            distanceSeekbar.setOnTouchListener((v, event) -> {
                if(event.getAction() == MotionEvent.ACTION_DOWN)
                    showVipDialog();
                return true;
            });
            verifySwitch.setOnTouchListener((v, event) -> {
                if(event.getAction() == MotionEvent.ACTION_DOWN)
                    showVipDialog();
                return true;
            });
        } else {
            findViewById(R.id.search_filter_vip).setVisibility(View.GONE);
        }
    }

    /**
     * Builds the menu through the builder subclass so the constructor receives filterType and
     * callBack, then shows it at the bottom and returns the shown instance.
     */
    public static SearchFilterMenu showFilterMenu(Context context, String filterType, CallBack callBack) {
        SearchFilterMenu menu = (SearchFilterMenu) new SearchFilterMenuBuilder(context).setFilterType(filterType).setCallBack(callBack).setCancelable(true)
                .setContentHolder(new ViewHolder(R.layout.pop_search_filter))
                .setGravity(DialogPlus.Gravity.BOTTOM)
                .create();
        menu.show();
        return menu;
    }

    /**
     * Carries the filter type and callback to the constructor and makes create() return an
     * initialised SearchFilterMenu, which the cast in showFilterMenu relies on.
     */
    private static class SearchFilterMenuBuilder extends DialogPlus.Builder {
        public String filterType;
        public CallBack callBack;

        public SearchFilterMenuBuilder(Context context) {
            super(context);
        }

        public SearchFilterMenuBuilder setFilterType(String param) {
            filterType = param;
            return this;
        }

        public SearchFilterMenuBuilder setCallBack(CallBack callBack) {
            this.callBack = callBack;
            return this;
        }

        @Override
        public DialogPlus create() {
            SearchFilterMenu menu = new SearchFilterMenu(this);
            menu.init();
            return menu;
        }
    }

    private void renderAgeRange(){
        ageRangeText.setText(newFilter.getMinAge() + "-" + newFilter.getMaxAge());
    }

    /**
     * The context must be a BaseActivity or the cast fails; opens the upgrade screen with an
     * up-down animation.
     */
    private void showVipDialog() {
        ((BaseActivity) context).startNextActivity(context, VipUpgradeActivity.class, AnimationDef.ANIMATOR_ORIENTATION_UP_DOWN);
    }

    private void setButtonSelected(TextView button) {
        button.setTextColor(Color.WHITE);
        button.setBackgroundResource(R.drawable.layout_border_main_color);
    }

    private void setButtonUnselected(TextView button) {
        button.setTextColor(context.getResources().getColor(R.color.black_333333));
        button.setBackgroundResource(R.drawable.layout_border_gray);
    }

    /**
     * Stores all three ids as given and redraws the label; an empty country makes the label fall
     * back to the current-location text.
     */
    public void setSelectedLocation(String country, String area, String city) {
        newFilter.setCountry(country);
        newFilter.setArea(area);
        newFilter.setCity(city);

        renderLocationView();
    }

    /**
     * Stores the chosen value and shows the filter's text for it; setEthnicityValue works the same
     * way.
     */
    public void setBodyTypeValue(int bodyType) {
        newFilter.setBodyType(bodyType);
        bodyTypeText.setText(newFilter.getBodyTypeText());
    }

    public void setEthnicityValue(int ethnicity) {
        newFilter.setEthnicity(ethnicity);
        ethnicityText.setText(newFilter.getEthnicityText());
    }

    /**
     * Names come from the database service and are prefixed from the most specific level, so with
     * country, state and city set the label reads city - state - country, and a city is ignored
     * when the state is empty. With no country the label is the current string resource.
     */
    private void renderLocationView() {
        String location = context.getString(R.string.current);
        if (!CommonLib.empty(newFilter.getCountry())) {
            location = BBWooApp.getDatabaseService().getNameById(newFilter.getCountry(), "country");

            if (!CommonLib.empty(newFilter.getArea())) {
                location = BBWooApp.getDatabaseService().getNameById(newFilter.getArea(), "state") + " - " + location;

                if (!CommonLib.empty(newFilter.getCity())) {
                    location = BBWooApp.getDatabaseService().getNameById(newFilter.getCity(), "city") + " - " + location;
                }
            }
        }
        locationText.setText(location);
        // Marquee scrolling of a long label only runs while the view is selected, hence the
        // selected and focusable flags.
        locationText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        locationText.setSelected(true);
        locationText.setFocusable(true);
        locationText.setFocusableInTouchMode(true);
    }

    // gender codes: 1 female, 2 male, 3 all
    private void renderGenderOptions() {
        switch (newFilter.getGender()) {
            case FilterOptions.GENDER_FEMALE:
                setButtonUnselected(allGenderButton);
                setButtonSelected(femaleButton);
                setButtonUnselected(maleButton);
                break;
            case FilterOptions.GENDER_MALE:
                setButtonUnselected(allGenderButton);
                setButtonUnselected(femaleButton);
                setButtonSelected(maleButton);
                break;
            case FilterOptions.GENDER_ALL:
                setButtonSelected(allGenderButton);
                setButtonUnselected(femaleButton);
                setButtonUnselected(maleButton);
                break;
        }
    }

    /**
     * Only a distance of exactly 100 gets a plus sign: 100 shows 100+(km), while 35 shows 35(km).
     */
    private void renderDistance(int distance) {
        StringBuffer distanceBuffer = new StringBuffer();
        distanceBuffer.append(distance);
        if (distance == 100) {
            distanceBuffer.append("+");
        }
        distanceBuffer.append("(km)");
        distanceText.setText(distanceBuffer.toString());
    }

    // CompoundButton.OnCheckedChangeListener
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Also fires when init calls setChecked, writing the same value back.
        newFilter.setVerified(isChecked);
    }

    // SeekBar.OnSeekBarChangeListener
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Records the progress whether it came from the user or from setProgress, and redraws the
        // label.
        newFilter.setDistance(progress);
        renderDistance(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    // View.OnClickListener
    @Override
    public void onClick(View v) {
        // Location, body type and ethnicity each react to both the row and its text, which is why
        // each pair of ids shares a case.
        switch (v.getId()) {
            case R.id.search_filter_location:
            case R.id.search_filter_location_text: {
                // Requires the context to be a BaseActivity, and the result goes back to that
                // activity under Constants.REQ_LOCATION, not to this dialog.
                Intent locationIntent = new Intent(context, LocationActivity.class);
                locationIntent.putExtra("country", newFilter.getCountry());
                locationIntent.putExtra("state", newFilter.getArea());
                locationIntent.putExtra("city", newFilter.getCity());
                locationIntent.putExtra("preferenceMode", true);
                ((BaseActivity) context).startNextActivityForResult(locationIntent, Constants.REQ_LOCATION, AnimationDef.ANIMATOR_ORIENTATION_UP_DOWN);
                break;
            }
            case R.id.search_filter_gender_all: {
                newFilter.setGender(FilterOptions.GENDER_ALL);
                renderGenderOptions();
                break;
            }
            case R.id.search_filter_gender_female: {
                newFilter.setGender(FilterOptions.GENDER_FEMALE);
                renderGenderOptions();
                break;
            }
            case R.id.search_filter_gender_male: {
                newFilter.setGender(FilterOptions.GENDER_MALE);
                renderGenderOptions();
                break;
            }

            case R.id.search_filter_body_type:
            case R.id.search_filter_body_type_text: {
                // The extras are resource ids, a title string and an options array, rather than
                // text; the ethnicity case below does the same with its own ids and request code.
                Intent bodyTypeIntent = new Intent(context, ParamSelectorActivity.class);
                bodyTypeIntent.putExtra("type", R.string.body_type);
                bodyTypeIntent.putExtra("value", R.array.body_type_with_no_preference);
                ((BaseActivity) context).startNextActivityForResult(bodyTypeIntent, Constants.REQ_BODY_TYPE, AnimationDef.ANIMATOR_ORIENTATION_UP_DOWN);
                break;
            }

            case R.id.search_filter_ethnicity:
            case R.id.search_filter_ethnicity_text: {
                Intent ethnicityIntent = new Intent(context, ParamSelectorActivity.class);
                ethnicityIntent.putExtra("type", R.string.ethnicity);
                ethnicityIntent.putExtra("value", R.array.ethnicity_with_no_preference);
                ((BaseActivity) context).startNextActivityForResult(ethnicityIntent, Constants.REQ_ETHNICITY, AnimationDef.ANIMATOR_ORIENTATION_UP_DOWN);
                break;
            }

            case R.id.search_filter_close: {
                // Closes without saving, and the working copy is dropped.
                dismiss();
                break;
            }
            case R.id.search_filter_reset_button: {
                // After clearing the filter, the views are set directly instead of being redrawn
                // from it: all genders selected, labels blanked and the distance text set to the
                // 100+ form.
                newFilter.clear();

                setButtonSelected(allGenderButton);
                setButtonUnselected(femaleButton);
                setButtonUnselected(maleButton);

                locationText.setText("");
                ageRangeText.setText("");
                distanceText.setText("100+(km)");
                bodyTypeText.setText("");
                ethnicityText.setText("");
                break;
            }

            case R.id.search_filter_vip_button: {
                showVipDialog();

                break;
            }

            case R.id.search_filter_done_button: {
                // Saves after dismissing, then posts the callback with a 300 ms delay on a Handler
                // bound to the current thread's looper, so it runs after this click has returned.
                dismiss();
                UserInfoHolder.getInstance().setSearchFilter(filterType, newFilter);
                if (doneCallback != null) {
                    new Handler().postDelayed(() -> doneCallback.process(), 300);
                }
                break;
            }
        }

    }
}
