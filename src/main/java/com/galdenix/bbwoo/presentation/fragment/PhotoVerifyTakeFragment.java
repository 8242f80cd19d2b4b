/*
 * Runs a live preview with the legacy android.hardware.Camera API and captures the verification
 * photo. onResume opens the front camera, and initCamera puts a new SurfaceView into the camera
 * frame. The surface callbacks then set a 90 degree display orientation, choose a focus mode and a
 * 16:9 preview size, and start the preview on that surface. onPause releases the camera, so each
 * resume opens it again. The shutter sends the JPEG bytes and the current facing to the confirm
 * screen, with this fragment as its parent so that retake comes back here.
 */
package com.galdenix.bbwoo.presentation.fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.permission.PermissionHelper;
import com.galdenix.bbwoo.util.Constants;

import java.io.IOException;
import java.util.List;

public class PhotoVerifyTakeFragment extends Fragment implements SurfaceHolder.Callback, View.OnClickListener {
    private static final String TAG = "VerifyPhotoTake";

    private Camera camera;
    private SurfaceView surfaceView;
    private Fragment parentFragment;
    private RelativeLayout caremaFrame;
    /**
     * Facing of the open camera, changed only when initCamera finds a matching camera.
     * toggleCamera reads it to pick the other side, and the confirm screen uses it to choose the
     * rotation direction.
     */
    private int curCameraType = Camera.CameraInfo.CAMERA_FACING_FRONT;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fr_photo_verify_take, container, false);
        Log.i(TAG, "on create view");
        initView(view);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG, "pause preview");
        // Releasing here frees the camera while this screen is hidden; onResume reopens it because
        // camera is then null.
        releaseCameraAndPreview();
    }

    @Override
    public void onClick(View v) {
        FragmentTransaction transaction = null;
        switch (v.getId()) {
            case R.id.photo_verify_take_button:
                takePicture();
                break;
            case R.id.photo_verify_take_change_camera:
                toggleCamera();
                break;
            case R.id.photo_verify_take_close:
                transaction = getFragmentManager().beginTransaction();
                // Close swaps in a new intro fragment, and the transaction adds nothing to the
                // back stack.
                transaction.replace(R.id.activity_verification_frame, new PhotoVerifyIntroFragment());
                transaction.commit();
                break;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Parameters are applied before the surface is attached as the preview display.
            refreshCamera();
            if (camera != null) {
                camera.setPreviewDisplay(surfaceView.getHolder());
                camera.startPreview();
            }
        } catch (IOException ex) {
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (surfaceView.getHolder().getSurface() == null) {
            return;
        }
        try {
            // Ignored: the preview may not be running
            camera.stopPreview();
        } catch (Exception e) {
        }
        // The preview is stopped before refreshCamera because the camera does not accept a new
        // preview size while previewing. Afterwards the preview restarts on the resized surface.
        refreshCamera();
        try {
            camera.setPreviewDisplay(surfaceView.getHolder());
            camera.startPreview();
        } catch (Exception e) {
            Log.e(TAG, "Error starting camera preview: " + e.getMessage());
        }

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    public void setParentFragment(Fragment parentFragment) {
        this.parentFragment = parentFragment;
    }

    private void initView(View view) {
        caremaFrame = view.findViewById(R.id.photo_verify_take_camera);
        view.findViewById(R.id.photo_verify_take_button).setOnClickListener(this);
        view.findViewById(R.id.photo_verify_take_close).setOnClickListener(this);
        view.findViewById(R.id.photo_verify_take_change_camera).setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // After onPause camera is always null, so a normal resume takes this branch and opens the
        // front camera, whichever side was in use before.
        if (camera == null) {
            initCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
        } else {
            try {
                Log.i(TAG, "resume start preview");
                camera.setPreviewDisplay(surfaceView.getHolder());
                camera.startPreview();
            } catch (Exception e) {
                Log.e(TAG, "Error starting camera preview: " + e.getMessage());
            }
        }
    }

    private void initCamera(int cameraType) {
        if (checkCameraHardware()) {
            int numberOfCameras = Camera.getNumberOfCameras();
            // -1 means no camera has the requested facing; then nothing changes, and any open
            // camera keeps running.
            int cameraID = -1;
            for (int i = 0; i < numberOfCameras; i++) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(i, info);
                if (info.facing == cameraType) {
                    cameraID = i;
                    curCameraType = cameraType;
                    break;
                }
            }
            if (cameraID >= 0 && safeCameraOpen(cameraID)) {
                // The preview starts before any surface exists; the surface callbacks attach the
                // display and restart it once the new SurfaceView is laid out.
                camera.startPreview();
                initSurfaceView();
                // Any previous SurfaceView is dropped, so a camera switch builds the preview
                // surface anew.
                caremaFrame.removeAllViews();
                caremaFrame.addView(surfaceView);
            }
        }
    }

    private void initSurfaceView() {
        surfaceView = new SurfaceView(getActivity());
        RelativeLayout.LayoutParams preview = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        surfaceView.setLayoutParams(preview);
        surfaceView.getHolder().addCallback(this);
    }

    /**
     * facing holds the camera index chosen by initCamera. The old camera is released first,
     * because a camera cannot be opened twice. If permission is not granted, camera stays null and
     * false is returned; a failing Camera.open is caught and also yields false.
     */
    private boolean safeCameraOpen(final int facing) {
        boolean qOpened = false;
        try {
            releaseCameraAndPreview();
            if (PermissionHelper.checkAndRequestPermission(getActivity(), Manifest.permission.CAMERA,
                    R.string.image_pick_perm_deny_tip, Constants.REQ_PERMISSION)) {
                camera = Camera.open(facing);
            }
            qOpened = (camera != null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return qOpened;
    }

    private void releaseCameraAndPreview() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void refreshCamera() {
        if (camera != null) {
            surfaceView.requestLayout();
            // This turns only the on-screen preview for portrait. The captured JPEG bytes keep the
            // sensor orientation, which is why the confirm screen rotates them.
            camera.setDisplayOrientation(90);
            // set Camera parameters
            camera.setParameters(settingParameters());
        }
    }

    private Camera.Parameters settingParameters() {
        // get Camera parameters
        Camera.Parameters parameters = camera.getParameters();
        List<String> focusModes = parameters.getSupportedFocusModes();
        // Auto focus only when continuous is not supported: auto mode focuses only when autoFocus
        // is called, which this screen never does, while continuous keeps the picture in focus.
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        Camera.Size calPreviewSize = null;
        List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
        // The last 16:9 size in the list wins, and the picture size is set to match it when the
        // camera can take pictures of that size. With no 16:9 size, the default sizes stay.
        for (Camera.Size tempSize : supportedPreviewSizes) {
            if (isGoodSize(tempSize)) {
                calPreviewSize = tempSize;
                Log.i(TAG, "Set preview size width=" + calPreviewSize.width + " height=" + calPreviewSize.height);
                parameters.setPreviewSize(calPreviewSize.width, calPreviewSize.height);
            }
        }
        // Camera.Size equality compares width and height, so this looks for a picture size with
        // the same dimensions. If there is none, the camera keeps its default picture size.
        if (calPreviewSize != null && parameters.getSupportedPictureSizes().contains(calPreviewSize)) {
            parameters.setPictureSize(calPreviewSize.width, calPreviewSize.height);
        }
        return parameters;
    }

    private boolean isGoodSize(Camera.Size size) {
        // Cross-multiplying tests for a 16:9 ratio without division: 1920x1080 gives 17280 on both
        // sides and passes, while 1280x960 gives 11520 against 15360 and fails.
        if (size.width * 9 == size.height * 16) {
            return true;
        }
        return false;
    }

    private void toggleCamera() {
        if (curCameraType == Camera.CameraInfo.CAMERA_FACING_BACK) {
            initCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
        } else {
            initCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
        }
    }

    private boolean checkCameraHardware() {
        return getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    private void takePicture() {
        // camera must be open. The shutter and raw callbacks are null, so only the JPEG data is
        // delivered.
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                Bundle bundle = new Bundle();
                bundle.putByteArray("photo", data);
                bundle.putInt("type", curCameraType);
                PhotoVerifyConfirmFragment confirmFragment = PhotoVerifyConfirmFragment.newInstance(bundle);
                // This fragment becomes the confirm screen's parent, which is where its retake and
                // back buttons return.
                confirmFragment.setParentFragment(PhotoVerifyTakeFragment.this);
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.activity_verification_frame, confirmFragment);
                transaction.commit();
            }
        });
    }
}
