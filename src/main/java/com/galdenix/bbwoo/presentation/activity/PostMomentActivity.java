/*
 * Screen for composing a moment (text with a characters-left counter, up to six photos and an
 * optional place) that is sent to the server as one multipart request. momentImageList is the
 * shared state: it holds file paths plus a READY_UPLOAD marker that the grid adapter draws as the
 * add tile, kept last and dropped once six images are in. Photos come from the camera or the
 * gallery through PhotoManager and arrive in the two-argument onActivityResult. Removals from the
 * photo browser and place choices from MomentLocationActivity arrive in the three-argument one.
 * The address lookup started in onCreate fills the place label when onAddressReceived is called.
 */
package com.galdenix.bbwoo.presentation.activity;

import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.galdenix.bbwoo.BBWooApp;
import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.UserInfoHolder;
import com.galdenix.bbwoo.location.AppLocationManager;
import com.galdenix.bbwoo.net.NetClient;
import com.galdenix.bbwoo.presentation.activity.base.OnActivityResultCallback;
import com.galdenix.bbwoo.presentation.activity.base.ToolbarActivity;
import com.galdenix.bbwoo.presentation.image.ImageLoaderHelper;
import com.galdenix.bbwoo.presentation.image.PhotoManager;
import com.galdenix.bbwoo.presentation.image.PhotoUtil;
import com.galdenix.bbwoo.presentation.ui.ScrollGridView;
import com.galdenix.bbwoo.presentation.ui.dialog.LoadingDialog;
import com.galdenix.bbwoo.presentation.ui.dialog.PopupMenuFactory;
import com.galdenix.bbwoo.presentation.ui.dialog.plus.DialogPlus;
import com.galdenix.bbwoo.presentation.ui.dialog.plus.OnClickListener;
import com.galdenix.bbwoo.presentation.ui.snackbar.TopSnackBar;
import com.galdenix.bbwoo.util.AnimationDef;
import com.galdenix.bbwoo.util.BitmapUtil;
import com.galdenix.bbwoo.util.CommonLib;
import com.galdenix.bbwoo.util.Constants;
import com.galdenix.bbwoo.util.FileUtil;
import com.galdenix.bbwoo.util.FontCache;
import com.galdenix.bbwoo.util.GalleryUtil;
import com.galdenix.bbwoo.util.ToastUtil;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONObject;

