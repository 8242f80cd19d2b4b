/*
 * Shows a captured verification photo for approval and uploads it. The arguments carry the raw
 * JPEG bytes under "photo" and the camera facing under "type". initView decodes them, rotates the
 * image upright and keeps the result in photoToUpload. Submit writes that bitmap to a JPEG in the
 * app's files directory and posts it to "base/upload_img"; a successful reply marks the profile as
 * pending. Retake and toolbar back both return to the fragment stored as parentFragment, which the
 * take screen sets before showing this one.
 */
package com.galdenix.bbwoo.presentation.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galdenix.bbwoo.BBWooApp;
import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.UserInfoHolder;
import com.galdenix.bbwoo.net.NetClient;
import com.galdenix.bbwoo.presentation.ui.dialog.DialogFactory;
import com.galdenix.bbwoo.util.BitmapUtil;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

public class PhotoVerifyConfirmFragment extends ToolbarFragment implements View.OnClickListener {
    private static final String TAG = "VerifyPhotoUpload";
    /**
     * Used both as the form key of the attached file and as the value of the "photo" field, so the
     * two always name the same part.
     */
    private static final String VERIFY_PHOTO_FILE = "verify_photo";
    private static final String VERIFY_PHOTO_FILE_NAME = VERIFY_PHOTO_FILE + ".jpg";

    /**
     * Rotated copy of the capture, set in initView; submit does nothing while it is null.
     */
    private Bitmap photoToUpload;

    public static PhotoVerifyConfirmFragment newInstance(Bundle args) {
        PhotoVerifyConfirmFragment fragment = new PhotoVerifyConfirmFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fr_photo_verify_confirm, container, false);
        initToolbar(view);
        initView(view);
        return view;
    }

    private void initToolbar(View view) {
        this.toolbarTitleId = R.id.toolbar_title;
        mToolbar = view.findViewById(R.id.main_toolbar);
    }

    @Override
    protected void setBackNavigation() {
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PhotoVerifyConfirmFragment.this.toFragment(R.id.activity_verification_frame, parentFragment, false);
            }
        });
    }

    private void initView(View view) {
        ImageView imageView = view.findViewById(R.id.photo_verify_image);
        // The arguments must contain "photo": a missing array makes photoData.length throw a
        // NullPointerException.
        byte[] photoData = getArguments().getByteArray("photo");
        int type = getArguments().getInt("type", Camera.CameraInfo.CAMERA_FACING_FRONT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(photoData, 0, photoData.length);

        Matrix matrix = new Matrix();
        // The rotation turns about the centre, and the facing picks its sign: the front camera
        // turns by -90 degrees and any other value by 90, so a 1280x720 capture comes out
        // 720x1280.
        if (type == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            matrix.setRotate(-90f, bitmap.getWidth() / 2.0f, bitmap.getHeight() / 2.0f);
        } else {
            matrix.setRotate(90f, bitmap.getWidth() / 2.0f, bitmap.getHeight() / 2.0f);
        }
        // This rotated bitmap is both what the user sees and what submit later writes to disk.
        this.photoToUpload = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        imageView.setImageBitmap(this.photoToUpload);

        view.findViewById(R.id.photo_verify_submit_button).setOnClickListener(this);
        view.findViewById(R.id.photo_verify_retake_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.photo_verify_submit_button:
                submitVerifyPhoto();
                break;
            case R.id.photo_verify_retake_button:
                retakePhoto();
                break;
            default:
                break;
        }
    }

    private void submitVerifyPhoto() {
        if (this.photoToUpload != null) {
            // The file has a fixed name in internal storage, so each submit replaces the file from
            // the previous attempt.
            File targetFile = new File(getActivity().getFilesDir().getAbsolutePath(), VERIFY_PHOTO_FILE_NAME);
            FileOutputStream out = null;
            try {
                if (targetFile.exists()) {
                    targetFile.delete();
                }
                targetFile.createNewFile();
                out = new FileOutputStream(targetFile);
                // Quality is 90 on the 0 to 100 JPEG scale. The stream is flushed and closed
                // before the upload, so the whole image is on disk when the request reads it.
                this.photoToUpload.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.flush();
                out.close();
                uploadVerifyPhoto(targetFile);
            } catch (IOException e) {
                Log.e(TAG, "Upload verify photo failed", e);
            }
        }
    }

    private void uploadVerifyPhoto(File targetFile) {
        RequestParams params = new RequestParams();
        params.put("type", 3);
        params.put("photo", VERIFY_PHOTO_FILE);
        try {
            // The file goes through the compression helper before it is attached, and an
            // IOException from either step is logged.
            BitmapUtil.compressBitmapFileForUpload(targetFile);
            params.put(VERIFY_PHOTO_FILE, targetFile);
        } catch (IOException e) {
            Log.e(TAG, "Load verify photo file failed.", e);
        }
        NetClient.getInstance().submitRequest(getActivity(), "base/upload_img", params, new NetClient.OnJsonHttpResponseCallBack() {
            @Override
            public void onFail(JSONObject jsonObject) {
                Log.e(TAG, "Upload verify photo failed: " + jsonObject);
                // Every failure reply shows the same fixed message, whatever the server sent; the
                // reply itself is only logged.
                DialogFactory.showVerifyResultDialog(getActivity(), false, "The picture is too vague.", null);
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                // 2: verification pending
                UserInfoHolder.getInstance().getProfile().setVerifyStatus(2);
                // The stored preference is updated along with the in-memory profile, so both
                // report the same status after the upload.
                BBWooApp.getSharedPrefUtil().updatePreference("profile", "verify_status", 2);
                DialogFactory.showVerifyResultDialog(getActivity(), true,getResources().getString(R.string.verify_success_tip), null);
            }

            @Override
            public void onCancel() {
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        setTitle(R.string.verify_photo);
    }

    private void retakePhoto() {
        // Retake goes back to the take screen that registered itself as parentFragment before this
        // fragment was shown.
        this.toFragment(R.id.activity_verification_frame, this.parentFragment, false);
    }
}
