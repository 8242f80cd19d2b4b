/*
 * Lets the user turn three push-notification categories on or off: new matches, new messages and
 * topic news. The switches start from the settings held in UserInfoHolder. Each change is first
 * checked against Google Play services availability. It is then written to the in-memory settings,
 * to shared preferences under "notification_setting", and to the server. If the user turns a
 * switch on while Play services are unavailable, the screen shows an error dialog, sets the switch
 * back to off and stores off.
 */
package com.galdenix.bbwoo.presentation.activity;

import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.galdenix.bbwoo.BBWooApp;
import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.UserInfoHolder;
import com.galdenix.bbwoo.data.NotificationSetting;
import com.galdenix.bbwoo.net.NetClient;
import com.galdenix.bbwoo.presentation.activity.base.ToolbarActivity;
import com.galdenix.bbwoo.presentation.ui.dialog.DialogFactory;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.loopj.android.http.RequestParams;

public class NotificationSettingActivity extends ToolbarActivity implements CompoundButton.OnCheckedChangeListener {

    /**
     * Request code passed to the Play services error dialog.
     */
    public static final int REQUEST_GOOGLE_PLAY_SERVICES = 1999;

    private Switch newMatchNotification, newMessageNotification, newTopicNotification;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.at_setting_notification);

        toolbarId = R.id.main_toolbar;
        toolbarTitleId = R.id.toolbar_title;
        initToolbar(R.string.notifications);

        // Listeners are attached before the stored states are applied. Any switch whose stored
        // state differs from its layout default therefore fires onCheckedChanged, which saves and
        // sends that value again.
        initView();
        loadUserSettings();
    }

    private void initView() {
        newMatchNotification = findViewById(R.id.setting_notification_new_matches);
        newMatchNotification.setOnCheckedChangeListener(this);

        newMessageNotification = findViewById(R.id.setting_notification_new_messages);
        newMessageNotification.setOnCheckedChangeListener(this);

        newTopicNotification = findViewById(R.id.setting_notification_topic_news);
        newTopicNotification.setOnCheckedChangeListener(this);
    }

    private void loadUserSettings() {
        NotificationSetting setting = UserInfoHolder.getInstance().getNotificationSettings();
        newMatchNotification.setChecked(setting.isNewMatchNotification());
        newMessageNotification.setChecked(setting.isNewMessageNotification());
        newTopicNotification.setChecked(setting.isNewTopicNotification());
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Only turning a switch on is checked; turning it off always goes straight through.
        if (isChecked) {
            GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
            int code = apiAvailability.isGooglePlayServicesAvailable(this);
            if (code != ConnectionResult.SUCCESS) {
                if (apiAvailability.isUserResolvableError(code)) {
                    apiAvailability.showErrorDialogFragment(this, code, REQUEST_GOOGLE_PLAY_SERVICES);
                } else {
                    DialogFactory.showAlertDialog(this, apiAvailability.getErrorString(code));
                }

                // Reverting the switch does not fire this method again (CompoundButton skips
                // nested broadcasts), so the off state is stored and sent below.
                compoundButton.setChecked(false);
                isChecked = false;
            }
        }

        // Each switch maps to one key used both in preferences and on the server: matches to
        // "match", messages to "message", topic news to "moment". Preferences store
        // "true"/"false", while the server gets "1"/"0".
        switch (compoundButton.getId()) {
            case R.id.setting_notification_new_matches:
                UserInfoHolder.getInstance().getNotificationSettings().setNewMatchNotification(isChecked);
                BBWooApp.getSharedPrefUtil().updatePreference("notification_setting", "match",
                        isChecked ? "true" : "false");
                sendToServer("match", isChecked);
                break;
            case R.id.setting_notification_new_messages:
                UserInfoHolder.getInstance().getNotificationSettings().setNewMessageNotification(isChecked);
                BBWooApp.getSharedPrefUtil().updatePreference("notification_setting", "message",
                        isChecked ? "true" : "false");
                sendToServer("message", isChecked);
                break;
            case R.id.setting_notification_topic_news:
                UserInfoHolder.getInstance().getNotificationSettings().setNewTopicNotification(isChecked);
                BBWooApp.getSharedPrefUtil().updatePreference("notification_setting", "moment",
                        isChecked ? "true" : "false");
                sendToServer("moment", isChecked);
                break;
        }
    }

    private void sendToServer(String tag, boolean isChecked) {
        RequestParams params = new RequestParams();
        params.put("uid", UserInfoHolder.getInstance().getProfile().getId());
        params.put(tag, isChecked ? "1" : "0");
        // No callback is passed, so the server's reply is not handled here.
        NetClient.getInstance().submitRequest("settings/push_set", params, null);
    }
}
