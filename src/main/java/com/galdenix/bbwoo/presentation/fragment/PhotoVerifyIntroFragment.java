/*
 * Offers two ways to provide a verification photo. The take button opens a popup whose item clicks
 * are fed back into onClick, so one switch handles the button, "choose" and "take". Taking a photo
 * checks the camera permission on Android 6 and later, then moves to a new take screen. Choosing
 * one goes through PhotoManager, whose result returns in onActivityResult and is uploaded directly
 * to "base/upload_img", without the rotation or compression that the confirm screen applies. Back
 * closes the activity.
 */
package com.galdenix.bbwoo.presentation.fragment;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.galdenix.bbwoo.BBWooApp;
import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.UserInfoHolder;
import com.galdenix.bbwoo.net.NetClient;
import com.galdenix.bbwoo.presentation.activity.base.BaseActivity;
import com.galdenix.bbwoo.presentation.activity.base.OnActivityResultCallback;
import com.galdenix.bbwoo.presentation.image.PhotoManager;
import com.galdenix.bbwoo.presentation.ui.dialog.DialogFactory;
import com.galdenix.bbwoo.presentation.ui.dialog.PopupMenuFactory;
import com.galdenix.bbwoo.util.AnimationDef;
import com.galdenix.bbwoo.util.Constants;
import com.galdenix.bbwoo.util.GalleryUtil;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

public class PhotoVerifyIntroFragment extends ToolbarFragment implements View.OnClickListener, OnActivityResultCallback {
    private static final String TAG = "VerifyPhotoUpload";
    private static final String VERIFY_PHOTO_FILE = "verify_photo";
    private PhotoVerifyTakeFragment nextFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fr_photo_verify_intro, container, false);
        initToolbar(view);
        initView(view);
        return view;
    }

    public PhotoVerifyIntroFragment() {
        this.nextFragment = new PhotoVerifyTakeFragment();
        this.nextFragment.setParentFragment(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        setTitle(R.string.verify_photo);
    }

    @Override
    protected void setBackNavigation() {
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
                ((BaseActivity)getActivity()).setNextActivityTransition(AnimationDef.ANIMATOR_ORIENTATION_RIGHT_OUT);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1001 is the one passed to requestPermissions in takePhoto. The take screen opens
        // only when no result is a denial, so an empty result array also proceeds.
        if (requestCode == 1001) {
            for (int permRes : grantResults) {
                if (permRes == PackageManager.PERMISSION_DENIED) {
                    return;
                }
            }
            goToTakePhotoFragment();
        }
    }

    private void initToolbar(View view) {
        this.toolbarTitleId = R.id.toolbar_title;
        mToolbar = view.findViewById(R.id.main_toolbar);
    }

    private void initView(View view) {
        view.findViewById(R.id.photo_verify_take_photo_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The first two cases are ids from the pop_photo_options layout and reach this method
            // only through the popup's listener.
            case R.id.photo_options_choose:
                selectPhoto();
                break;
            case R.id.photo_options_take:
                takePhoto();
                break;
            case R.id.photo_verify_take_photo_button:
                showPopupMenu();
                break;
        }
    }

    private void showPopupMenu() {
        PopupMenuFactory.createPopupMenu(getActivity(), R.layout.pop_photo_options, (dialog, view) -> {
            // Dismissing first means the popup is gone before onClick starts a permission request,
            // the gallery or a new fragment.
            dialog.dismiss();
            onClick(view);
        }, true).show();
    }

    private void takePhoto() {
        // Runtime permissions exist only from API 23; older versions grant the camera at install,
        // so they go straight to the take screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // When a rationale is due, this shows an alert instead of a request. Otherwise a
                // request is made, and the result arrives in onRequestPermissionsResult.
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
                    DialogFactory.showAlertDialog(getActivity(), R.string.camera_permission_issue);
                } else {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 1001);
                }
                return;
            }
        }
        goToTakePhotoFragment();
    }

    private void goToTakePhotoFragment() {
        // A fresh take fragment is created for each visit.
        this.toFragment(R.id.activity_verification_frame, new PhotoVerifyTakeFragment(), true);
    }

    private void selectPhoto() {
        // REQ_SELECT_PHOTO must match the check in onActivityResult.
        PhotoManager.getInstance().selectPhoto((BaseActivity)getActivity(), Constants.REQ_SELECT_PHOTO, this);
    }

    @Override
    public void onActivityResult(int requestCode, Intent data) {
        // Only the request code is checked. data must be non-null, with a URI that GalleryUtil can
        // turn into a file path, since that path feeds new File directly.
        if (requestCode == Constants.REQ_SELECT_PHOTO) {
            String path = GalleryUtil.getPath(getActivity(), data.getData());
            uploadVerifyPhoto(new File(path));
        }
    }

    private void uploadVerifyPhoto(File uploadFile) {
        RequestParams params = new RequestParams();
        params.put("type", 3);
        // The "photo" field names the form key under which the file is attached.
        params.put("photo", VERIFY_PHOTO_FILE);
        try {
            // A file that cannot be added raises an IOException here, which is only logged.
            params.put(VERIFY_PHOTO_FILE, uploadFile);
        } catch (IOException e) {
            Log.e(TAG, "Load verify photo file failed.", e);
        }
        NetClient.getInstance().submitRequest(getActivity(), "base/upload_img", params, new NetClient.OnJsonHttpResponseCallBack() {
            @Override
            public void onFail(JSONObject jsonObject) {
                Log.e(TAG, "Upload verify photo failed: " + jsonObject);
                // Failure shows a fixed message regardless of the server's reply.
                DialogFactory.showVerifyResultDialog(getActivity(), false, "The picture is too vague.", null);
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                // 2: verification pending
                UserInfoHolder.getInstance().getProfile().setVerifyStatus(2);
                // Status 2 is written both to the shared profile and to the "profile" preferences,
                // so the guide screen reads the updated value.
                BBWooApp.getSharedPrefUtil().updatePreference("profile", "verify_status", 2);
                DialogFactory.showVerifyResultDialog(getActivity(), true, getResources().getString(R.string.verify_success_tip),null);
            }

            @Override
            public void onCancel() {
            }
        });
    }
}
