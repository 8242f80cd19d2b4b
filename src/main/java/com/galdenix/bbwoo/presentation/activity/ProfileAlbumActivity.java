/*
 * Shows the user's public album as a grid of six tiles: free tiles show an add button and stored
 * photos show a delete icon. Tapping an add tile opens a take-or-choose menu. The camera or
 * gallery result comes back through onActivityResult and is uploaded, and on success the returned
 * photo id fills the first free tile. Deleting sends a request and, on success, drops the id and
 * appends a free tile. Both paths end in updateLocalProfile, which keeps albumPhotoList, the
 * profile held by UserInfoHolder and its saved copy in step before redrawing the grid.
 */
package com.galdenix.bbwoo.presentation.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.UserInfoHolder;
import com.galdenix.bbwoo.net.NetClient;
import com.galdenix.bbwoo.presentation.activity.base.OnActivityResultCallback;
import com.galdenix.bbwoo.presentation.activity.base.ToolbarActivity;
import com.galdenix.bbwoo.presentation.image.PhotoManager;
import com.galdenix.bbwoo.presentation.image.PhotoUtil;
import com.galdenix.bbwoo.presentation.ui.RemovableImageView;
import com.galdenix.bbwoo.presentation.ui.dialog.LoadingDialog;
import com.galdenix.bbwoo.presentation.ui.dialog.PopupMenuFactory;
import com.galdenix.bbwoo.presentation.ui.dialog.plus.DialogPlus;
import com.galdenix.bbwoo.presentation.ui.dialog.plus.OnClickListener;
import com.galdenix.bbwoo.util.BitmapUtil;
import com.galdenix.bbwoo.util.CommonLib;
import com.galdenix.bbwoo.util.Constants;
import com.galdenix.bbwoo.util.FileUtil;
import com.galdenix.bbwoo.util.GalleryUtil;
import com.galdenix.bbwoo.util.ProfileHelper;
import com.galdenix.bbwoo.util.ToastUtil;
import com.galdenix.bbwoo.util.ViewUtil;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;

import org.json.JSONObject;

public class ProfileAlbumActivity extends ToolbarActivity implements View.OnClickListener, OnActivityResultCallback
{
	/**
	 * Number of tiles the grid is padded to; a profile holding more photos than this shows them
	 * all and has no add tile.
	 */
	private static final int ALBUM_COUNT = 6;
	private static final String TAG = "ProfileAlbum";
	private LoadingDialog mLoadingDialog;
	private GridView albumGridView;
	private AlbumAdapter albumAdapter;
	/**
	 * Backs the adapter in display order: stored photo ids first, then NO_DATA markers for the
	 * free tiles.
	 */
	private LinkedList<String> albumPhotoList = new LinkedList<String>();
	private static final String PHOTO_FILE = "photo_file";

