/*
 * Starts the camera, the gallery picker and the UCrop cropper from a BaseActivity and routes their
 * results back through callbacks that the activity holds by request code. Each launch first
 * registers the result callback, then a permission callback. The camera or picker starts at once
 * when the permission check returns true, and otherwise starts later from the permission callback.
 * Photos are written to files that FileUtil resolves by name. A picked gallery file can be copied
 * into app storage with copyPickedPhoto.
 */
package com.galdenix.bbwoo.presentation.image;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.permission.PermissionCallBack;
import com.galdenix.bbwoo.permission.PermissionHelper;
import com.galdenix.bbwoo.presentation.activity.base.BaseActivity;
import com.galdenix.bbwoo.presentation.activity.base.OnActivityResultCallback;
import com.galdenix.bbwoo.util.CommonLib;
import com.galdenix.bbwoo.util.Constants;
import com.galdenix.bbwoo.util.FileUtil;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PhotoManager {
    /**
     * Created lazily on the first getInstance call.
     */
    private static PhotoManager instance;
    public static final String PHOTO_UPLOAD = "photo_upload";
	public static final String TAKE_PHOTO_FILE_NAME = "take_photo.jpg";
	public static final String CROP_IMAGE_FILE_NAME = "crop_image.jpg";
	/**
	 * Cached in a static field, so every capture without a photoId writes to the same
	 * take_photo.jpg, replacing the previous one.
	 */
	private static Uri uploadPhotoUri;
	private Uri cropPhotoUri;

	public static PhotoManager getInstance(){
		if (instance == null) {
			instance = new PhotoManager();
		}
		return instance;
	}

	public static Uri getTakePhotoUri(Context context){
		if(uploadPhotoUri == null){
			uploadPhotoUri = FileUtil.getFileUri(TAKE_PHOTO_FILE_NAME, context, true, true);
		}
		return uploadPhotoUri;
	}

	public static Uri getTakePhotoUri(Context context,String filename){
		// Unlike the one-argument overload, this result is not cached, so each call resolves the
		// file again.
		return FileUtil.getFileUri(filename, context, true, true);
	}

	/**
	 * Copies a picked gallery file to filename in the app's own storage and returns the copy's
	 * path, so rotating and compressing for upload leave the user's photo untouched. Null when
	 * there is no path or the file cannot be copied.
	 */
	public static String copyPickedPhoto(Context context,String path,String filename){
		if (path == null) {
			return null;
		}
		File copy = FileUtil.getFile(filename, context);
		// try-with-resources closes both streams, including when a read or write throws.
		try (InputStream in = new FileInputStream(path); OutputStream out = new FileOutputStream(copy)) {
			byte[] buffer = new byte[8192];
			int length;
			while ((length = in.read(buffer)) != -1) {
				// Only length bytes are written, because the last read can fill just part of the
				// buffer.
				out.write(buffer, 0, length);
			}
		} catch (IOException e) {
			// Any IOException, including a missing source file, ends up here as a null return.
			Log.e("PhotoManager", "Copy picked photo failed: " + path, e);
			return null;
		}
		return copy.getPath();
	}

	public void takePhoto(final BaseActivity activity,OnActivityResultCallback onActivityResultCallback){
		// The overloads chain down to the five-argument takePhoto. By default they use
		// REQ_TAKE_PHOTO, the rear camera and no photoId.
		takePhoto(activity, onActivityResultCallback, false);
	}

	public void takePhoto(final BaseActivity activity,OnActivityResultCallback onActivityResultCallback,boolean useFrontCamera){
		takePhoto(activity, Constants.REQ_TAKE_PHOTO, onActivityResultCallback, useFrontCamera);

	}

	public void takePhoto(final BaseActivity activity,int requestCode,OnActivityResultCallback onActivityResultCallback){
		takePhoto(activity, requestCode, onActivityResultCallback, false);
	}

	public void takePhoto(final BaseActivity activity,int requestCode,OnActivityResultCallback onActivityResultCallback,final boolean useFrontCamera){
		takePhoto(activity, requestCode, null, onActivityResultCallback, useFrontCamera);
	}

	public void takePhoto(final BaseActivity activity,int requestCode,String photoId,OnActivityResultCallback onActivityResultCallback,final boolean useFrontCamera){
		final Uri uri;
		// An empty photoId falls back to the shared take_photo.jpg. Otherwise the photoId is used
		// as the file name.
		if (CommonLib.empty(photoId)) {
			uri = getTakePhotoUri(activity);
		} else {
			uri = getTakePhotoUri(activity, photoId);
		}

		// The result callback is registered before anything is launched, so the camera result
		// under requestCode reaches it.
		activity.registerActivityResultCallback(requestCode, onActivityResultCallback);
		activity.registerPermissionRequestCallback(Constants.REQ_TAKE_PHOTO_PERMISSION, new PermissionCallBack() {

			@Override
			public void onPermissionReqeusted(int permissionCode) {
				// The camera starts only when the callback receives REQ_TAKE_PHOTO_PERMISSION.
				if (permissionCode == Constants.REQ_TAKE_PHOTO_PERMISSION) {
					activity.startActivityForResult(getTakePhotoIntent(uri, useFrontCamera), requestCode);
				}
			}
		});

		// When the check returns true the camera starts here. Otherwise the callback registered
		// above starts it once it is invoked.
		if(PermissionHelper.checkAndRequestPermission(activity, Manifest.permission.CAMERA,
				R.string.image_pick_perm_deny_tip, Constants.REQ_TAKE_PHOTO_PERMISSION)){
			activity.startActivityForResult(getTakePhotoIntent(uri, useFrontCamera), requestCode);
		}

	}

	public Intent getTakePhotoIntent(Uri outImageUri,boolean useFrontCamera){
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (useFrontCamera) {
			// This extra is added only for the front camera. The camera app decides whether to
			// honour it.
			intent.putExtra("camerasensortype", 2);
		}
		intent.putExtra("return-data", false);
		// With EXTRA_OUTPUT the camera writes the full image to outImageUri, so the result intent
		// carries no bitmap.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, outImageUri);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);
		return intent;
	}

	public void cropImage(BaseActivity activity,Uri uri,final OnActivityResultCallback onActivityResultCallback){

		// The crop is written to crop_image.jpg. The result callback is registered under
		// UCrop.REQUEST_CROP, not under a caller-chosen code.
		cropPhotoUri = FileUtil.getFileUri(CROP_IMAGE_FILE_NAME, activity, true);
		activity.registerActivityResultCallback(UCrop.REQUEST_CROP, onActivityResultCallback);
		UCrop.of(uri, cropPhotoUri)
				.withAspectRatio(1, 1)
				.withMaxResultSize(1000, 1000)
				.start(activity);
	}

	public void selectPhoto(final BaseActivity activity,OnActivityResultCallback onActivityResultCallback){
		this.selectPhoto(activity, Constants.REQ_SELECT_PHOTO, onActivityResultCallback);
	}

	public void selectPhoto(final BaseActivity activity,int requestCode,OnActivityResultCallback onActivityResultCallback){
		activity.registerActivityResultCallback(requestCode, onActivityResultCallback);
		activity.registerPermissionRequestCallback(Constants.REQ_SELECT_PHOTO_PERMISSION, new PermissionCallBack() {

			@Override
			public void onPermissionReqeusted(int permissionCode) {
				// Unlike takePhoto, this callback does not check permissionCode and always opens
				// the picker.
				activity.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"),
						requestCode);
			}
		});

		// The picker opens at once only when both storage permissions pass the check.
		if (PermissionHelper.checkAndRequestPermissions(activity, new String[] {
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE },
				R.string.image_pick_perm_deny_tip, Constants.REQ_SELECT_PHOTO_PERMISSION)) {
			activity.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"),
					requestCode);
		}
	}
}
