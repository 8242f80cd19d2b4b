/*
 * Settings screen that shows the signed-in email and the app version, and routes taps on its rows
 * to account security, legal pages, about, logout and a user lookup. All rows share one click
 * handler that switches on the view id. The legal pages open in RawHtmlActivity with the page
 * address in the "url" extra. Logout is handed to the auth status manager, and the lookup builds a
 * User from typed text and opens its details.
 */
package com.galdenix.bbwoo.presentation.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galdenix.bbwoo.BBWooApp;
import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.data.User;
import com.galdenix.bbwoo.presentation.activity.base.ToolbarActivity;
import com.galdenix.bbwoo.util.CommonLib;

public class SettingActivity extends ToolbarActivity implements View.OnClickListener {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.at_setting_main);
        toolbarId = R.id.main_toolbar;
        toolbarTitleId = R.id.toolbar_title;
        initToolbar(R.string.settings);

        findViewById(R.id.setting_privacy_policy).setOnClickListener(this);
        findViewById(R.id.setting_term_use).setOnClickListener(this);
        findViewById(R.id.setting_account_security).setOnClickListener(this);
        ((TextView) findViewById(R.id.setting_account_email)).setText(BBWooApp.getAuthStatusManager().getSessionToken().getEmail());
        findViewById(R.id.setting_about).setOnClickListener(this);
        ((TextView) findViewById(R.id.setting_version)).setText("Version " + CommonLib.getAppVersionName(this));
        findViewById(R.id.setting_logout).setOnClickListener(this);
        findViewById(R.id.setting_search_user).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.setting_account_security:
                startNextActivity(this, AccountActivity.class);
                break;
            case R.id.setting_term_use:
                Intent intent1 = new Intent(this, RawHtmlActivity.class);
                intent1.putExtra("url", "http://www.companyhome.example/terms.html");
                // The title is passed as a string resource id (an int), not as text; the privacy
                // branch sets no title extra.
                intent1.putExtra("title", R.string.term_of_use);
                startNextActivity(intent1);
                break;
            case R.id.setting_privacy_policy:
                Intent intent2 = new Intent(this, RawHtmlActivity.class);
                intent2.putExtra("url", "http://www.companyhome.example/privacy.html");
                startNextActivity(intent2);
                break;
            case R.id.setting_about:
                startNextActivity(this, AboutActivity.class);
                break;
            case R.id.setting_logout:
                // The logout row's listener is removed first so that a second tap cannot start
                // another logout; it is not restored here.
                findViewById(R.id.setting_logout).setOnClickListener(null);
                BBWooApp.getAuthStatusManager().onLogout(this, true, null);
                break;
            case R.id.setting_search_user:
                showSearchUserDialog();
                break;
        }
    }

    private void showSearchUserDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog layout is used only for its input field, which is looked up by id when OK is
        // pressed.
        View view = LayoutInflater.from(this).inflate(R.layout.l_dialog_password, null);
        builder.setView(view);
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            EditText input = view.findViewById(R.id.password_dialog_input);
            // An empty input just closes the dialog. Otherwise the typed text becomes the User's
            // first constructor argument, with the other fields null or 0, and
            // CommonLib.openUserDetails opens it.
            if (!CommonLib.empty(input.getText()))
                CommonLib.openUserDetails(SettingActivity.this,
                        new User(input.getText().toString(), null, null, 0));
        });
        builder.setNegativeButton(R.string.cancel, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

}
