/*
 * Lets the user edit their own profile on a working copy and submit it to the server. onCreate
 * clones the profile held by UserInfoHolder into profileEdit, and initProfileItemViews fills each
 * row from that copy and routes row taps to onClick. Each picker, popup or child screen writes its
 * result into profileEdit and refreshes its row, and nothing reaches the server until Save. Save
 * checks the nickname and then calls updateProfile directly; when a cropped avatar is pending, it
 * first runs uploadHeadImage, whose success callback continues into updateProfile. A successful
 * profile request stores profileEdit back into UserInfoHolder and closes the screen with
 * RESULT_OK.
 */
package com.galdenix.bbwoo.presentation.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdenix.bbwoo.BBWooApp;
import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.UserInfoHolder;
import com.galdenix.bbwoo.data.LocNode;
import com.galdenix.bbwoo.data.Profile;
import com.galdenix.bbwoo.net.NetClient;
import com.galdenix.bbwoo.presentation.activity.base.OnActivityResultCallback;
import com.galdenix.bbwoo.presentation.activity.base.ToolbarActivity;
import com.galdenix.bbwoo.presentation.image.ImageLoaderHelper;
import com.galdenix.bbwoo.presentation.image.PhotoManager;
import com.galdenix.bbwoo.presentation.image.PhotoUtil;
import com.galdenix.bbwoo.presentation.ui.WrappedLabelLayout;
import com.galdenix.bbwoo.presentation.ui.dialog.DialogFactory;
import com.galdenix.bbwoo.presentation.ui.dialog.ListDialog;
import com.galdenix.bbwoo.presentation.ui.dialog.PopupMenuFactory;
import com.galdenix.bbwoo.presentation.ui.dialog.plus.DialogPlus;
import com.galdenix.bbwoo.util.AnimationDef;
import com.galdenix.bbwoo.util.BitmapUtil;
import com.galdenix.bbwoo.util.CommonLib;
import com.galdenix.bbwoo.util.Constants;
import com.galdenix.bbwoo.util.FileUtil;
import com.galdenix.bbwoo.util.FontCache;
import com.galdenix.bbwoo.util.ProfileHelper;
import com.galdenix.bbwoo.util.ToastUtil;
import com.loopj.android.http.RequestParams;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

/**
 * Serves as the click listener for every editable row and for the photo popup items. It is also
 * the OnActivityResultCallback that PhotoManager reports take, select and crop results to.
 */
public class ProfileEditActivity extends ToolbarActivity implements View.OnClickListener, OnActivityResultCallback {
    private static final String TAG = "ProfileEditActivity";
    /**
     * Name of the multipart field that carries the avatar file; uploadHeadImage also sends this
     * name as the value of "photo".
     */
    private static final String PHOTO_FILE = "photo_file";

    /**
     * Tags that tell showSingleSelector which field and row a picked item belongs to. They only
     * need to be distinct and have no tie to the values stored in the profile.
     */
    private static final int TYPE_GENDER = 1;
    private static final int TYPE_BODY_TYPE = 2;
    private static final int TYPE_ETHNICITY = 3;
    private static final int TYPE_EYE_COLOR= 4;
    private static final int TYPE_HAIR_COLOR = 5;
    private static final int TYPE_OCCUPATION = 6;
    private static final int TYPE_EDUCATION = 7;
    private static final int TYPE_RELATIONSHIP= 8;
    private static final int TYPE_SMOKING = 9;
    private static final int TYPE_DRINKING = 10;
    private static final int TYPE_RELIGION = 11;

    private ImageView headImageView;
    private TextView albumCountView;
    private TextView aboutMeView;
    private TextView aboutMyMatchView;
    private EditText nicknameInput;
    private TextView birthdayView;
    private TextView genderView;
    private TextView locationView;
    private TextView heightView;
    private TextView relationshipView;
    private TextView ethnicityView;
    private TextView occupationView;
    private TextView educationView;
    private TextView bodyTypeView;
    private TextView eyeColorView;
    private TextView smokingView;
    private TextView drinkingView;
    private TextView religionView;
    private TextView hairColorView;
    private WrappedLabelLayout hobbiesView;

