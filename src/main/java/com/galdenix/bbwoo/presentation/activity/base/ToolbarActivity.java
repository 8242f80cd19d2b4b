package com.galdenix.bbwoo.presentation.activity.base;

import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.galdenix.bbwoo.R;

/**
 * Screen whose Toolbar (toolbarId) is the action bar: the title goes to the view toolbarTitleId,
 * rightMenuId fills the menu, and the back arrow calls doBackNavigation. Subclasses set the ids
 * before initToolbar.
 */
public class ToolbarActivity extends BaseActivity {
    protected int toolbarId;
    protected int toolbarTitleId;
    protected int rightMenuId;

    protected void initToolbar() {
        setSupportActionBar(findViewById(toolbarId));
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.back_icon);
    }

    protected void initToolbar(int titleId) {
        initToolbar(getString(titleId));
    }

    protected void initToolbar(String title) {
        initToolbar();
        setToolbarTitle(title);
    }

    protected void setToolbarTitle(String title) {
        if (toolbarTitleId != 0) {
            ((TextView) findViewById(toolbarTitleId)).setText(title);
        }
    }

    protected void doBackNavigation() {
        beforeBack();
        finishAndBack();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (rightMenuId != 0) {
            getMenuInflater().inflate(rightMenuId, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            doBackNavigation();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