public class PostMomentActivity extends ToolbarActivity implements View.OnClickListener,
		TextWatcher, AppLocationManager.AddressCallBack,
		OnActivityResultCallback {
	private static final String TAG = "CreateMoment";

	/**
	 * Side of each grid tile in dp, converted to pixels in getView.
	 */
	private static final int SIZE_MOMENT_IMAGE = 90;

	/**
	 * Counts images only: five images plus the add tile make six entries, while six images leave
	 * no tile.
	 */
	private static final int MAX_IMAGE_UPLOAD = 6;
	/**
	 * Used only to compute the remaining count shown in wordNumView.
	 */
	private static final int MAX_WORD_COUNT = 512;

	private static final String PHOTO_FILE_PREFIX = "moment_image_";

	/**
	 * Prefix of the multipart part names, so the first image is sent as "moment_image0" and the
	 * second as "moment_image1".
	 */
	private static final String PHOTO_FILE = "moment_image";

	/**
	 * Marker stored in momentImageList in place of a path; the adapter draws it as the add tile,
	 * and getUploadImageList strips it before images are counted or uploaded.
	 */
	private static final String READY_UPLOAD = "ready_upload";

	private MomentImageAdapter mAdapter;
	private EditText contentInput;
	private ScrollGridView imageGridView;
	private TextView locationView;
	private TextView wordNumView;

	private List<String> momentImageList = new ArrayList<String>();
	/**
	 * Grid position last tapped; set in the adapter's onClick and handed to the photo browser as
	 * the start index.
	 */
	private int curPhotoIndex = 0;
	/**
	 * Counts the photos taken or picked, so each is kept in a file of its own: the third is
	 * "moment_image_3.jpg".
	 */
	private int photoFileCount = 0;

	/**
	 * Last address received or chosen; passed to MomentLocationActivity so the picker opens at the
	 * current place.
	 */
	private Address currentAddress;
	/**
	 * Display text "feature or street, city", or empty; sent as the location parameter only when
	 * not empty.
	 */
	private String location;

	private LoadingDialog mLoadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.at_create_moment);
		// The list starts with only the add tile, so the grid shows a single tile before any photo
		// is added.
		momentImageList.add(READY_UPLOAD);
		renderToolbar();
		initPostCity();
		initView();
	}

	private void renderToolbar() {
		toolbarId = R.id.main_toolbar;
		rightMenuId = R.menu.m_send;
		toolbarTitleId = R.id.toolbar_title;
		initToolbar(R.string.new_post);
		Toolbar toolbar = findViewById(R.id.main_toolbar);
		// The navigation icon becomes a close icon that leaves through finishAndBack.
		toolbar.setNavigationIcon(R.drawable.close_icon);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finishAndBack();
			}
		});
	}

	private void initPostCity() {
		AppLocationManager manager = BBWooApp.getLocationManager();
		// This activity is passed as the AddressCallBack, so the address comes back through
		// onAddressReceived.
		manager.callGetAddressTask(this);
	}

	private void initView() {
		contentInput = findViewById(R.id.moment_create_content);
		contentInput.setTypeface(FontCache.getTypeface("bustr_normal.ttf",
				this));
		contentInput.addTextChangedListener(this);
		imageGridView = findViewById(R.id.moment_create_image_grid);
		locationView = findViewById(R.id.moment_create_location);
		findViewById(R.id.moment_create_location_frame).setOnClickListener(this);
		wordNumView = findViewById(R.id.moment_create_word_num);
		mAdapter = new MomentImageAdapter();
		imageGridView.setAdapter(mAdapter);
		mLoadingDialog = new LoadingDialog(this);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Shows characters left: 500 typed gives "12", and past the limit the count goes negative,
		// such as -8 at 520.
		wordNumView.setText("" + (MAX_WORD_COUNT - contentInput.getText().length()));
	}

	/**
	 * Choose photo or take photo for upload
	 */
	@Override
	public void onActivityResult(int requestCode, Intent data) {
		// Camera result. The file name is rebuilt from photoFileCount, so it matches the name
		// passed to takePhoto. The file is rotated before it is listed.
		if (requestCode == Constants.REQ_TAKE_MOMENT_PHOTO) {
			File photo = FileUtil.getFile(getPhotoFileName(photoFileCount), this);
			BitmapUtil.rotateBitmapFile(photo);
			addNewMomentImage(photo.getPath());
		}else if(requestCode == Constants.REQ_SELECT_MOMENT_PHOTO){
			
			// Gallery result: the returned content Uri is resolved to a file path, and the file is
			// copied to one of the app's own, so compressing it for upload leaves the user's photo
			// as it is.
			String realFileName = PhotoManager.copyPickedPhoto(this, GalleryUtil.getPath(this,data.getData()),
					getPhotoFileName(++photoFileCount));
			// A null name means no copy was made, so nothing is added to the grid and the user is
			// told why.
			if (realFileName == null) {
				ToastUtil.showLong(R.string.upload_image_inaccessible);
			} else {
				addNewMomentImage(realFileName);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		if (menuItem.getItemId() == R.id.action_send) {
			// Send does nothing unless there is text or at least one image, and the item is
			// consumed either way.
			if (checkMomentInfo()) {
				postMoment();
			}
			return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	public void onAddressReceived(List<Address> addressList) {
		// Only the first address is used; an empty list leaves the current place unchanged.
		if (!CommonLib.empty(addressList)) {
			currentAddress = addressList.get(0);
			setLocation(currentAddress);
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
	
	private void setLocation(Address address) {
		// A label needs a locality and either a feature name or a street, with the feature name
		// preferred. For example, feature "Central Park" and locality "New York" give "Central
		// Park, New York". With no locality the label is cleared.
		if (address != null
				&& (!CommonLib.empty(address.getThoroughfare()) || !CommonLib.empty(address
						.getFeatureName())) && !CommonLib.empty(address.getLocality())) {
			location=(!CommonLib.empty(address.getFeatureName())?address.getFeatureName():address.getThoroughfare())
					+ ", " + address.getLocality();
		} else {
			location = "";
		}
		locationView.setText(location);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.moment_create_location_frame:
			Intent intent = new Intent(this,MomentLocationActivity.class);
			intent.putExtra("value", currentAddress);
			startNextActivityForResult(intent, Constants.REQ_LOCATION, AnimationDef.ANIMATOR_ORIENTATION_LEFT_RIGHT);

			break;
		default:
			break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if(requestCode==Constants.REQ_LOCATION){
				// Replaces the address even when the picker returns none, and setLocation then
				// clears the label.
				currentAddress = data.getParcelableExtra("result");
				setLocation(currentAddress);
			}else if(requestCode==Constants.REQ_PHOTO_BROWSE){
				// The browser reports the paths the user deleted, and each is removed by value
				// from momentImageList.
				ArrayList<String> removed = (ArrayList<String>) data.getSerializableExtra("result");
				if(!CommonLib.empty(removed)){
					for(String removedItem : removed){
						momentImageList.remove(removedItem);
					}
					// Fewer than MAX_IMAGE_UPLOAD images remain, so the add tile comes back.
					if (!momentImageList.contains(READY_UPLOAD)) {
						momentImageList.add(READY_UPLOAD);
					}
					mAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	private boolean checkMomentInfo() {

		// Either text or an image is enough; the add tile is not counted because
		// getUploadImageList strips it.
		if (CommonLib.empty(contentInput.getEditableText().toString())
				&& getUploadImageList().size() == 0) {
			TopSnackBar.make(contentInput, R.string.content_or_image_empty,5000).show();
			return false;
		}
		return true;
	}

	private void postMoment() {
		String content = contentInput.getEditableText().toString();
		RequestParams params = new RequestParams();
		params.put("content", content);
		// This reads the location field, which is the text label; the local Location declared
		// below holds the device coordinates.
		if (!CommonLib.empty(location)) {
			params.put("location", location);
		}
		Location location = BBWooApp.getLocationManager().getLocation();
		if (location != null) {
			// lx carries longitude and ly latitude, both sent as decimal strings.
			params.add("lx", Double.valueOf(location.getLongitude()).toString());
			params.add("ly", Double.valueOf(location.getLatitude()).toString());
		}

		List<String> uploadList = getUploadImageList();
		if (uploadList.size() > 0) {

			List<String> paramList = new ArrayList<String>();
			for (int i = 0; i < uploadList.size(); i++) {
				String filePath = uploadList.get(i);
				File compressedFile = new File(filePath);
				// Compression acts on the listed file itself, which for gallery picks is the app's
				// own copy.
				BitmapUtil.compressBitmapFileForUpload(compressedFile);

				// Part names follow list order. With two images the parts are moment_image0 and
				// moment_image1, and the photo parameter is "moment_image0,moment_image1".
				String paramName = PHOTO_FILE + i;
				paramList.add(paramName);
				try {
					params.put(paramName, compressedFile);
				} catch (IOException e) {
					// A file that can't be attached is logged, and the loop goes on with the next
					// one.
					Log.e(TAG, "Load moment image file failed.", e);
				}
			}
			// Tells the server, as a comma-joined list, which parts hold images.
			params.put("photo", StringUtils.toStringBuilder(paramList, ",")
					.toString());
		}

		NetClient.getInstance().submitRequest(this, "moment/post", params,
				new NetClient.OnJsonHttpResponseCallBack() {
					@Override
					public void onFail(JSONObject result) {
						showErrorMessage(TAG, R.string.post_moment_error,
								result);
						afterPost(false);
					}

					@Override
					public void onSuccess(JSONObject result) {
						ToastUtil.showShort(R.string.post_moment_success);
						afterPost(true);
						finish();
					}

					@Override
					public void onCancel() {

					}
				});
	}

	/**
	 * Callback activity with result
	 * 
	 * @param result
	 *            boolean
	 */
	private void afterPost(boolean result) {
		// The caller gets RESULT_OK in both cases and reads the boolean "result" extra to learn
		// whether the post went through.
		Intent intent = new Intent();
		intent.putExtra("result", result);
		setResult(RESULT_OK, intent);
		finish();
	}

	private void addNewMomentImage(String filePath) {
		// Insert before the add tile so it stays last. After the sixth image the list holds seven
		// entries, which exceeds MAX_IMAGE_UPLOAD, so the tile is removed and no more images can
		// be added until one is removed in the photo browser.
		int index = momentImageList.indexOf(READY_UPLOAD);
		if (index >= 0) {
			momentImageList.add(index, filePath);
		} else {
			momentImageList.add(filePath);
		}
		if (momentImageList.size() > MAX_IMAGE_UPLOAD) {
			momentImageList.remove(READY_UPLOAD);
		}
		mAdapter.notifyDataSetChanged();
	}

	private String getPhotoFileName(int index) {
		return PHOTO_FILE_PREFIX + index + ".jpg";
	}

	private ArrayList<String> getUploadImageList() {
		// Works on a copy, so stripping the add tile leaves the grid's list as it is; a single
		// remove is enough because the list holds at most one tile.
		ArrayList<String> list = new ArrayList<String>(momentImageList);
		if (list.contains(READY_UPLOAD)) {
			list.remove(READY_UPLOAD);
		}
		return list;
	}

	/**
	 * Grid adapter over momentImageList: each entry becomes a fixed-size tile, either the add tile
	 * or a rounded thumbnail, and a tap opens the photo source menu or the photo browser.
	 */
	private class MomentImageAdapter extends BaseAdapter implements
			View.OnClickListener {
		@Override
		public int getCount() {
			return momentImageList.size();
		}

		@Override
		public Object getItem(int position) {
			return momentImageList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new ImageView is built on every call, and its position is stored as its tag for
			// onClick to read.
			ImageView imageView = new ImageView(PostMomentActivity.this);
			int size = CommonLib.dip2px(PostMomentActivity.this,
					SIZE_MOMENT_IMAGE);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					size, size);
			imageView.setLayoutParams(params);
			imageView.setOnClickListener(this);
			imageView.setTag(position);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// Each tile gets its own transition name, for example "photo#2" for the third.
				imageView.setTransitionName("photo#" + position);
			}
			String imagePath = momentImageList.get(position);
			if (READY_UPLOAD.equals(imagePath)) {
				imageView.setImageResource(R.drawable.image_upload_logo);
				imageView.setBackgroundResource(R.drawable.layout_border_dotted_line);
				imageView.setScaleType(ImageView.ScaleType.CENTER);
			} else {
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				// Thumbnails are drawn with corners rounded by 4 dp, converted to pixels.
				ImageLoaderHelper.showRoundCornerImage(
						PostMomentActivity.this, FileUtil.getFilePath(imagePath),
						imageView,
						CommonLib.dip2px(PostMomentActivity.this, 4),
						R.drawable.empty_image, true);
			}
			return imageView;
		}

		@Override
		public void onClick(View v) {
			curPhotoIndex = (Integer) v.getTag();
			if (READY_UPLOAD.equals(momentImageList.get(curPhotoIndex))) {
				DialogPlus dialog = PopupMenuFactory.createPopupMenu(
						PostMomentActivity.this, R.layout.pop_photo_options,
						new OnClickListener() {
							@Override
							public void onClick(DialogPlus dialog, View view) {
								dialog.dismiss();
								switch (view.getId()) {
								case R.id.photo_options_take:
									// The counter is raised before the camera opens so the camera
									// result rebuilds the same name; the first shot goes to
									// moment_image_1.jpg.
									PhotoManager.getInstance().takePhoto(
											PostMomentActivity.this,
											Constants.REQ_TAKE_MOMENT_PHOTO,
											getPhotoFileName(++photoFileCount),
											PostMomentActivity.this,false);
									break;
								case R.id.photo_options_choose:
									// The gallery copy's file name is chosen when the result
									// returns, in the two-argument onActivityResult.
									PhotoManager.getInstance().selectPhoto(
											PostMomentActivity.this,
											Constants.REQ_SELECT_MOMENT_PHOTO,
											PostMomentActivity.this);
									break;
								}
							}
						}, true);
				dialog.show();
			} else {
				ArrayList<View> views = new ArrayList<View>();
				ArrayList<String> uploadImageList = getUploadImageList();
				// Child views are collected in image order, which matches grid order because the
				// add tile is always last.
				for (int i = 0; i < uploadImageList.size(); i++) {
					views.add(imageGridView.getChildAt(i));
				}
				// The browser opens at the tapped position within the image list, which excludes
				// the add tile.
				CommonLib.openPhotoBrowser(PostMomentActivity.this,
						UserInfoHolder.getInstance().getProfile().getId(),
						curPhotoIndex, views, uploadImageList, PhotoUtil.AVATAR, true);
			}
		}
	}
}
