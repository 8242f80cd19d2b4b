/*
 * Collects a feedback message, a contact address, the registered email and up to three
 * screenshots, and posts them to the server. Tapping a slot's take button records that slot in
 * curImageIndex, curImageView and nextImageView, then opens a photo menu. The menu's choices route
 * back through onClick to the camera or the gallery. The result arrives in onActivityResult, which
 * relies on those three fields still naming the tapped slot. showImage then stores the file path
 * in imageList under "image" plus the index and reveals the next slot; deleting a slot removes its
 * key, so only filled slots are uploaded.
 */
package com.galdenix.bbwoo.presentation.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdenix.bbwoo.BBWooApp;
import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.net.NetClient;
import com.galdenix.bbwoo.presentation.activity.base.OnActivityResultCallback;
import com.galdenix.bbwoo.presentation.activity.base.ToolbarActivity;
import com.galdenix.bbwoo.presentation.image.ImageLoaderHelper;
import com.galdenix.bbwoo.presentation.image.PhotoManager;
import com.galdenix.bbwoo.presentation.ui.dialog.PopupMenuFactory;
import com.galdenix.bbwoo.presentation.ui.dialog.plus.DialogPlus;
import com.galdenix.bbwoo.util.BitmapUtil;
import com.galdenix.bbwoo.util.CommonLib;
import com.galdenix.bbwoo.util.Constants;
import com.galdenix.bbwoo.util.FileUtil;
import com.galdenix.bbwoo.util.FontCache;
import com.galdenix.bbwoo.util.GalleryUtil;
import com.galdenix.bbwoo.util.ToastUtil;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONObject;

