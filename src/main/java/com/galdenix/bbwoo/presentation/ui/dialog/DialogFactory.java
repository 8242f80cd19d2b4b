/*
 * Static helpers that build and show the app's dialogs, either as themed AlertDialogs or as
 * DialogPlus windows made from a layout through the builder. The showAlertDialog overloads all
 * narrow down to one six-argument version that supplies OK and Cancel labels and null listeners.
 * Each DialogPlus helper sets cancelability, gravity, margins and animations, calls create(),
 * fills the layout's views and then shows the dialog; most return it so the caller can dismiss it
 * later. Clicks go to one OnClickListener per dialog that switches on the clicked view's id, and
 * some report back through OnDialogDoneCallBack.
 */
package com.galdenix.bbwoo.presentation.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.data.User;
import com.galdenix.bbwoo.presentation.activity.VerificationActivity;
import com.galdenix.bbwoo.presentation.activity.VipUpgradeActivity;
import com.galdenix.bbwoo.presentation.activity.base.BaseActivity;
import com.galdenix.bbwoo.presentation.image.ImageLoaderHelper;
import com.galdenix.bbwoo.presentation.image.PhotoUtil;
import com.galdenix.bbwoo.presentation.ui.dialog.plus.DialogPlus;
import com.galdenix.bbwoo.presentation.ui.dialog.plus.OnClickListener;
import com.galdenix.bbwoo.presentation.ui.dialog.plus.ViewHolder;
import com.galdenix.bbwoo.util.AnimationDef;
import com.galdenix.bbwoo.util.CommonLib;

public class DialogFactory {
	
