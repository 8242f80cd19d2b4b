/*
 * Screen shown for a banned account that offers two ways onward: reading the terms of use in an
 * in-app HTML page, or opening the contact form with a banned flag set. Both are launched through
 * startNextActivity from the base activity.
 */
package com.galdenix.bbwoo.presentation.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.presentation.activity.base.BaseActivity;

public class AccountBannedActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        envColor = Color.WHITE;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.at_account_banned);
        initListener();
    }

    private void initListener() {
        findViewById(R.id.banned_term_url).setOnClickListener(v -> {
            Intent intent = new Intent(this, RawHtmlActivity.class);
            intent.putExtra("url", "http://www.heartsite.example/terms.html");
            // The title is passed as an int string-resource id, not as text, so the receiving
            // screen must read it as an int.
            intent.putExtra("title", R.string.term_of_use);
            startNextActivity(intent);
        });

        findViewById(R.id.contact_us_btn).setOnClickListener(v -> {
            Intent intent = new Intent(this, ContactUsActivity.class);
            intent.putExtra("banned", true);
            startNextActivity(intent);
        });
    }

    /**
     * Not calling super.onBackPressed keeps the back key from closing this screen.
     */
    @Override
    public void onBackPressed() {

    }
}
