/*
 * Centered dialog that asks the user to fill in the next incomplete profile item reported by the
 * app's ProfileCompleter. The builder subclass constructs the dialog and runs init, which loads
 * that item's option labels and wires the option list and the done button. Choosing an option
 * restyles the done button, and pressing it dismisses the dialog and, if something is selected,
 * posts the choice to the base/profile endpoint. On success the value is written to the stored
 * profile preferences, the in-memory profile is rebuilt, the item is removed from the completer
 * and the holder is marked done.
 */
package com.galdenix.bbwoo.presentation.ui.dialog;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.galdenix.bbwoo.BBWooApp;
import com.galdenix.bbwoo.ProfileCompleter;
import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.UserInfoHolder;
import com.galdenix.bbwoo.net.NetClient;
import com.galdenix.bbwoo.presentation.ui.WrappedLabelLayout;
import com.galdenix.bbwoo.presentation.ui.dialog.plus.DialogPlus;
import com.galdenix.bbwoo.presentation.ui.dialog.plus.ViewHolder;
import com.galdenix.bbwoo.util.CommonLib;
import com.galdenix.bbwoo.util.ProfileHelper;
import com.galdenix.bbwoo.util.ToastUtil;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public class ProfileCompleteDialog extends DialogPlus implements View.OnClickListener, WrappedLabelLayout.OnSelectedListener {
    private static final String TAG = "ProfileComplete";

    private WrappedLabelLayout optionList;
    private View doneButton;
    /**
     * Item being asked about; it is fixed in init and read again by submitProfile and by its
     * success callback.
     */
    private ProfileCompleter.ProfileItem curItem;
    private Context mContext;

    public ProfileCompleteDialog(Builder builder) {
        super(builder);
        mContext = builder.getContext();
    }

    /**
     * Runs from the builder's create(), once the content view exists. When no item is incomplete,
     * the option list stays empty, the item name is left unset and only the done button is wired.
     */
    private void init() {

        curItem = BBWooApp.getProfileCompleter().getNextIncompleteItem();
        optionList = (WrappedLabelLayout) findViewById(R.id.profile_complete_item_options);
        if (curItem != null) {
            // Every item except hobby allows a single choice; hobby allows several.
            optionList.setRadioMode(!"hobby".equals(curItem.propName));
            optionList.setLabels(mContext.getResources().getStringArray(curItem.optionArrayResId));
            optionList.setOnSelectedListener(this);
            TextView itemName = (TextView) findViewById(R.id.profile_complete_item_name);
            itemName.setText(curItem.itemNameRes);
        }

        doneButton = findViewById(R.id.profile_complete_done);

        doneButton.setOnClickListener(this);
    }

    private void submitProfile() {
        RequestParams para = new RequestParams();
        para.put("uid", UserInfoHolder.getInstance().getProfile().getId());
        // Labels are zero-based but the sent value is one-based, so picking the third label (index
        // 2) sends 3. Only the first index from the selected list is sent, and the list must not
        // be empty or next() throws.
        Integer newValue = optionList.getSelectedList().iterator().next() + 1;
        para.put(curItem.propName, newValue);
        NetClient.getInstance().submitRequest(mContext, "base/profile", para, new NetClient.OnJsonHttpResponseCallBack() {
            @Override
            public void onFail(JSONObject response) {
                Log.e(TAG, "Update profile info failed" + response);
            }

            @Override
            public void onSuccess(JSONObject response) {
                updateLocalProfile(newValue);
                BBWooApp.getProfileCompleter().removeCompletedItem(curItem);
                ToastUtil.showLong(R.string.update_profile_success);
                UserInfoHolder.getInstance().setProfileCompleteDone();
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * Writes the value into the profile preference first and then reloads the whole profile from
     * those stored preferences, so the in-memory profile matches what was saved.
     */
    private void updateLocalProfile(Integer newValue) {
        BBWooApp.getSharedPrefUtil().updatePreference("profile", curItem.propName, newValue.intValue());
        ProfileHelper.initProfile(UserInfoHolder.getInstance().getProfile(), BBWooApp.getSharedPrefUtil().getData("profile"));

    }

    public static ProfileCompleteDialog showProfileCompleteDialog(Context context) {
        ProfileCompleteDialog dialog = (ProfileCompleteDialog) new ProfileCompleteBuilder(context).setCancelable(true)
                .setMargins(CommonLib.dip2px(context, 30), 0, CommonLib.dip2px(context, 30), 0)
                .setContentHolder(new ViewHolder(R.layout.dg_profile_complelete))
                .setGravity(DialogPlus.Gravity.CENTER)
                .create();

        dialog.show();
        return dialog;
    }

    private static class ProfileCompleteBuilder extends DialogPlus.Builder {

        public ProfileCompleteBuilder(Context context) {
            super(context);
        }

        @Override
        public DialogPlus create() {
            ProfileCompleteDialog menu = new ProfileCompleteDialog(this);
            // Returning the subclass is what lets showProfileCompleteDialog cast the result of
            // create().
            menu.init();
            return menu;
        }
    }

    // WrappedLabelLayout.OnSelectedListener
    @Override
    public void onSelected() {
        // Marks the done button active once any option is chosen; nothing in this class sets the
        // background back.
        doneButton.setBackgroundResource(R.drawable.layout_border_main_color_bc);
    }

    // View.OnClickListener
    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.profile_complete_done:
                dismiss();
                // Without a selection the dialog just closes and nothing is sent.
                if (optionList.getSelectedList().size()>0)
                submitProfile();
                break;
        }
    }
}