	/**
	 * Wraps the context in the NAlertDialog theme so the dialog takes that style without changing
	 * the caller's theme.
	 */
	public static void showAlertDialog(Context context , String message , int positiveButtonText , DialogInterface.OnClickListener positiveClickListener , int negativeButtonText , DialogInterface.OnClickListener negativeClickListener){
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.NAlertDialog));
		alertDialog.setMessage(message);
		// The positive button is added even with a null listener; AlertDialog buttons dismiss the
		// dialog after any listener runs.
		alertDialog.setPositiveButton(positiveButtonText,positiveClickListener);
		// The negative button appears only when a listener is given, so overloads that pass null
		// end up with a single OK button.
		if (negativeClickListener != null) {
			alertDialog.setNegativeButton(negativeButtonText, negativeClickListener);
		}
		
		alertDialog.create().show();
	}
	
	public static void showAlertDialog(Context context , String message ,DialogInterface.OnClickListener positiveClickListener,DialogInterface.OnClickListener negativeClickListener){
		// Supplies R.string.ok and R.string.cancel as the button labels.
		showAlertDialog(context, message, R.string.ok, positiveClickListener, R.string.cancel, negativeClickListener);
	}
	
	public static void showAlertDialog(Context context , int message){
		// Resolves the string resource, then falls through to the single-button version.
		showAlertDialog(context, context.getResources().getString(message));
	}
	
	public static void showAlertDialog(Context context , String message){
		showAlertDialog(context, message, null);
	}
	
	public static void showAlertDialog(Context context , String message ,DialogInterface.OnClickListener positiveClickListener){
		showAlertDialog(context, message, positiveClickListener,null);
	}
	
	/**
	 * Not cancelable, so back and outside touches are ignored and OK is the only way to close it.
	 */
	public static void showNoCancelAlertDialog(Context context , String message ,DialogInterface.OnClickListener positiveClickListener){
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.NAlertDialog));
		alertDialog.setCancelable(false);
		alertDialog.setMessage(message);
		alertDialog.setPositiveButton(R.string.ok,positiveClickListener);
		alertDialog.create().show();
	}
	
	public static DialogPlus showMatchSuccessDialog(Context context , User user , final OnDialogDoneCallBack doneCallBack){
		DialogPlus dialog = new DialogPlus.Builder(context)
		.setCancelable(true)
		.setContentHolder(new ViewHolder(R.layout.dg_match_success))
		.setMargins(CommonLib.dip2px(context, 25), 0, CommonLib.dip2px(context, 25), 0)
		.setGravity(DialogPlus.Gravity.CENTER)
		.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(DialogPlus dialog, View view) {
				// Any click inside the holder dismisses the dialog and reports the clicked view's
				// id; the result passed here is null.
				dialog.dismiss();
				if (doneCallBack != null) {
					doneCallBack.onCallback(view.getId(), null);
				}
			}
		})
		.setInAnimation(R.anim.fade_in)
		.setOutAnimation(R.anim.fade_out)
		.create();
		// user must be non-null, since its head image, id and nickname fill the picture and the
		// tip text.
		ImageView imageView = dialog.getHolderView().findViewById(R.id.quickmatch_success_user_image);
		ImageLoaderHelper.showRoundCornerImage(context, PhotoUtil.getImageUrl(user.getHeadImage(), PhotoUtil.AVATAR, user.getId(),true), imageView, 1, R.drawable.empty_head_img, false );
		((TextView)dialog.getHolderView().findViewById(R.id.quickmatch_success_tip)).setText(context.getResources().getString(R.string.you_and_he_like_each_other, user.getNickname()));
		dialog.show();
		return dialog;
	}
	
	public static DialogPlus showVerifyResultDialog(final Context context , boolean isVerifySuccess , String tip , final OnDialogDoneCallBack doneCallBack){
		// isVerifySuccess chooses the icon, the headline and the button label (OK or verify again)
		// set after create(); tip fills the body text.
		DialogPlus dialog = new DialogPlus.Builder(context)
		.setCancelable(false)
		.setContentHolder(new ViewHolder(R.layout.dg_verify_result))
		.setMargins(CommonLib.dip2px(context, 50), 0, CommonLib.dip2px(context, 50), 0)
		.setGravity(DialogPlus.Gravity.CENTER)
		.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(DialogPlus dialog, View view) {
				// Other clicks are ignored and the dialog is not cancelable, so this button is the
				// only way out; it also finishes the hosting screen, so context must be a
				// BaseActivity.
				if (view.getId() == R.id.verify_result_button) {
					dialog.dismiss();
					((BaseActivity)context).finish();
					if (doneCallBack != null) {
						doneCallBack.onCallback(view.getId(), null);
					}
				}
			}
		})
		.setInAnimation(R.anim.fade_in)
		.setOutAnimation(R.anim.fade_out)
		.create();
		((ImageView)dialog.findViewById(R.id.verify_result_icon)).setImageResource(isVerifySuccess ? R.drawable.right_icon : R.drawable.err_icon_r);
		((TextView)dialog.findViewById(R.id.verify_result_text)).setText(isVerifySuccess ? R.string.submit_success : R.string.verify_failed);
		((TextView)dialog.findViewById(R.id.verify_result_tip)).setText(tip);
		((TextView)dialog.findViewById(R.id.verify_result_button)).setText(isVerifySuccess ? R.string.ok : R.string.verify_again);
		dialog.show();
		return dialog;
	}
	
	/**
	 * Both buttons dismiss the dialog and call finishAndBack(). Upgrade then also starts
	 * VipUpgradeActivity, sliding in from the bottom.
	 */
	public static DialogPlus showVipUpgrade(final BaseActivity context , String messageString){
		DialogPlus dialog = new DialogPlus.Builder(context).
		setCancelable(false)
		.setContentHolder(new ViewHolder(R.layout.dg_vip_view))
		.setMargins(CommonLib.dip2px(context, 50), 0, CommonLib.dip2px(context, 50), 0)
		.setGravity(DialogPlus.Gravity.CENTER)
		.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(DialogPlus dialog, View view) {
				switch (view.getId()) {
				case R.id.vip_dialog_refuse:
					dialog.dismiss();
					context.finishAndBack();
					break;
				case R.id.vip_dialog_upgrade:
					dialog.dismiss();
					context.finishAndBack();
					context.startNextActivity(context, VipUpgradeActivity.class, AnimationDef.ANIMATOR_ORIENTATION_UP_DOWN);
					break;
				default:
					break;
				}
			}
		})
		.setInAnimation(R.anim.fade_in)
		.setOutAnimation(R.anim.fade_out)
		.create();
		((TextView)dialog.findViewById(R.id.vip_dialog_tip)).setText(messageString);
		ImageView vipImage = (ImageView) dialog.findViewById(R.id.vip_dialog_vip_icon);
		// The frame animation is loaded and started before show, so the VIP icon is already moving
		// when the dialog fades in.
		AnimationDrawable anim = (AnimationDrawable) context.getResources().getDrawable(R.drawable.vip_mov);
		vipImage.setImageDrawable(anim);
		anim.start();
		dialog.show();
		return dialog;
	}
	
	//Quick match
	public static DialogPlus showMatchPlayCountDown(Context context,int count){
		// Margins here are raw pixel values, not converted with dip2px as in the other dialogs;
		// the dialog slides in from the top and can be cancelled.
		DialogPlus dlgPlus = new DialogPlus.Builder(context)  
        .setCancelable(true)  
        .setContentHolder(new ViewHolder(R.layout.dg_countdown))  
        .setGravity(DialogPlus.Gravity.TOP)  
        .setMargins(30, 30, 30, 0)  
        .setInAnimation(R.anim.slide_in_top)  
        .setOutAnimation(R.anim.slide_out_top)  
        .create();
		
		TextView textView = dlgPlus.getHolderView().findViewById(R.id.quick_match_like_countdown);
		// count fills the num_likes_left format string.
		textView.setText(context.getResources().getString(R.string.num_likes_left,count));
		
		dlgPlus.show();
		return dlgPlus;
	}
	
	//Center animation
	public static DialogPlus showCenterAnimation(Context context,final AnimationDrawable animation){
		
		// Not cancelable; when animation is null nothing dismisses it automatically, so the caller
		// must dismiss the returned dialog.
		DialogPlus dlgPlus = new DialogPlus.Builder(context)  
        .setCancelable(false)  
        .setContentHolder(new ViewHolder(R.layout.dg_animation))  
        .setHasBackground(false)
        .setGravity(DialogPlus.Gravity.CENTER)
        .setInAnimation(R.anim.fade_in)
        .setOutAnimation(R.anim.fade_out)
        .create();
		
		if (animation != null) {
			ImageView imageView = (ImageView)dlgPlus.findViewById(R.id.dialog_anim_view);
			imageView.setImageDrawable(animation);
			animation.start();
			
			// Adds up every frame's duration to get one pass: ten frames of 100 ms give 1000 ms,
			// after which the animation is stopped and the dialog dismissed, even if the animation
			// loops.
			int duration = 0;
			for (int i = 0; i < animation.getNumberOfFrames(); i++) {
				duration += animation.getDuration(i); 
			}
			// Posting on the image view runs the stop and dismiss on the UI thread after the
			// delay.
			imageView.postDelayed(new Runnable() {
				@Override
				public void run() {
					animation.stop();
					dlgPlus.dismiss();
				}
			}, duration);
		}
		dlgPlus.show();
   	    return dlgPlus;
	}
	
	public static DialogPlus showAuthenIntro(final Context context){
		DialogPlus dlgPlus = new DialogPlus.Builder(context)
		.setCancelable(true)
		.setContentHolder(new ViewHolder(R.layout.dg_icon_intro))
		.setGravity(DialogPlus.Gravity.BOTTOM)
		.setInAnimation(R.anim.slide_in_bottom)
		.setOutAnimation(R.anim.slide_out_bottom)
		.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(DialogPlus dialog, View view) {
				// Close only dismisses; the verify button dismisses first and then starts
				// VerificationActivity, which needs context to be a BaseActivity.
				switch (view.getId()) {
				case R.id.dg_intro_close:
					dialog.dismiss();
					break;
				case R.id.dg_intro_verify_btn:
					dialog.dismiss();
					((BaseActivity)context).startNextActivity(context, VerificationActivity.class);
					break;
				default:
					break;
				}
			}
		})
		.create();
		dlgPlus.show();
		return dlgPlus;
	}
	
	/**
	 * mark is a drawable resource id and markIntro a string resource id; any click inside the
	 * dialog dismisses it.
	 */
	public static DialogPlus showMarkIntro(final Context context,int mark,int markIntro){
		DialogPlus dlgPlus = new DialogPlus.Builder(context)
		.setCancelable(true)
		.setContentHolder(new ViewHolder(R.layout.dg_icon_tip))
		.setMargins(CommonLib.dip2px(context, 30), 0, CommonLib.dip2px(context, 30), 0)
		.setGravity(DialogPlus.Gravity.CENTER)
		.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(DialogPlus dialog, View view) {
				dialog.dismiss();
			}
		})
		.setInAnimation(R.anim.fade_in)
		.setOutAnimation(R.anim.fade_out)
		.create();
		ImageView imageView = dlgPlus.getHolderView().findViewById(R.id.dialog_mark_icon);
		imageView.setImageResource(mark);
		TextView textView = dlgPlus.getHolderView().findViewById(R.id.dialog_mark_text);
		textView.setText(markIntro);
		
		dlgPlus.show();
		return dlgPlus;
	}
	/**
	 * No click listener is set and the dialog is not returned, so only the user cancelling it
	 * closes this tip.
	 */
	public static void showTipMsg(Context context,int msgId){
		DialogPlus dlgPlus = new DialogPlus.Builder(context)
		.setCancelable(true)
		.setContentHolder(new ViewHolder(R.layout.dg_toast))
		.setMargins(CommonLib.dip2px(context, 40), 0, CommonLib.dip2px(context, 40), 0)
		.setGravity(DialogPlus.Gravity.CENTER)
		.setInAnimation(R.anim.fade_in)
		.setOutAnimation(R.anim.fade_out)
		.create();
		TextView textView = dlgPlus.getHolderView().findViewById(R.id.dg_tip_msg);
		textView.setText(msgId);
		dlgPlus.show();
		
	}
	
	/**
	 * Not cancelable, and OK opens the store with a null link without dismissing, so the prompt
	 * stays up.
	 */
	public static void showAppUpgradeTip(final Context context){
		final DialogPlus dialog = new DialogPlus.Builder(context)
		.setCancelable(false)
		.setContentHolder(new ViewHolder(R.layout.dg_alert))
		.setMargins(CommonLib.dip2px(context, 40), 0, CommonLib.dip2px(context, 40), 0)
		.setGravity(DialogPlus.Gravity.CENTER)
		.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(DialogPlus dialog, View view) {
				if (view.getId() == R.id.alert_dialog_ok) {
					CommonLib.goToPlayStore(context, null);
				}
			}
		})
		.setInAnimation(R.anim.fade_in)
		.setOutAnimation(R.anim.fade_out)
		.create();
		// Hides the cancel button and its divider from the shared dg_alert layout, leaving only
		// OK.
		dialog.getHolderView().findViewById(R.id.alert_dialog_cancel).setVisibility(View.GONE);
		dialog.getHolderView().findViewById(R.id.alert_button_divider).setVisibility(View.GONE);
		((TextView)dialog.getHolderView().findViewById(R.id.alert_dialog_tip)).setText(R.string.app_upgrade);
		dialog.show();
	}
	
	/**
	 * buttonId is the id of the clicked view; both callers in this class pass null as result.
	 */
	public interface OnDialogDoneCallBack {
		void onCallback(int buttonId, Object result);
	}
	
	public static void showPermissionDeniedTip(final Activity activity, int deniedTipId) {
		// The empty negative listener is what makes the Cancel button appear, since the base
		// overload skips a null one; the go-settings button opens this app's details page in
		// system settings.
		showAlertDialog(activity, activity.getString(deniedTipId), R.string.go_settings, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				CommonLib.goSystemSetting(activity, Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			}
		}, R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
	}
}
