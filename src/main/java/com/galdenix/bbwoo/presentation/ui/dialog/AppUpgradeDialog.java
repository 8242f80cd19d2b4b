/*
 * Shows an upgrade prompt as a centred DialogPlus with the new version, a tip text and two
 * buttons, built through a private builder that carries the texts, link and force flag into the
 * dialog. showDialog fills the builder, create() constructs the dialog and then binds its views in
 * init, and the dialog is shown at once. A forced upgrade hides the decline button, and because
 * the dialog is not cancelable, the only action left is the button that opens the store link.
 */
package com.galdenix.bbwoo.presentation.ui.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.presentation.ui.dialog.plus.DialogPlus;
import com.galdenix.bbwoo.presentation.ui.dialog.plus.ViewHolder;
import com.galdenix.bbwoo.util.CommonLib;

public class AppUpgradeDialog extends DialogPlus implements View.OnClickListener {
	private static final String TAG = "AppUpgradeDialog";
	private static final String APK_FILE_NAME = "Sugard-new.apk";
	public AppUpgradeDialog(Builder builder) {
		super(builder);
		// The cast means this constructor only works with an AppUpgradeDialogBuilder; any other
		// Builder throws ClassCastException.
		AppUpgradeDialogBuilder upgradeDialogBuilder = (AppUpgradeDialogBuilder) builder;
		this.content = upgradeDialogBuilder.upgradeTip;
		this.downloadUrl = upgradeDialogBuilder.url;
		this.version = upgradeDialogBuilder.version;
		this.isForce = upgradeDialogBuilder.isForce;
		this.context = builder.getContext();
	}

	private TextView titleView;
	private TextView versionView;
	private TextView tipView;
	private TextView yesButton;
	private TextView noButton;
	private String content;
	private String downloadUrl;
	private String version;
	private boolean isForce ;
	private Context context;
	
	/**
	 * Must run after construction, because it looks up views in the content set by the builder;
	 * create() calls it right after the constructor.
	 */
	public void init(){
		this.titleView = (TextView) findViewById(R.id.dialog_app_upgrade_title);
		this.versionView = (TextView) findViewById(R.id.dialog_app_upgrade_version);
		this.tipView = (TextView) findViewById(R.id.dialog_app_upgrade_tip);
		this.yesButton = (TextView) findViewById(R.id.dialog_app_upgrade_yes);
		this.noButton = (TextView) findViewById(R.id.dialog_app_upgrade_no);
		
		this.versionView.setText(version);
		this.tipView.setText(content);
		this.yesButton.setOnClickListener(this);
		this.noButton.setOnClickListener(this);
		// With isForce true nothing inside the dialog can dismiss it.
		this.noButton.setVisibility(isForce ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dialog_app_upgrade_no:
			this.dismiss();
			break;
		case R.id.dialog_app_upgrade_yes:
			// The dialog is not dismissed here, so after returning from the store the prompt is
			// still showing.
			CommonLib.goToPlayStore(this.context, this.downloadUrl);
			break;
		default:
			break;
		}
	}
	
	public static AppUpgradeDialog showDialog(Context context , String version,String url , String tips,final boolean isForce){
		// 30dp of side margin, converted to pixels for the screen density.
		int margin = CommonLib.dip2px(context, 30);
		AppUpgradeDialog dialog = (AppUpgradeDialog) new AppUpgradeDialogBuilder(context).setUpgradeTip(tips)
		.setVersion(version)
		.setURL(url)
		.setForce(isForce)
		.setCancelable(false)
		.setContentHolder(new ViewHolder(R.layout.dg_app_upgrade))
		.setMargins(margin, 0, margin, 0)
		.setGravity(Gravity.CENTER)
		.setInAnimation(R.anim.fade_in)
		.setOutAnimation(R.anim.fade_out)
		.create();
		dialog.show();
		
		
		
		return dialog;
	}
	
	private static class AppUpgradeDialogBuilder extends Builder {
		
		public String upgradeTip;
		public String url;
		public String version;
		boolean isForce ;

		public AppUpgradeDialogBuilder(Context context) {
			super(context);
		}
		
		@Override
		public DialogPlus create() {
			AppUpgradeDialog upgradeDialog = new AppUpgradeDialog(this);
			upgradeDialog.init();
			return upgradeDialog;
		}
		
		public AppUpgradeDialogBuilder setUpgradeTip(String tip){
			this.upgradeTip = tip;
			return this;
		}
		
		public AppUpgradeDialogBuilder setURL(String url){
			this.url = url;
			return this;
		}
		
		public AppUpgradeDialogBuilder setVersion(String version){
			this.version = version;
			return this;
		}
		
		public AppUpgradeDialogBuilder setForce(boolean isForce){
			this.isForce = isForce;
			return this;
		}
		
	}
}
