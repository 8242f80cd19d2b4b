/*
 * Loading dialog that uses the loading_anim layout unless another is given. The back key works
 * only after outside-touch cancelling has been enabled, and it then also cancels the HTTP client's
 * requests for the dialog's context.
 */
package com.galdenix.bbwoo.presentation.ui.dialog;

import android.app.Dialog;
import android.content.Context;

import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.net.NetClient;

public class LoadingDialog extends Dialog {

	private boolean isCustom = false;
	private Context mContext;
	private boolean CanceledOnTouchOutside = false;
	public LoadingDialog(Context context, int theme, int layoutID) {
		super(context, theme);
		mContext = context;
		this.setContentView(layoutID);
		this.setCancelable(true);
		this.setCanceledOnTouchOutside(CanceledOnTouchOutside);
		// isCustom is true when a layout other than loading_anim is passed.
		isCustom = layoutID != R.layout.loading_anim;
	}
	public LoadingDialog(Context context) {
		this(context,R.style.LoadingDialog);
	}
	public LoadingDialog(Context context, int theme) {
		this(context, theme, R.layout.loading_anim);
	}
	@Override
	public void setCanceledOnTouchOutside(boolean cancel) {
		super.setCanceledOnTouchOutside(cancel);
		// Keeps the flag so onBackPressed can decide whether back may cancel the dialog.
		CanceledOnTouchOutside = cancel;
	}
	@Override
	public void onBackPressed() {
		// While the flag is false the back key is ignored, even though the dialog is cancelable.
		if (CanceledOnTouchOutside) {
			super.onBackPressed();
			NetClient.getInstance().getAsyncHttpClient().cancelRequests(getContext(), true);
		}
    }
}
