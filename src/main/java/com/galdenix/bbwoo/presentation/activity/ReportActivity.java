/*
 * Builds a report against the user whose id arrives as the "uid" extra. A report has a reason
 * picked from a list, required text and up to three optional photos. Tapping a photo slot stores
 * it in curImageIndex, curImageView and nextImageView before the take-or-choose menu opens. The
 * camera or gallery result is later shown in that slot and recorded in imageList. The done button
 * takes the main colour only when a reason and text are both set, and tapping it then sends
 * everything to message/report and closes the screen on success.
 */
package com.galdenix.bbwoo.presentation.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.net.ErrorDef;
import com.galdenix.bbwoo.net.NetClient;
import com.galdenix.bbwoo.presentation.activity.base.OnActivityResultCallback;
import com.galdenix.bbwoo.presentation.activity.base.ToolbarActivity;
import com.galdenix.bbwoo.presentation.image.ImageLoaderHelper;
import com.galdenix.bbwoo.presentation.image.PhotoManager;
import com.galdenix.bbwoo.presentation.ui.dialog.ListDialog;
import com.galdenix.bbwoo.presentation.ui.dialog.PopupMenuFactory;
import com.galdenix.bbwoo.presentation.ui.dialog.plus.DialogPlus;
import com.galdenix.bbwoo.presentation.ui.dialog.plus.OnClickListener;
import com.galdenix.bbwoo.presentation.ui.dialog.plus.OnHolderListener;
import com.galdenix.bbwoo.util.AnimationDef;
import com.galdenix.bbwoo.util.BitmapUtil;
import com.galdenix.bbwoo.util.CommonLib;
import com.galdenix.bbwoo.util.Constants;
import com.galdenix.bbwoo.util.Dictionary;
import com.galdenix.bbwoo.util.FileUtil;
import com.galdenix.bbwoo.util.GalleryUtil;
import com.galdenix.bbwoo.util.ToastUtil;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONObject;

