/*
 * Second sign-up page: it collects birthday, gender, location and a cropped avatar, then writes
 * them into SignUpActivity's RegInfo and moves to the SignUpLastFragment created with it. Each
 * field opens a picker from its touch listener, and every change calls onTextChange, which marks
 * the done button ready once all four are present. On creation it restores earlier values from
 * RegInfo. If no location is stored, it asks the app location manager for one, which arrives
 * through onLocationReceived. A photo taken or picked comes back through onActivityResult, is sent
 * to cropping, and the crop result sets isPhotoReady.
 */
package com.galdenix.bbwoo.presentation.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.galdenix.bbwoo.BBWooApp;
import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.data.LocInfo;
import com.galdenix.bbwoo.data.LocNode;
import com.galdenix.bbwoo.data.RegInfo;
import com.galdenix.bbwoo.location.AppLocationManager;
import com.galdenix.bbwoo.presentation.activity.SignUpActivity;
import com.galdenix.bbwoo.presentation.activity.base.BaseActivity;
import com.galdenix.bbwoo.presentation.activity.base.OnActivityResultCallback;
import com.galdenix.bbwoo.presentation.image.ImageLoaderHelper;
import com.galdenix.bbwoo.presentation.image.PhotoManager;
import com.galdenix.bbwoo.presentation.ui.dialog.ListDialog;
import com.galdenix.bbwoo.presentation.ui.dialog.PopupMenuFactory;
import com.galdenix.bbwoo.presentation.ui.input.SmartTextInputLayout;
import com.galdenix.bbwoo.presentation.ui.snackbar.TopSnackBar;
import com.galdenix.bbwoo.util.CommonLib;
import com.galdenix.bbwoo.util.Constants;
import com.galdenix.bbwoo.util.FileUtil;
import com.galdenix.bbwoo.util.ProfileHelper;
import com.yalantis.ucrop.UCrop;

import java.io.File;

