/*
 * Shows the about screen with a toolbar and the installed version name after a fixed label.
 * rateApp opens a market search for the app's package name, and shows a short toast if that cannot
 * be started.
 */
package com.galdenix.bbwoo.presentation.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.presentation.activity.base.ToolbarActivity;
import com.galdenix.bbwoo.util.CommonLib;
import com.galdenix.bbwoo.util.ToastUtil;

public class AboutActivity extends ToolbarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.at_setting_about);
        toolbarId = R.id.main_toolbar;
        toolbarTitleId = R.id.toolbar_title;
        initToolbar(R.string.about);
        ((TextView) findViewById(R.id.app_version)).setText("Bustr V" + CommonLib.getAppVersionName(this));
    }

    /**
     * Rate my app in google play
     */
    private void rateApp() {
        try {
            Intent rateIntent = new Intent(Intent.ACTION_VIEW);
            rateIntent.setData(Uri.parse("market://search?q=com.galdenix.bbwoo"));
            startActivity(rateIntent);
        } catch (Exception e) {
            ToastUtil.showShort("Can not find any app market!");
        }
    }
}