public class ReportActivity extends ToolbarActivity implements TextWatcher, View.OnClickListener, OnActivityResultCallback
{
	/**
	 * Holds the reason number, 1-based like the reason array; 0 means none has been chosen yet,
	 * which blocks submitting.
	 */
	private int selectedReason = 0;
	private String reportUid;
	private EditText reportInput;
	private View submitButton;
	private View imageFrame1;
	private View imageFrame2;
	private View imageFrame3;
	/**
	 * Holds the container of the slot after the current one, revealed once the current slot shows
	 * a photo; it is null for the third slot.
	 */
	private View nextImageView;
	private ImageView curImageView;
	private ImageView imageView1;
	private ImageView imageView2;
	private ImageView imageView3;
	private TextView reasonView;
	private int curImageIndex = 0;
	/**
	 * Maps the upload keys "image1" to "image3" to local file paths; picking again for a slot
	 * overwrites that slot's entry.
	 */
	private Map<String, String> imageList = new HashMap<String, String>();
	/**
	 * Counts the photos taken or picked, so each is kept in a file of its own and taking another
	 * for a filled slot leaves that slot's file as it is until the new photo arrives.
	 */
	private int photoCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.at_report);
		reportUid = getIntent().getStringExtra("uid");
		// A report needs a target user, so the screen finishes when none was passed.
		if(CommonLib.empty(reportUid))
		{
			finish();
		}
		initView();
	}

	private void initView()
	{
		toolbarId = R.id.main_toolbar;
		toolbarTitleId = R.id.toolbar_title;
		initToolbar(R.string.report);
		reportInput = findViewById(R.id.report_abuse_content);
		reportInput.addTextChangedListener(this);
		submitButton = findViewById(R.id.report_abuse_done);
		imageFrame1 = findViewById(R.id.report_abuse_image_add_1);
		imageFrame2 = findViewById(R.id.report_abuse_image_add_2);
		imageFrame3 = findViewById(R.id.report_abuse_image_add_3);
		imageView1 = findViewById(R.id.report_abuse_image_1);
		imageView2 = findViewById(R.id.report_abuse_image_2);
		imageView3 = findViewById(R.id.report_abuse_image_3);
		reasonView = findViewById(R.id.report_abuse_reason_text);
		findViewById(R.id.report_abuse_reason).setOnClickListener(this);
		submitButton.setOnClickListener(this);
		imageFrame1.setOnClickListener(this);
		imageFrame2.setOnClickListener(this);
		imageFrame3.setOnClickListener(this);
	}

	private void submitReport()
	{
		RequestParams params = new RequestParams();
		params.put("report_uid", reportUid);
		params.put("type", selectedReason);
		if(!CommonLib.empty(reportInput.getEditableText()))
		{
			params.put("content", reportInput.getEditableText().toString());
		}
		if(imageList.size() > 0)
		{
			// The photo field lists the keys joined by commas, and each file is attached under its
			// own key, so the pairing does not depend on HashMap order. With slots 1 and 3 filled,
			// the field holds image1 and image3 in either order.
			params.put("photo", StringUtils.toStringBuilder(imageList.keySet(), ",").toString());
			for(String key : imageList.keySet())
			{
				File file = new File(imageList.get(key));
				// Compresses each file only at submit time, after the preview has been shown.
				BitmapUtil.compressBitmapFileForUpload(file);
				try
				{
					params.put(key, file);
				}
				catch(Exception e)
				{
					Log.e("ReportAbuse", "Add photo failed", e);
				}
			}
		}

		NetClient.getInstance().submitRequest(this, "message/report", params, new NetClient.OnJsonHttpResponseCallBack()
		{
			@Override
			public void onFail(JSONObject response)
			{
				// Turns the server's error_code into a message, using 0 when the response has
				// none.
				ToastUtil.showLong(ErrorDef.getErrorMessageResouce(response.optInt("error_code", 0)));
			}

			@Override
			public void onSuccess(JSONObject response)
			{
				ToastUtil.showLong(R.string.report_success);
				finish();
			}

			@Override public void onCancel()
			{
			}
		});
	}

	@Override
	protected void setBackTransition()
	{
		setNextActivityTransition(AnimationDef.ANIMATOR_ORIENTATION_DOWN_UP);
	}

	@Override public void beforeTextChanged(CharSequence charSequence, int start, int count, int after)
	{

	}

	@Override public void onTextChanged(CharSequence charSequence, int start, int before, int count)
	{

	}

	@Override public void afterTextChanged(Editable editable)
	{
		renderDoneButton();
	}

	@Override public void onClick(View view)
	{
		switch(view.getId())
		{
			case R.id.report_abuse_image_add_1:
				curImageIndex = 1;
				curImageView = imageView1;
				nextImageView = findViewById(R.id.report_abuse_pic_2);
				showPhotoMenu();
				break;
			case R.id.report_abuse_image_add_2:
				curImageIndex = 2;
				curImageView = imageView2;
				nextImageView = findViewById(R.id.report_abuse_pic_3);
				showPhotoMenu();
				break;
			case R.id.report_abuse_image_add_3:
				curImageIndex = 3;
				curImageView = imageView3;
				nextImageView = null;
				showPhotoMenu();
				break;
			case R.id.report_abuse_done:
				// Applies the same test renderDoneButton uses for the colour, so a tap on a gray
				// button sends nothing.
				if(selectedReason > 0 && reportInput.getText() != null && reportInput.getText().length() > 0)
				{
					submitReport();
				}
				break;
			case R.id.report_abuse_reason:
				showReportReasonMenu();
				break;
			case R.id.photo_options_take:
				takePhoto();
				break;
			case R.id.photo_options_choose:
				selectPhoto();
				break;
		}
	}

	@Override public void onActivityResult(int requestCode, Intent data)
	{
		switch(requestCode)
		{
			case Constants.REQ_TAKE_PHOTO:
				// The camera result is read back from the file named when it was taken and rotated
				// once before preview.
				File handledFile = FileUtil.getFile(imageFileName(photoCount), this);
				BitmapUtil.rotateBitmapFile(handledFile);
				showImage(handledFile.getPath());
				break;
			case Constants.REQ_SELECT_PHOTO:
				Uri uri = data.getData();
				// The picked file is copied to a file of the app's own, so rotating and compressing
				// it leave the user's photo as it is. The gallery may hand back an item without a
				// local file path.
				String path = PhotoManager.copyPickedPhoto(this, GalleryUtil.getPath(this, uri), imageFileName(++photoCount));
				if(path == null)
				{
					ToastUtil.showLong(R.string.upload_image_inaccessible);
					break;
				}
				File file = new File(path);
				BitmapUtil.rotateBitmapFile(file);
				showImage(path);
				break;
		}
	}

	private void showReportReasonMenu()
	{
		// Passing selectedReason - 1 preselects the current reason; before any choice this is -1.
		final ListDialog dialog = PopupMenuFactory.createSingleSelectPopupMenu(this, getResources().getStringArray(R.array.report_abuse_reason), selectedReason - 1);
		dialog.setOnItemClickLister(new OnHolderListener()
		{
			@Override public void onItemClick(Object item, View view, int position)
			{
				// List position 0 becomes reason 1, which keeps 0 free to mean that no reason is
				// chosen.
				selectedReason = position + 1;
				reasonView.setText(Dictionary.getItem(R.array.report_abuse_reason, selectedReason));
				dialog.dismiss();
				renderDoneButton();
			}
		});
	}

	private void showPhotoMenu()
	{
		final DialogPlus photoMenu = PopupMenuFactory.createPopupMenu(this, R.layout.pop_photo_options, new OnClickListener()
		{
			@Override public void onClick(DialogPlus dialog, View view)
			{
				dialog.dismiss();
				ReportActivity.this.onClick(view);
			}
		}, true);
		photoMenu.show();
	}

	private void takePhoto()
	{
		// photoCount is raised before the name is built, and the camera result branch reads the
		// same count back, so both refer to one file. Taking a photo and then picking one gives
		// report_image_1.jpg and report_image_2.jpg.
		PhotoManager.getInstance().takePhoto(this, Constants.REQ_TAKE_PHOTO, imageFileName(++photoCount), this, false);
	}

	/** A photo's file in the app's storage, for example "report_image_2.jpg". */
	private String imageFileName(int index)
	{
		return "report_image_" + index + ".jpg";
	}

	private void selectPhoto()
	{
		PhotoManager.getInstance().selectPhoto(this, Constants.REQ_SELECT_PHOTO, this);
	}

	private void showImage(String path)
	{
		// Shows the file in the slot last chosen in onClick and records it under that slot's key,
		// so onClick must already have set curImageIndex and curImageView.
		ImageLoaderHelper.showRoundCornerImage(this, FileUtil.getFilePath(path), curImageView, 5, R.drawable.empty_image, true);
		imageList.put("image" + curImageIndex, path);
		if(nextImageView != null)
		{
			nextImageView.setVisibility(View.VISIBLE);
		}
	}

	private void renderDoneButton()
	{
		// The button turns to the main colour only when a reason is chosen and the text is not
		// empty, and back to gray otherwise.
		if(selectedReason > 0 && reportInput.getText() != null && reportInput.getText().length() > 0)
		{
			submitButton.setBackgroundResource(R.drawable.layout_border_main_color);
		}
		else
		{
			submitButton.setBackgroundResource(R.drawable.layout_border_gray);
		}
	}
}