public class SignUpMoreFragment extends ToolbarFragment
    implements View.OnClickListener, SmartTextInputLayout.TextChangeListener, OnActivityResultCallback, AppLocationManager.LocationCallback {

    public static final String TAG = "SignUpMoreFragment";

    private SmartTextInputLayout locationLayout;
    private SmartTextInputLayout genderLayout;
    private SmartTextInputLayout birthdayLayout;
    private ImageView avatarImage;
    private View doneButton;

    /**
     * Gender is 1-based: 0 means not chosen, and the option at list position p is stored as p+1.
     */
    private int gender;
    private String birthday;

    /**
     * Filled from RegInfo, the location lookup or the location selector; always replaced as a
     * group of three.
     */
    LocNode country;
    LocNode state;
    LocNode city;

    /**
     * Set only by showPhoto; both onTextChange and verifyInput check it.
     */
    private boolean isPhotoReady = false;

    /**
     * Created once with this fragment, so every forward navigation reuses the same instance and
     * its typed text.
     */
    private Fragment nextFragment = new SignUpLastFragment();

    /**
     * Links the next page back to this one, so its back button returns here.
     */
    public SignUpMoreFragment(){
        ((SignUpLastFragment)nextFragment).setParentFragment(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fr_signup_page_more, container, false);
        toolbarTitleId = R.id.toolbar_title;
        mToolbar = rootView.findViewById(R.id.main_toolbar);
        initView(rootView);
        initListeners();
        return rootView;
    }

    @Override
    protected void setBackNavigation() {
        mToolbar.setNavigationOnClickListener(view ->
            toFragment(R.id.fragment_registration, parentFragment, false)
        );
    }

    @Override
    public void onStart() {
        // Registers this page as the activity's active fragment each time it starts.
        super.onStart();
        ((SignUpActivity)getActivity()).setActiveFragment(this);
    }

    private void initView(View rootView) {
        locationLayout = rootView.findViewById(R.id.sign_up_location_layout);
        genderLayout = rootView.findViewById(R.id.sign_up_gender_layout);
        birthdayLayout = rootView.findViewById(R.id.sign_up_birthday_layout);
        avatarImage = rootView.findViewById(R.id.sign_up_avatar_add);
        avatarImage.setOnClickListener(this);
        doneButton = rootView.findViewById(R.id.sign_up_button);
        doneButton.setOnClickListener(this);

        initData();
    }

    // Check if inputs already exist, restore as needed.
    private void initData(){
        RegInfo userInfo = ((SignUpActivity)getActivity()).getRegData();

        if(!CommonLib.empty(userInfo.birthday)){
            birthday = userInfo.birthday;
            birthdayLayout.setInputText(birthday);
        }

        // Only a positive gender is restored; 0 leaves the field blank.
        if(userInfo.gender > 0){
            gender = userInfo.gender;
            genderLayout.setInputText(ProfileHelper.getSexualityText(gender));
        }

        // The location lookup runs only when all three levels are empty; otherwise all three are
        // restored together, empty ones included.
        if(CommonLib.empty(userInfo.country) && CommonLib.empty(userInfo.state)
                && CommonLib.empty(userInfo.city)){
          BBWooApp.getLocationManager().callGetLocationTask(this);
        }
        else{
            country = userInfo.country;
            state = userInfo.state;
            city = userInfo.city;
            locationLayout.setInputText(ProfileHelper.getLocationDescription(country, state, city));
        }

        // A stored avatarFile means this page was completed before, so the cropped image is shown
        // again and marked ready.
        if(!CommonLib.empty(userInfo.avatarFile))
            showPhoto();
    }

    private void initListeners() {
        // Each field opens its picker on the touch's down event only, as the location field does;
        // the other events of the same tap are consumed.
        genderLayout.setInnerOnTouchListener((view, motionEvent) -> {
            if (motionEvent.getAction() != MotionEvent.ACTION_DOWN) return true;
            genderLayout.requestFocusFromTouch();
            ListDialog dialog = PopupMenuFactory.createSingleSelectPopupMenu(getActivity(),
                    getResources().getStringArray(R.array.gender_option), gender-1);
            dialog.setOnItemClickLister((item, itemView, position) -> {
                // For example, tapping position 0 stores gender 1.
                gender = position+1;
                genderLayout.setInputText(ProfileHelper.getSexualityText(gender));
                dialog.dismiss();
                onTextChange();
            });
            // Focus is cleared on any dismissal, whether or not an item was chosen.
            dialog.setOnDismissListener((dialogInterface)-> genderLayout.clearFocus());
            dialog.show();
            return true;
        });

        birthdayLayout.setInnerOnTouchListener((view, motionEvent) -> {
            if (motionEvent.getAction() != MotionEvent.ACTION_DOWN) return true;
            birthdayLayout.requestFocusFromTouch();
            // The default is written into the birthday field itself before the selector opens, and
            // serves as the selector's starting date.
            if(CommonLib.empty(birthday))
                birthday = "1983-01-01";
            PopupMenuFactory.createDateSelector(getActivity(), birthday,
                time ->{
                    birthday = time;
                    birthdayLayout.setInputText(time);
                    onTextChange();
                });

            return true;
        });

        // Unlike the other two fields, this one does not request focus before opening its
        // selector.
        locationLayout.setInnerOnTouchListener((view, motionEvent) -> {
            if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                PopupMenuFactory.createLocationSelector(getActivity(), country, state, city,
                    (locCountry, locState, locCity) -> {
                        country = locCountry;
                        state = locState;
                        city = locCity;
                        locationLayout.setInputText(ProfileHelper.getLocationDescription(country, state, city));
                        onTextChange();
                    });
            }
            return true;
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.sign_up_avatar_add:
                showPhotoAddPopupMenu();
                break;
            case R.id.sign_up_button:
                // verifyInput checks isPhotoReady first and shows the message, so the extra test
                // here adds no further case.
                if(verifyInput() && isPhotoReady)
                    goNextStep();
                break;
        }
    }

    private void showPhotoAddPopupMenu(){
        PopupMenuFactory.createPopupMenu(getActivity(), R.layout.pop_photo_options,
            (dialog, view)->{
                // The popup is closed before the camera or gallery is started.
                dialog.dismiss();
                switch (view.getId()){
                    case R.id.photo_options_take:
                        takePhoto();
                        break;
                    case R.id.photo_options_choose:
                        pickPhotoFromGallery();
                        break;
                }
            }, true).show();
    }

    private void takePhoto(){
        PhotoManager.getInstance().takePhoto((BaseActivity)getActivity(), this);
    }

    private void pickPhotoFromGallery(){
        PhotoManager.getInstance().selectPhoto((BaseActivity)getActivity(), this);
    }

    /**
     * The checks run in a fixed order (photo, birthday, gender, location) and stop at the first
     * failure, so only one message shows. They read the displayed text, not the fields.
     */
    private boolean verifyInput(){
        if(!isPhotoReady){
            TopSnackBar.make(avatarImage, R.string.avatar_empty, 0).show();
            return false;
        }

        if(CommonLib.empty(birthdayLayout.getInputText())) {
            birthdayLayout.setError(R.string.birthday_required);
            return false;
        }

        if(CommonLib.empty(genderLayout.getInputText())) {
            genderLayout.setError(R.string.gender_required);
            return false;
        }

        if(CommonLib.empty(locationLayout.getInputText())) {
            locationLayout.setError(R.string.location_required);
            return false;
        }

        return true;
    }

    // after select or take a photo.
    @Override
    public void onActivityResult(int requestCode, Intent data) {
        // Picking or taking a photo each lead into cropping, and the crop result leads to
        // showPhoto. A taken photo is read from PhotoManager's fixed capture Uri rather than from
        // data, and other request codes are ignored.
        switch (requestCode) {
            case Constants.REQ_SELECT_PHOTO: // crop the selected photo.
                PhotoManager.getInstance().cropImage((BaseActivity) getActivity(), data.getData(), this);
                break;
            case Constants.REQ_TAKE_PHOTO: // crop the photo taken.
                PhotoManager.getInstance().cropImage((BaseActivity) getActivity(),
                        PhotoManager.getTakePhotoUri(getActivity()), this);
                break;
            case UCrop.REQUEST_CROP: // crop done. show photo
                showPhoto();
                break;
        }
    }

    @Override
    public void onTextChange() {
        if(!CommonLib.empty(locationLayout.getInputText()) &&
                !CommonLib.empty(genderLayout.getInputText()) &&
                !CommonLib.empty(birthdayLayout.getInputText()) &&
                isPhotoReady)
            doneButton.setBackgroundResource(R.drawable.layout_border_main_color);
        else
            doneButton.setBackgroundResource(R.drawable.layout_border_gray);
    }

    @Override
    public void onLocationReceived(LocInfo locInfo) {
        // A null result is ignored. The result fills the fields only while country is still empty,
        // so a location the user picked before the lookup returned is kept.
        if(locInfo != null && CommonLib.empty(country)){
            country = locInfo.getCountry();
            state = locInfo.getState();
            city = locInfo.getCity();
            locationLayout.setInputText(ProfileHelper.getLocationDescription(country, state, city));
            onTextChange();
        }
    }

    private void showPhoto(){
        // The same fixed name is used in goNextStep, so the file shown here is the one later
        // uploaded.
        String imageFileName = "crop_image.jpg";
        File imgFile = FileUtil.getFile(imageFileName, getActivity());
        String imagePath = FileUtil.getFilePath(imgFile);
        // need to clear the cache because file name is the same.
        ImageLoaderHelper.clearCache();
        ImageLoaderHelper.showRoundCornerImage(getActivity(), imagePath, avatarImage,
                CommonLib.dip2px(getActivity(), 10), R.drawable.card_empty_avatar, true);
        // Marked ready as soon as the load is requested, and the done button is recoloured
        // straight away.
        isPhotoReady = true;
        onTextChange();
    }

    private void goNextStep(){
        RegInfo userInfo = ((SignUpActivity)getActivity()).getRegData();

        // Writes into the shared RegInfo, which SignUpLastFragment reads when registering and
        // initData reads if this page is built again.
        userInfo.birthday = birthday;
        userInfo.gender = gender;
        userInfo.country = country;
        userInfo.state = state;
        userInfo.city = city;

        String imageFileName = "crop_image.jpg";
        File imgFile = FileUtil.getFile(imageFileName, getActivity());
        userInfo.avatarFile = imgFile;

        // The move happens only while this fragment is showing; the data above is saved either
        // way.
        if(isShowing)
            toFragment(R.id.fragment_registration, nextFragment, true);
    }
}