public class ContactUsActivity extends ToolbarActivity implements TextWatcher, View.OnClickListener, OnActivityResultCallback
{
	private EditText feedbackInput;
	private TextView feedbackCountView;
	private View imageFrame1, imageFrame2, imageFrame3;
	private ImageView imageView1, imageView2, imageView3;
	private View imageDel1, imageDel2, imageDel3;
	/**
	 * Slot picked by the last take-button tap: its image view, the frame to reveal once it is
	 * filled (null for the third slot), and its 1-based index (0 until a slot is tapped).
	 */
	private ImageView curImageView;
	private View nextImageView;
	private int curImageIndex = 0;
	/**
	 * Maps a slot key such as "image2" to the local path of that slot's screenshot; submitFeedback
	 * sends each entry as a file under its key.
	 */
	private Map<String, String> imageList = new HashMap<>();
	private EditText contactInfoView;
	private EditText regEmailView;
	private View confirmButton;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		envColor = Color.WHITE;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.at_contact_us);
		toolbarId = R.id.main_toolbar;
		toolbarTitleId = R.id.toolbar_title;
		initToolbar(R.string.contact);
		initView();
	}

	private void initView()
	{
		feedbackInput = findViewById(R.id.feedback_input);
		feedbackInput.setTypeface(FontCache.getTypeface("bustr_normal.ttf", this));
		feedbackInput.addTextChangedListener(this);
		feedbackCountView = findViewById(R.id.feedback_count);
		imageFrame1 = findViewById(R.id.feedback_image_1_fr);
		imageFrame2 = findViewById(R.id.feedback_image_2_fr);
		imageFrame3 = findViewById(R.id.feedback_image_3_fr);
		imageView1 = findViewById(R.id.feedback_image_1);
		imageView2 = findViewById(R.id.feedback_image_2);
		imageView3 = findViewById(R.id.feedback_image_3);
		imageDel1 = findViewById(R.id.feedback_image_del_1);
		imageDel1.setOnClickListener(this);
		imageDel2 = findViewById(R.id.feedback_image_del_2);
		imageDel2.setOnClickListener(this);
		imageDel3 = findViewById(R.id.feedback_image_del_3);
		imageDel3.setOnClickListener(this);
		contactInfoView = findViewById(R.id.feedback_contact_info);
		contactInfoView.setTypeface(FontCache.getTypeface("bustr_normal.ttf", this));
		regEmailView = findViewById(R.id.contact_reg_email);
		regEmailView.setTypeface(FontCache.getTypeface("bustr_normal.ttf", this));
		// Prefills the registered email from the session when one exists; otherwise the user must
		// type it, since checkInput requires it.
		if (BBWooApp.getAuthStatusManager().getSessionToken()!=null)
			regEmailView.setText(BBWooApp.getAuthStatusManager().getSessionToken().getEmail());
		confirmButton = findViewById(R.id.feedback_confirm_button);
		confirmButton.setOnClickListener(this);
		findViewById(R.id.feedback_image_take_1).setOnClickListener(this);
		findViewById(R.id.feedback_image_take_2).setOnClickListener(this);
		findViewById(R.id.feedback_image_take_3).setOnClickListener(this);
	}

	private void showPhotoMenu()
	{
		// The menu's click handler dismisses the dialog and forwards the clicked view to onClick,
		// which handles the choose and take option ids.
		DialogPlus dlg = PopupMenuFactory.createPopupMenu(this, R.layout.pop_photo_options, (dialog, view) ->
		{
			dialog.dismiss();
			onClick(view);
		}, true);
		dlg.show();
	}

	private void takePhoto()
	{
		PhotoManager.getInstance().takePhoto(this, Constants.REQ_TAKE_PHOTO, imageFileName(), this, false);
	}

	/** The slot's own file in the app's storage, for example "contact_image_2.jpg". */
	private String imageFileName()
	{
		return "contact_image_" + curImageIndex + ".jpg";
	}

	private void selectPhoto()
	{
		PhotoManager.getInstance().selectPhoto(this, Constants.REQ_SELECT_PHOTO, this);
	}

	/**
	 * The feedback text and the registered email must both be non-empty; the contact info field is
	 * optional.
	 */
	private boolean checkInput()
	{
		return !CommonLib.empty(feedbackInput.getText().toString()) && !CommonLib.empty(regEmailView.getText().toString());
	}

	private void submitFeedback()
	{
		RequestParams params = new RequestParams();
		params.put("content", feedbackInput.getEditableText().toString());
		params.put("email", contactInfoView.getText().toString());
		params.put("reg_email", regEmailView.getText().toString());
		if (imageList.size()>0)
		{
			Set<String> keySet = imageList.keySet();
			for (String key : keySet)
			{
				String path = imageList.get(key);
				File photo = new File(path);
				// Each screenshot, the slot's own file in the app's storage, is compressed before it
				// is attached under its slot key.
				BitmapUtil.compressBitmapFileForUpload(photo);
				try
				{
					params.put(key, photo);
				}
				catch (Exception e)
				{
					Log.e("ReportAbuse", "Add photo failed", e);
				}
			}
		}
		// screen_shots lists the keys sent, joined with commas in the map's iteration order, such
		// as "image1,image3" when slot 2 is empty; with no images it is built from an empty set.
		params.put("screen_shots", StringUtils.toStringBuilder(imageList.keySet(), ","));
		NetClient.getInstance().submitRequest("settings/contact", params, new NetClient.OnJsonHttpResponseCallBack()
		{
			@Override
			public void onFail(JSONObject jsonObject)
			{
				ToastUtil.showLong(R.string.feedback_sent_fail);
			}

			@Override
			public void onSuccess(JSONObject jsonObject)
			{
				ToastUtil.showLong(R.string.feedback_sent);
			}

			@Override
			public void onCancel()
			{

			}
		});
		// The screen closes as soon as the request is submitted; the success or failure toast
		// appears when the response arrives.
		finish();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{

	}

	@Override
	public void afterTextChanged(Editable editable)
	{
		// The counter shows the feedback length, and the button gets the main-color border only
		// when both the feedback and the registered email are filled. Only the feedback field has
		// this watcher, so typing in the email field does not restyle the button.
		feedbackCountView.setText(Integer.valueOf(editable.length()).toString());
		confirmButton.setBackgroundResource((editable.length()>0 && !CommonLib.empty(regEmailView.getText()))?R.drawable.layout_border_main_color:R.drawable.layout_border_gray);
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.feedback_confirm_button:
			{
				if (checkInput())
					submitFeedback();
				break;
			}

			// Each take button sets which slot the coming photo belongs to before the menu opens;
			// the third slot has no next frame.
			case R.id.feedback_image_take_1:
			{
				curImageIndex = 1;
				curImageView = imageView1;
				nextImageView = imageFrame2;
				showPhotoMenu();
				break;
			}

			case R.id.feedback_image_take_2:
			{
				curImageIndex = 2;
				curImageView = imageView2;
				nextImageView = imageFrame3;
				showPhotoMenu();
				break;
			}

			case R.id.feedback_image_take_3:
			{
				curImageIndex = 3;
				curImageView = imageView3;
				nextImageView = null;
				showPhotoMenu();
				break;
			}

			case R.id.photo_options_choose:
				selectPhoto();
				break;
			case R.id.photo_options_take:
				takePhoto();
				break;
			case R.id.feedback_image_del_1:
				removeImage(1, imageView1, R.id.feedback_image_take_1, imageDel1);
				break;
			case R.id.feedback_image_del_2:
				removeImage(2, imageView2, R.id.feedback_image_take_2, imageDel2);
				break;
			case R.id.feedback_image_del_3:
				removeImage(3, imageView3, R.id.feedback_image_take_3, imageDel3);
				break;
		}
	}

	/**
	 * Both request codes resolve to the slot chosen before the menu opened, since imageFileName
	 * and showImage read curImageIndex.
	 */
	@Override
	public void onActivityResult(int requestCode, Intent data)
	{
		if (requestCode == Constants.REQ_TAKE_PHOTO)
		{
			// The camera result is read from the slot's own file and rotated before it is shown
			// and stored.
			File photoFile = FileUtil.getFile(imageFileName(), this);
			BitmapUtil.rotateBitmapFile(photoFile);
			showImage(photoFile.getPath());
		}
		else if (requestCode == Constants.REQ_SELECT_PHOTO)
		{
			// The picked file is copied to the slot's own file, so compressing it for upload
			// leaves the user's photo as it is.
			String path = PhotoManager.copyPickedPhoto(this, GalleryUtil.getPath(this, data.getData()), imageFileName());
			if (path == null)
				ToastUtil.showLong(R.string.upload_image_inaccessible);
			else
				showImage(path);
		}
	}

	private void showImage(String path)
	{
		ImageLoaderHelper.showRoundCornerImage(this, FileUtil.getFilePath(path), curImageView, 0, R.drawable.empty_image_nc, true);
		// Filling the same slot again overwrites its entry rather than adding a new one.
		imageList.put("image"+curImageIndex, path);
		if (nextImageView!=null)
			nextImageView.setVisibility(View.VISIBLE);
		// Hides the take button of the slot just filled and shows its delete button.
		switch (curImageIndex)
		{
			case 3:
				findViewById(R.id.feedback_image_take_3).setVisibility(View.GONE);
				imageDel3.setVisibility(View.VISIBLE);
				break;
			case 2:
				findViewById(R.id.feedback_image_take_2).setVisibility(View.GONE);
				imageDel2.setVisibility(View.VISIBLE);
				break;
			case 1:
				findViewById(R.id.feedback_image_take_1).setVisibility(View.GONE);
				imageDel1.setVisibility(View.VISIBLE);
				break;
		}
	}

	/** Empties the slot: its image is no longer sent, and its take button shows again. */
	private void removeImage(int index, ImageView imageView, int takeId, View delView)
	{
		// The next slot's frame stays visible and the slot's file is left in storage; only the map
		// entry, the preview and the buttons change.
		imageList.remove("image" + index);
		imageView.setImageDrawable(null);
		findViewById(takeId).setVisibility(View.VISIBLE);
		delView.setVisibility(View.GONE);
	}
}