    /**
     * Built on the first avatar tap and reused for later taps.
     */
    private DialogPlus photoPopMenu;

    /**
     * Working copy that receives all edits. The profile in UserInfoHolder keeps its loaded values
     * until a save succeeds, which is what lets back navigation compare the two.
     */
    private Profile profileEdit;
    /**
     * Set only when a crop finishes and never cleared in this class; on Save it decides whether
     * the avatar upload must run before the profile request.
     */
    private boolean isAvatarChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.at_profile_edit);

        // Clone a profile object to handle modification
        profileEdit = UserInfoHolder.getInstance().getProfile().clone();

        // The toolbar, title and right-menu ids inherited from ToolbarActivity are filled in
        // before initToolbar is called.
        toolbarId = R.id.main_toolbar;
        toolbarTitleId = R.id.toolbar_title;
        rightMenuId = R.menu.m_save;
        initToolbar(R.string.edit_profile);

        // Runs after the clone exists, because every row is filled from profileEdit.
        initProfileItemViews();
   }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // If isChanged finds a difference between the held profile and the working copy,
                // the user must confirm first. Continue leaves without saving, and Cancel only
                // closes the dialog.
                if (UserInfoHolder.getInstance().getProfile().isChanged(profileEdit)) {
                    DialogFactory.showAlertDialog(this, getResources().getString(R.string.modify_not_submit),
                            R.string.continue_t, (dialog, which) -> doBackNavigation(), R.string.cancel,
                            (dialog, which) -> {
                            });
                } else {
                    doBackNavigation();
                }
                return true;
            case R.id.action_save:
                // The checks run in order: empty nickname, then any space character. A name like
                // "Ann Lee" is therefore rejected before any upload or request starts.
                if (nicknameInput.getText() == null || nicknameInput.getText().toString().isEmpty()) {
                    DialogFactory.showAlertDialog(this, R.string.nickname_empty);
                } else if (nicknameInput.getText().toString().contains(" ")) {
                    DialogFactory.showAlertDialog(this, R.string.nickname_has_blank);
                } else if (isAvatarChanged) {
                    // With a new avatar, the upload goes first and its callback sets the nickname
                    // and saves.
                    uploadHeadImage();
                } else {
                    // Spaces were already rejected, so trim only strips leading or trailing
                    // control characters such as tabs or newlines.
                    profileEdit.setNickname(nicknameInput.getText().toString().trim());
                    updateProfile();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void initProfileItemViews() {
        headImageView = findViewById(R.id.profile_edit_avatar);
        // The first avatar comes from a URL that PhotoUtil builds from the stored head image, the
        // AVATAR type and the user id, with empty_head_img as the placeholder.
        ImageLoaderHelper.showCircleImage(this, PhotoUtil.getImageUrl(profileEdit.getHeadImage(),
                PhotoUtil.AVATAR, profileEdit.getId()), headImageView,
                R.drawable.empty_head_img, false);
        findViewById(R.id.profile_edit_avatar_frame).setOnClickListener(this);

        albumCountView = findViewById(R.id.profile_edit_album_count);
        // The count is passed twice: once to choose the plural form and once as the format
        // argument. With 3 photos, for example, the form for 3 is chosen and filled with 3.
        albumCountView.setText(getResources().getQuantityString(R.plurals.photos,
                profileEdit.getPublicPhotoList().size(), profileEdit.getPublicPhotoList().size()));
        findViewById(R.id.profile_edit_album_frame).setOnClickListener(this);

        aboutMeView = findViewById(R.id.profile_edit_about_me);
        // A value that CommonLib.empty reports as empty shows as a blank row.
        aboutMeView.setText(CommonLib.empty(profileEdit.getAboutMe()) ? "" : profileEdit.getAboutMe());
        findViewById(R.id.profile_edit_about_me_frame).setOnClickListener(this);

        aboutMyMatchView = findViewById(R.id.profile_edit_about_my_match);
        aboutMyMatchView.setText(CommonLib.empty(profileEdit.getAboutMyMatch()) ? "" : profileEdit.getAboutMyMatch());
        findViewById(R.id.profile_edit_about_my_match_frame).setOnClickListener(this);

        nicknameInput = findViewById(R.id.profile_edit_nickname);
        nicknameInput.setTypeface(FontCache.getTypeface("bustr_normal.ttf", this));
        nicknameInput.setText(profileEdit.getNickname());

        birthdayView = findViewById(R.id.profile_edit_birthday_text);
        birthdayView.setText(profileEdit.getBirthday());
        findViewById(R.id.profile_edit_birthday_frame).setOnClickListener(this);

        genderView = findViewById(R.id.profile_edit_gender_text);
        // Gender text is always requested from ProfileHelper, even for 0, unlike the single-choice
        // rows below.
        genderView.setText(ProfileHelper.getSexualityText(profileEdit.getGender()));
        findViewById(R.id.profile_edit_gender_frame).setOnClickListener(this);

        locationView = findViewById(R.id.profile_edit_location_text);
        locationView.setText(ProfileHelper.getSimpleLocation(profileEdit));
        findViewById(R.id.profile_edit_location_frame).setOnClickListener(this);

        heightView = findViewById(R.id.profile_edit_height_text);
        heightView.setText(ProfileHelper.getHeightWeightString(profileEdit.getHeight(), profileEdit.getWeight()));
        findViewById(R.id.profile_edit_height_frame).setOnClickListener(this);

        relationshipView = findViewById(R.id.profile_edit_relationship_text);
        // Stored choices are 1-based and 0 means not set, which leaves the row blank instead of
        // asking ProfileHelper for text. The rows that follow use the same rule.
        relationshipView.setText(profileEdit.getRelationship() > 0 ?
                ProfileHelper.getRelationshipText(profileEdit.getRelationship()) : "");
        findViewById(R.id.profile_edit_relationship_frame).setOnClickListener(this);

        ethnicityView = findViewById(R.id.profile_edit_ethnicity_text);
        ethnicityView.setText(profileEdit.getEthnicity() > 0 ?
                ProfileHelper.getEthnicityText(profileEdit.getEthnicity()) : "");
        findViewById(R.id.profile_edit_ethnicity_frame).setOnClickListener(this);

        occupationView = findViewById(R.id.profile_edit_occupation_text);
        occupationView.setText(profileEdit.getOccupation() > 0 ?
                ProfileHelper.getOccupationText(profileEdit.getOccupation()) : "");
        findViewById(R.id.profile_edit_occupation_frame).setOnClickListener(this);

        educationView = findViewById(R.id.profile_edit_education_text);
        educationView.setText(profileEdit.getEducation() > 0 ?
                ProfileHelper.getEducationText(profileEdit.getEducation()) : "");
        findViewById(R.id.profile_edit_education_frame).setOnClickListener(this);

        bodyTypeView = findViewById(R.id.profile_edit_body_type_text);
        bodyTypeView.setText(profileEdit.getBodyType() > 0 ?
                ProfileHelper.getBodyTypeText(profileEdit.getBodyType()) : "");
        findViewById(R.id.profile_edit_body_type_frame).setOnClickListener(this);

        eyeColorView = findViewById(R.id.profile_edit_eye_color_text);
        eyeColorView.setText(profileEdit.getEyeColor() > 0 ?
                ProfileHelper.getEyeColorText(profileEdit.getEyeColor()) : "");
        findViewById(R.id.profile_edit_eye_color_frame).setOnClickListener(this);

        hairColorView = findViewById(R.id.profile_edit_hair_color_text);
        hairColorView.setText(profileEdit.getHairColor() > 0 ?
                ProfileHelper.getHairColorText(profileEdit.getHairColor()) : "");
        findViewById(R.id.profile_edit_hair_color_frame).setOnClickListener(this);

        smokingView = findViewById(R.id.profile_edit_smoking_text);
        smokingView.setText(profileEdit.getSmoking() > 0 ?
                ProfileHelper.getSmokingText(profileEdit.getSmoking()) : "");
        findViewById(R.id.profile_edit_smoking_frame).setOnClickListener(this);

        drinkingView = findViewById(R.id.profile_edit_drinking_text);
        drinkingView.setText(profileEdit.getDrinking() > 0 ?
                ProfileHelper.getDrinkingText(profileEdit.getDrinking()) : "");
        findViewById(R.id.profile_edit_drinking_frame).setOnClickListener(this);

        religionView = findViewById(R.id.profile_edit_religion_text);
        religionView.setText(profileEdit.getReligion() > 0 ?
                ProfileHelper.getReligionText(profileEdit.getReligion()) : "");
        findViewById(R.id.profile_edit_religion_frame).setOnClickListener(this);

        hobbiesView = findViewById(R.id.profile_edit_hobbies_values);
        // The stored hobby long is turned into label strings by ProfileHelper and shown as fixed
        // labels.
        hobbiesView.setStaticLabels(ProfileHelper.getHobbyStringArray(profileEdit.getHobby()));
        findViewById(R.id.profile_edit_hobbies_frame).setOnClickListener(this);
    }

    private void showPhotoPopMenu() {
        if (photoPopMenu == null) {
            // Tapping an item closes the popup and passes the item view to onClick, where the
            // photo_options_take and photo_options_choose cases start the camera or the gallery.
            photoPopMenu = PopupMenuFactory.createPopupMenu(this, R.layout.pop_photo_options, (featurePane, view) -> {
                featurePane.dismiss();
                onClick(view);
            }, true);
        }
        photoPopMenu.show();
    }

    @Override
    public void onClick(View v) {
        Intent intent;

        // Single-choice rows go through showSingleSelector with their option array, field tag and
        // current value. Text, hobby and album rows open child screens, and their results return
        // to onActivityResult under the matching request code.
        switch (v.getId()) {
            case R.id.profile_edit_gender_frame:
                showSingleSelector(R.array.gender_option, TYPE_GENDER, profileEdit.getGender());
                return;
            case R.id.profile_edit_height_frame:
                showHeightWeightSelector(profileEdit.getHeight(), profileEdit.getWeight());
                return;
            case R.id.profile_edit_relationship_frame:
                showSingleSelector(R.array.relationship_status, TYPE_RELATIONSHIP, profileEdit.getRelationship());
                return;
            case R.id.profile_edit_ethnicity_frame:
                showSingleSelector(R.array.ethnicity_list, TYPE_ETHNICITY, profileEdit.getEthnicity());
                return;
            case R.id.profile_edit_occupation_frame:
                showSingleSelector(R.array.occupation_list, TYPE_OCCUPATION, profileEdit.getOccupation());
                return;
            case R.id.profile_edit_education_frame:
                showSingleSelector(R.array.education_list, TYPE_EDUCATION, profileEdit.getEducation());
                return;
            case R.id.profile_edit_body_type_frame:
                showSingleSelector(R.array.body_type, TYPE_BODY_TYPE, profileEdit.getBodyType());
                return;
            case R.id.profile_edit_eye_color_frame:
                showSingleSelector(R.array.eye_color, TYPE_EYE_COLOR, profileEdit.getEyeColor());
                return;
            case R.id.profile_edit_hair_color_frame:
                showSingleSelector(R.array.hair_color, TYPE_HAIR_COLOR, profileEdit.getHairColor());
                return;
            case R.id.profile_edit_smoking_frame:
                showSingleSelector(R.array.smoking_list, TYPE_SMOKING, profileEdit.getSmoking());
                return;
            case R.id.profile_edit_drinking_frame:
                showSingleSelector(R.array.drinking_list, TYPE_DRINKING, profileEdit.getDrinking());
                return;
            case R.id.profile_edit_religion_frame:
                showSingleSelector(R.array.religion_list, TYPE_RELIGION, profileEdit.getReligion());
                return;
            case R.id.profile_edit_hobbies_frame:
                intent = new Intent(this, HobbySettingActivity.class);
                intent.putExtra("hobby", profileEdit.getHobby());
                // The current hobby value is sent so the child screen can start from it; the new
                // value comes back under the same "hobby" key.
                startNextActivityForResult(intent, Constants.REQ_HOBBIES, AnimationDef.ANIMATOR_ORIENTATION_UP_DOWN);
                return;
            case R.id.profile_edit_avatar_frame:
                showPhotoPopMenu();
                return;
            case R.id.photo_options_take:
                takePhoto();
                return;
            case R.id.photo_options_choose:
                selectPhoto();
                return;
            case R.id.profile_edit_about_me_frame:
                intent = new Intent(this, ProfileAboutEditActivity.class);
                // Title and tip are sent as resource ids and the current text as a string. Both
                // about screens use this activity and are told apart only by request code.
                intent.putExtra("title", R.string.about_me);
                intent.putExtra("tip", R.string.intro_you_self);
                intent.putExtra("text", profileEdit.getAboutMe());
                startNextActivityForResult(intent, Constants.REQ_ABOUT_ME, AnimationDef.ANIMATOR_ORIENTATION_UP_DOWN);
                return;
            case R.id.profile_edit_about_my_match_frame:
                intent = new Intent(this, ProfileAboutEditActivity.class);
                intent.putExtra("title", R.string.about_my_match);
                intent.putExtra("tip", R.string.intro_my_match);
                intent.putExtra("text", profileEdit.getAboutMyMatch());
                startNextActivityForResult(intent, Constants.REQ_ABOUT_MY_MATCH, AnimationDef.ANIMATOR_ORIENTATION_UP_DOWN);
                return;
            case R.id.profile_edit_birthday_frame:
                // The chosen date is written straight into the copy and the row without further
                // checks here.
                PopupMenuFactory.createDateSelector(this, profileEdit.getBirthday(), birthday -> {
                    profileEdit.setBirthday(birthday);
                    birthdayView.setText(birthday);
                });
                return;
            case R.id.profile_edit_location_frame:
                showLocationSelector(profileEdit.getCountry(), profileEdit.getDistrict(), profileEdit.getCity());
                return;
            case R.id.profile_edit_album_frame:
                intent = new Intent(this, ProfileAlbumActivity.class);
                // No data is passed. On return, the count is read again from the profile in
                // UserInfoHolder rather than from profileEdit.
                startNextActivityForResult(intent, Constants.REQ_ALBUM_EDIT, AnimationDef.ANIMATOR_ORIENTATION_LEFT_RIGHT);
                return;
        }
    }

    /**
     * Both values are replaced together and the row is rebuilt from both, so changing only the
     * height still redraws the combined text.
     */
    private void showHeightWeightSelector(int height, int weight) {
        PopupMenuFactory.createHeightWeightSelector(this, height, weight,
                (newHeight, newWeight) -> {
            profileEdit.setHeight(newHeight);
            profileEdit.setWeight(newWeight);
            heightView.setText(ProfileHelper.getHeightWeightString(
                    profileEdit.getHeight(), profileEdit.getWeight()));
        });
    }

    /**
     * The popup's three levels map onto the copy's country, district and city; the state level is
     * stored as the district.
     */
    private void showLocationSelector(LocNode country, LocNode state, LocNode city) {
        PopupMenuFactory.createLocationSelector(this, country, state, city,
                (newCountry, newState, newCity) -> {
            profileEdit.setCountry(newCountry);
            profileEdit.setDistrict(newState);
            profileEdit.setCity(newCity);
            locationView.setText(ProfileHelper.getSimpleLocation(profileEdit));
        });
    }

    /**
     * Stored values are 1-based and list positions are 0-based, so the current value is shifted
     * down to preselect and the picked position is shifted up to store. For example, a stored
     * religion of 3 preselects position 2, and tapping position 0 stores 1. An unset value of 0
     * passes -1 as the preselected position.
     */
    private void showSingleSelector(int arrayId, int type, int curValue) {
        final ListDialog dialog = PopupMenuFactory.createSingleSelectPopupMenu(this,
                getResources().getStringArray(arrayId), curValue - 1);
        dialog.setOnItemClickLister((item, view, position) -> {
            switch (type) {
                case TYPE_GENDER:
                    profileEdit.setGender(position + 1);
                    genderView.setText(ProfileHelper.getSexualityText(profileEdit.getGender()));
                    break;
                case TYPE_RELATIONSHIP:
                    profileEdit.setRelationship(position + 1);
                    relationshipView.setText(ProfileHelper.getRelationshipText(profileEdit.getRelationship()));
                    break;
                case TYPE_ETHNICITY:
                    profileEdit.setEthnicity(position + 1);
                    ethnicityView.setText(ProfileHelper.getEthnicityText(profileEdit.getEthnicity()));
                    break;
                case TYPE_OCCUPATION:
                    profileEdit.setOccupation(position + 1);
                    occupationView.setText(ProfileHelper.getOccupationText(profileEdit.getOccupation()));
                    break;
                case TYPE_EDUCATION:
                    profileEdit.setEducation(position + 1);
                    educationView.setText(ProfileHelper.getEducationText(profileEdit.getEducation()));
                    break;
                case TYPE_BODY_TYPE:
                    profileEdit.setBodyType(position + 1);
                    bodyTypeView.setText(ProfileHelper.getBodyTypeText(profileEdit.getBodyType()));
                    break;
                case TYPE_EYE_COLOR:
                    profileEdit.setEyeColor(position + 1);
                    eyeColorView.setText(ProfileHelper.getEyeColorText(profileEdit.getEyeColor()));
                    break;
                case TYPE_HAIR_COLOR:
                    profileEdit.setHairColor(position + 1);
                    hairColorView.setText(ProfileHelper.getHairColorText(profileEdit.getHairColor()));
                    break;
                case TYPE_SMOKING:
                    profileEdit.setSmoking(position + 1);
                    smokingView.setText(ProfileHelper.getSmokingText(profileEdit.getSmoking()));
                    break;
                case TYPE_DRINKING:
                    profileEdit.setDrinking(position + 1);
                    drinkingView.setText(ProfileHelper.getDrinkingText(profileEdit.getDrinking()));
                    break;
                case TYPE_RELIGION:
                    profileEdit.setReligion(position + 1);
                    religionView.setText(ProfileHelper.getReligionText(profileEdit.getReligion()));
                    break;
            }
            // The dialog closes after every pick, including one whose type matches no case.
            dialog.dismiss();
        });

        dialog.show();
    }

    private void takePhoto() {
        // Results come back through the two-argument onActivityResult below, because this activity
        // is passed as the callback.
        PhotoManager.getInstance().takePhoto(this, Constants.REQ_TAKE_PHOTO, this);
    }

    private void selectPhoto() {
        PhotoManager.getInstance().selectPhoto(this, Constants.REQ_SELECT_PHOTO, this);
    }

    @Override
    public void onActivityResult(int requestCode, Intent data) {
        switch (requestCode) {
            case Constants.REQ_TAKE_PHOTO:
                PhotoManager.getInstance().cropImage(this, PhotoManager.getTakePhotoUri(this), this);
                break;
            case Constants.REQ_SELECT_PHOTO:
                PhotoManager.getInstance().cropImage(this, data.getData(), this);
                break;
            case UCrop.REQUEST_CROP:
                // Crop finished
                File file = FileUtil.getFile("crop_image.jpg", this);
                // Display image
                ImageLoaderHelper.clearCache();
                // The preview reads the same fixed crop_image.jpg that uploadHeadImage later
                // sends, so a second crop replaces the first before anything is uploaded.
                ImageLoaderHelper.showCircleImage(this, FileUtil.getFilePath(file), headImageView,
                        R.drawable.empty_head_img, true);
                // Only the preview changes at this point; the upload waits for Save.
                isAvatarChanged = true;
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed child screen leaves the copy and the rows untouched.
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case Constants.REQ_ABOUT_ME: {
                String aboutInfo = data.getStringExtra("text");
                profileEdit.setAboutMe(aboutInfo);
                aboutMeView.setText(aboutInfo);
                break;
            }
            case Constants.REQ_ABOUT_MY_MATCH: {
                String aboutInfo = data.getStringExtra("text");
                profileEdit.setAboutMyMatch(aboutInfo);
                aboutMyMatchView.setText(aboutInfo);
                break;
            }
            case Constants.REQ_HOBBIES:
                // If the extra is missing, the hobby falls back to 0.
                profileEdit.setHobby(data.getLongExtra("hobby", 0));
                hobbiesView.setStaticLabels(ProfileHelper.getHobbyStringArray(profileEdit.getHobby()));
                break;
            case Constants.REQ_ALBUM_EDIT:
                // The count is read from the held profile, not from profileEdit. updateProfile
                // later copies this same list into profileEdit before saving.
                int photoCount = UserInfoHolder.getInstance().getProfile().getPublicPhotoList().size();
                albumCountView.setText(getResources().getQuantityString(R.plurals.photos, photoCount, photoCount));
                break;
            case Constants.REQ_LOCATION:
                // The keys country, state and city map to country, district and city, the same
                // mapping showLocationSelector uses.
                profileEdit.setCountry((LocNode) data.getSerializableExtra("country"));
                profileEdit.setDistrict((LocNode) data.getSerializableExtra("state"));
                profileEdit.setCity((LocNode) data.getSerializableExtra("city"));
                locationView.setText(ProfileHelper.getSimpleLocation(profileEdit));
        }
    }

    private void uploadHeadImage() {
        RequestParams params = new RequestParams();
        params.put("type", PhotoUtil.AVATAR);
        // Tells the server which multipart field holds the file: the value is the PHOTO_FILE name
        // used by the put below.
        params.put("photo", PHOTO_FILE);

        File file = FileUtil.getFile("crop_image.jpg", this);
        // Compression runs on the crop file at the same path the preview uses, before the file is
        // attached.
        BitmapUtil.compressBitmapFileForUpload(file);

        try {
            params.put(PHOTO_FILE, file);
        } catch (IOException ex) {
            Log.e(TAG, "Load image file failed.", ex);
        }

        NetClient.getInstance().submitRequest(this, "base/upload_img", params,
                new NetClient.OnJsonHttpResponseCallBack() {
            @Override
            public void onSuccess(JSONObject response) {
                // optString returns an empty string when the response has no photo field, and that
                // value is still stored as the head image.
                String headImage = response.optString("photo");

                updateLocalHeadImage(headImage);
                // The nickname is read when the upload returns, not when Save was tapped, so later
                // typing is included.
                profileEdit.setNickname(nicknameInput.getText().toString().trim());
                updateProfile();
            }

            @Override
            public void onFail(JSONObject response) {
                // On failure nothing is saved and no profile request is made. isAvatarChanged
                // stays true, so the next Save tries the upload again.
                Log.e(TAG, "Upload image file failed." + response);
            }

            @Override
            public void onCancel() {
            }
        });
    }

    private void updateLocalHeadImage(final String photo) {
        // The new path is written to both the copy and the shared preferences before updateProfile
        // runs. The preference therefore keeps it even if the profile request then fails.
        profileEdit.setHeadImage(photo);
        BBWooApp.getSharedPrefUtil().updatePreference("profile", "headimg", photo);
    }

    private void updateProfile() {
        // Text fields and gender are always sent. Height, weight and the other numeric choices are
        // left out while they are 0 or less, so an unset choice is never sent as 0.
        RequestParams params = new RequestParams();
        params.put("uid", profileEdit.getId());
        params.put("headimg", profileEdit.getHeadImage());
        params.put("about_me", profileEdit.getAboutMe());
        params.put("about_my_match", profileEdit.getAboutMyMatch());
        params.put("nickname", profileEdit.getNickname());
        params.put("birthday", profileEdit.getBirthday());
        params.put("gender", profileEdit.getGender());
        if (profileEdit.getHeight() > 0) {
            params.put("height", profileEdit.getHeight());
        }
        if (profileEdit.getWeight() > 0) {
            params.put("weight", profileEdit.getWeight());
        }
        if (profileEdit.getBodyType() > 0) {
            params.put("body_type", profileEdit.getBodyType());
        }
        if (profileEdit.getEthnicity() > 0) {
            params.put("ethnicity", profileEdit.getEthnicity());
        }
        if (profileEdit.getEyeColor() > 0) {
            params.put("eye_color", profileEdit.getEyeColor());
        }
        if (profileEdit.getHairColor() > 0) {
            params.put("hair_color", profileEdit.getHairColor());
        }
        if (profileEdit.getOccupation() > 0) {
            params.put("occupation", profileEdit.getOccupation());
        }
        if (profileEdit.getEducation() > 0) {
            params.put("education", profileEdit.getEducation());
        }
        if (profileEdit.getRelationship() > 0) {
            params.put("relationship_status", profileEdit.getRelationship());
        }
        if (profileEdit.getSmoking() > 0) {
            params.put("smoking", profileEdit.getSmoking());
        }
        if (profileEdit.getDrinking() > 0) {
            params.put("drinking", profileEdit.getDrinking());
        }
        if (profileEdit.getReligion() > 0) {
            params.put("religion", profileEdit.getReligion());
        }
        // Sent as the decimal string of the long; a hobby of 5, for example, is sent as "5".
        params.put("hobby", Long.toString(profileEdit.getHobby()));
        Log.i(TAG, "Update hobby to " + profileEdit.getHobby());
        // A missing location level is sent as an empty string rather than left out; the district
        // goes under the "state" key.
        params.put("country", profileEdit.getCountry() != null ? profileEdit.getCountry().id : "");
        params.put("state", profileEdit.getDistrict() != null ? profileEdit.getDistrict().id : "");
        params.put("city", profileEdit.getCity() != null ? profileEdit.getCity().id : "");

        NetClient.getInstance().submitRequest(this, "base/profile", params,
                new NetClient.OnJsonHttpResponseCallBack() {
            @Override
            public void onSuccess(JSONObject response) {
                // The photo list is taken from the held profile, so the saved profile carries the
                // same list the album count is read from.
                profileEdit.setPublicPhotoList(UserInfoHolder.getInstance().getProfile().getPublicPhotoList());
                // The copy replaces the held profile only after the server accepts the request.
                UserInfoHolder.getInstance().saveProfile(profileEdit);
                ToastUtil.showLong(R.string.profile_saved);
                // RESULT_OK tells the calling screen that the profile was saved.
                setResult(RESULT_OK);
                finishAndBack();
            }

            @Override
            public void onFail(JSONObject response) {
                // A failed request is only logged. The copy and the open screen keep the user's
                // edits, so Save can be tapped again.
                Log.e(TAG, "Update profile info failed" + response);
            }

            @Override
            public void onCancel() {

            }
        });
    }
}