	/**
	 * Marks a free tile in albumPhotoList; both the adapter and updateLocalProfile test for it
	 * with equals.
	 */
	private static final String NO_DATA = "";

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.at_profile_album);
		toolbarId = R.id.main_toolbar;
		toolbarTitleId = R.id.toolbar_title;
		initToolbar(R.string.my_photo_albums);
		initView();
	}

	private void initView()
	{
		mLoadingDialog = new LoadingDialog(this);
		albumGridView = findViewById(R.id.profile_album_grid);
		// The profile's ids are copied into this list rather than shared, then padded; with 4
		// stored photos the loop adds 2 markers to reach 6.
		albumPhotoList.clear();
		albumPhotoList.addAll(UserInfoHolder.getInstance().getProfile().getPublicPhotoList());

		for(int i = albumPhotoList.size(); i < ALBUM_COUNT; i++)
		{
			albumPhotoList.add(NO_DATA);
		}

		albumAdapter = new AlbumAdapter();
		albumGridView.setAdapter(albumAdapter);
	}

	private void showPopupMenu()
	{
		final DialogPlus popupMenu = PopupMenuFactory.createPopupMenu(this, R.layout.pop_photo_options, new OnClickListener()
		{
			@Override
			public void onClick(DialogPlus dialog, View view)
			{
				dialog.dismiss();
				// Sends the tapped menu item on to onClick, which starts the camera or the gallery
				// picker.
				ProfileAlbumActivity.this.onClick(view);
			}
		}, true);
		popupMenu.show();
	}

	private void removeImage(final String imageId)
	{
		RequestParams params = new RequestParams();
		params.put("uid", UserInfoHolder.getInstance().getProfile().getId());
		params.put("delete_common_album", imageId);
		// The local list changes only after the server reports success; a failure shows a message
		// and leaves the grid as it was.
		NetClient.getInstance().submitRequest(this, "base/profile", params, new NetClient.OnJsonHttpResponseCallBack()
		{
			@Override
			public void onFail(JSONObject response)
			{
				showErrorMessage(TAG, "Remove photo failed", response);
			}

			@Override
			public void onSuccess(JSONObject response)
			{
				updateLocalProfile(imageId, false);
			}

			@Override public void onCancel()
			{
			}
		});
	}

	@Override
	public void onClick(View view)
	{
		switch(view.getId())
		{
			case R.id.photo_options_take:
				takePhoto();
				break;
			case R.id.photo_options_choose:
				selectPhoto();
				break;
		}
	}

	private void takePhoto()
	{
		PhotoManager.getInstance().takePhoto(this, Constants.REQ_TAKE_PHOTO, this);
	}

	private void selectPhoto()
	{
		PhotoManager.getInstance().selectPhoto(this, Constants.REQ_SELECT_PHOTO, this);
	}

	@Override
	public void onActivityResult(int requestCode, Intent data)
	{
		switch(requestCode)
		{
			case Constants.REQ_TAKE_PHOTO:
				// Expects the camera result in take_photo.jpg in app storage and fixes its
				// orientation before the upload.
				File handledFile = FileUtil.getFile("take_photo.jpg", this);
				BitmapUtil.rotateBitmapFile(handledFile);
				uploadImage(handledFile.getPath());
				break;
			case Constants.REQ_SELECT_PHOTO:
				Uri uri = data.getData();
				// The picked file is copied into the app's storage, so rotating and compressing it
				// for upload leave the user's photo as it is.
				String path = PhotoManager.copyPickedPhoto(this, GalleryUtil.getPath(this, uri), "album_photo.jpg");
				uploadImage(path);
				break;
		}
	}

	/**
	 * A null path means the chosen item has no readable local file or could not be copied, so the
	 * user is told and no request is sent.
	 */
	private void uploadImage(String path)
	{
		if(path == null)
		{
			ToastUtil.showLong(R.string.upload_image_inaccessible);
			return;
		}
		RequestParams params = new RequestParams();
		params.put("type", PhotoUtil.ALBUM);
		Log.i(TAG, "image file path:" + path);
		// The "photo" field names the part that carries the file, which is attached under that
		// same key below.
		params.put("photo", PHOTO_FILE);
		File imageFile = new File(path);
		BitmapUtil.rotateBitmapFile(imageFile);
		BitmapUtil.compressBitmapFileForUpload(imageFile);
		try
		{
			params.put(PHOTO_FILE, imageFile);
		} catch(IOException e)
		{
			Log.e(TAG, "Load image file failed.", e);
		}

		// On success the server's "photo" value is taken as the new photo's id and placed in the
		// first free tile.
		NetClient.getInstance().submitRequest(this, "base/upload_img", params, new NetClient.OnJsonHttpResponseCallBack()
		{
			@Override
			public void onFail(JSONObject response)
			{
				Log.e(TAG, "Upload image file failed." + response);
			}

			@Override
			public void onSuccess(JSONObject response)
			{
				final String photoFileName = response.optString("photo");
				updateLocalProfile(photoFileName, true);
			}

			@Override public void onCancel()
			{
			}
		});
	}

	/**
	 * When addOrRemove is true, photoFileId goes into the first free tile and into the profile; if
	 * no tile is free, neither list changes. When it is false, the first occurrence of the id is
	 * removed from both lists and a marker is appended at the end, so [a,b,c,-,-,-] minus b
	 * becomes [a,c,-,-,-,-]. In every case the profile's list is then saved and the grid redrawn.
	 */
	private void updateLocalProfile(String photoFileId, boolean addOrRemove)
	{
		if(addOrRemove)
		{
			for(int i = 0; i < albumPhotoList.size(); i++)
			{
				if(NO_DATA.equals(albumPhotoList.get(i)))
				{
					albumPhotoList.set(i, photoFileId);
					UserInfoHolder.getInstance().getProfile().addPublicPhoto(photoFileId);
					break;
				}
			}
		}
		else
		{
			albumPhotoList.remove(photoFileId);
			// Pads only up to ALBUM_COUNT, so a list that started above six shrinks without
			// gaining a marker.
			if(albumPhotoList.size() < ALBUM_COUNT)
			{
				albumPhotoList.offer(NO_DATA);
			}
			UserInfoHolder.getInstance().getProfile().getPublicPhotoList().remove(photoFileId);
		}
		ProfileHelper.savePublicPhotos(UserInfoHolder.getInstance().getProfile().getPublicPhotoList());
		albumAdapter.notifyDataSetChanged();
	}

	@Override
	protected void beforeBack()
	{
		// Sets RESULT_OK whether or not the album changed.
		setResult(RESULT_OK);
	}

	/**
	 * Turns each entry of albumPhotoList into one square tile; a tile's position doubles as its
	 * item id.
	 */
	private class AlbumAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return albumPhotoList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return albumPhotoList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			final String photoId = (String) getItem(position);
			// Builds a new tile on every call, so the listeners below capture the id currently at
			// this position.
			RemovableImageView imageView = new RemovableImageView(ProfileAlbumActivity.this);
			imageView.setLayoutParams(new LinearLayout.LayoutParams(getImageWidth(), getImageWidth()));
			imageView.getContentImageView().setScaleType(ImageView.ScaleType.CENTER_CROP);
			if(NO_DATA.equals(photoId))
			{
				imageView.setImageResource(R.drawable.add_photo_btn);
				imageView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						showPopupMenu();
					}
				});
				imageView.disableDeleteIcon();
			}
			else
			{
				// Loads the photo from a URL built from its id and the owner's user id; the delete
				// icon asks the server to remove this id.
				imageView.setImageUri(PhotoUtil.getImageUrl(photoId, PhotoUtil.AVATAR, UserInfoHolder.getInstance().getProfile().getId()));
				imageView.setDeleteIconClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						removeImage(photoId);
					}
				});
			}
			return imageView;
		}

		/**
		 * Fits three tiles per row with two 10 dp gaps between them; on a 1080 px screen where 10
		 * dp is 30 px, each side is (1080 - 60) / 3 = 340 px.
		 */
		private int getImageWidth()
		{
			final int THREE_SPLIT = 3;
			return (ViewUtil.getScreenWidth(ProfileAlbumActivity.this) - CommonLib.dip2px(ProfileAlbumActivity.this, 10) * (THREE_SPLIT - 1)) / THREE_SPLIT;
		}
	}
}
