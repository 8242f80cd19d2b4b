/*
 * Account settings screen showing the signed-in email, with rows to change the password or delete
 * the account. Both rows route clicks to onClick: change password opens the reset-password screen,
 * while delete first asks for confirmation and only the positive button calls deleteAccount.
 * deleteAccount posts to base/remove_account with no parameters and, on success, logs the user out
 * through the shared auth manager. Its cancel and failure callbacks do nothing, so after a failed
 * delete the user stays on this screen with no message.
 */
package com.galdenix.bbwoo.presentation.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.galdenix.bbwoo.BBWooApp;
import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.net.NetClient;
import com.galdenix.bbwoo.presentation.activity.base.ToolbarActivity;
import com.galdenix.bbwoo.presentation.ui.dialog.DialogFactory;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public class AccountActivity extends ToolbarActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.at_account_security);
        toolbarId = R.id.main_toolbar;
        toolbarTitleId = R.id.toolbar_title;
        initToolbar(R.string.account_security);

        ((TextView) findViewById(R.id.account_security_email)).setText(BBWooApp.getAuthStatusManager().getSessionToken().getEmail());
        findViewById(R.id.account_security_change_password).setOnClickListener(this);
        findViewById(R.id.account_security_delete_account).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.account_security_change_password:
                startNextActivity(this, ResetPasswordSettingActivity.class);
                break;
            case R.id.account_security_delete_account:
                DialogFactory.showAlertDialog(this, getResources().getString(R.string.sure_delete_account), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteAccount();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                break;
        }
    }

    private void deleteAccount() {
        RequestParams requestParams = new RequestParams();

        NetClient.getInstance().submitRequest(this, "base/remove_account", requestParams, new NetClient.OnJsonHttpResponseCallBack() {
            @Override
            public void onSuccess(JSONObject json) {
                // Logout runs only after the server reports success, so the local session is kept
                // if removal fails.
                BBWooApp.getAuthStatusManager().onLogout(AccountActivity.this, true, null);
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onFail(JSONObject json) {
            }
        });
    }
}
