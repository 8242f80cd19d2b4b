/*
 * Collects the two free-text answers on the last sign-up page and then registers the account.
 * registerUser reads the RegInfo that SignUpActivity holds, which earlier pages filled in. It
 * prepares the avatar file and posts it, with the account fields, to base/sign_up. When the reply
 * carries both user_id and token, tasksAfterSignUp saves the credentials. Unless a VPN is active,
 * it then sets the session, stores a local Profile, sends the two texts to base/profile, reports
 * authentication and opens HomeActivity. The submit button registers only when both texts are
 * filled, while the toolbar skip item registers whatever the texts hold.
 */
package com.galdenix.bbwoo.presentation.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.galdenix.bbwoo.BBWooApp;
import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.SessionManager;
import com.galdenix.bbwoo.UserInfoHolder;
import com.galdenix.bbwoo.data.Profile;
import com.galdenix.bbwoo.data.RegInfo;
import com.galdenix.bbwoo.im.ConversationManager;
import com.galdenix.bbwoo.net.NetClient;
import com.galdenix.bbwoo.net.NetStatusManager;
import com.galdenix.bbwoo.notification.DeviceTokenManager;
import com.galdenix.bbwoo.presentation.activity.HomeActivity;
import com.galdenix.bbwoo.presentation.activity.SignInActivity;
import com.galdenix.bbwoo.presentation.activity.SignUpActivity;
import com.galdenix.bbwoo.presentation.activity.base.BaseActivity;
import com.galdenix.bbwoo.presentation.ui.FontTextView;
import com.galdenix.bbwoo.presentation.ui.dialog.DialogFactory;
import com.galdenix.bbwoo.util.BitmapUtil;
import com.galdenix.bbwoo.util.CommonLib;
import com.galdenix.bbwoo.util.FontCache;
import com.galdenix.bbwoo.util.MD5Util;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;

import org.json.JSONObject;

public class SignUpLastFragment extends ToolbarFragment {

    public static final String TAG = "SignUpLastFragment";

    /**
     * One constant serves as both the value of the headimg field and the name of the file part
     * holding the image, so the two always match.
     */
    private static final String PHOTO_FILE = "avatar_image";

    /**
     * The counters show 500 minus the number of characters, not words: "hello" shows 495, and 502
     * characters show -2.
     */
    private static final int MAX_WORD_COUNT = 500;
    private EditText aboutMeInput;
    private TextView aboutMeWordCount;
    private EditText aboutMyMatchInput;
    private TextView aboutMyMatchWordCount;

    private FontTextView submitButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fr_signup_page_last, container, false);
        // These toolbar fields are set before setMenu() is called, and rightMenuId picks the skip
        // menu that onOptionsItemSelected handles.
        toolbarTitleId = R.id.toolbar_title;
        rightMenuId = R.menu.m_skip;
        mToolbar = rootView.findViewById(R.id.main_toolbar);

        setMenu();
        initView(rootView);
        return rootView;
    }


    @Override
    protected void setBackNavigation() {
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back goes to parentFragment, which SignUpMoreFragment sets through
                // setParentFragment when it creates this fragment.
                toFragment(R.id.fragment_registration, parentFragment, false);
            }
        });
    }

    private void initView(View rootView){
        aboutMeInput = rootView.findViewById(R.id.sign_up_about_me);
        aboutMeInput.setTypeface(FontCache.getTypeface("bustr_normal.ttf", getActivity()));
        aboutMeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The watcher runs after every edit, so the submit button colour and the counter
                // always reflect the current text of both fields.
                checkInput();
                aboutMeWordCount.setText(
                    Integer.valueOf(MAX_WORD_COUNT - s.toString().length()).toString());
            }
        });

        // This is looked up after the watcher is attached; the watcher reads it only on later
        // edits, by which time this line has run.
        aboutMeWordCount = rootView.findViewById(R.id.sign_up_about_me_count);

        aboutMyMatchInput = rootView.findViewById(R.id.sign_up_about_my_match);
        aboutMyMatchInput.setTypeface(FontCache.getTypeface("bustr_normal.ttf", getActivity()));
        aboutMyMatchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                checkInput();
                aboutMyMatchWordCount.setText(
                    Integer.valueOf(MAX_WORD_COUNT - s.toString().length()).toString());
            }
        });
        aboutMyMatchWordCount = rootView.findViewById(R.id.sign_up_about_my_match_count);

        submitButton = rootView.findViewById(R.id.sign_up_button);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is the same both-filled test as checkInput, so a tap with either field
                // empty does nothing.
                if(!CommonLib.empty(aboutMeInput.getText().toString()) &&
                        !(CommonLib.empty(aboutMyMatchInput.getText().toString())))
                    registerUser();
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Skip registers with whatever text is present, even none; createProfile then leaves out
        // the base/profile request if both texts are empty.
        if(item.getItemId()==R.id.action_skip)
            registerUser();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only changes the button background; whether a tap registers is decided again in the click
     * listener.
     */
    public void checkInput()
    {
        if(!CommonLib.empty(aboutMeInput.getText().toString()) &&
                !(CommonLib.empty(aboutMyMatchInput.getText().toString())))
            submitButton.setBackgroundResource(R.drawable.layout_border_main_color);
        else
            submitButton.setBackgroundResource(R.drawable.layout_border_gray);
    }

    private void registerUser() {
        // The fields below come from the shared RegInfo that SignUpMoreFragment and earlier pages
        // wrote.
        final RegInfo userInfo = ((SignUpActivity)getActivity()).getRegData();

        RequestParams params = new RequestParams();
        params.put("email", userInfo.email);
        // The password is sent as the output of MD5Util.getMD5_32, while createAuthToken later
        // saves the unhashed userInfo.password.
        params.put("password", MD5Util.getMD5_32(userInfo.password));
        params.put("gender", userInfo.gender);
        params.put("nickname", userInfo.nickname);
        params.put("birthday", userInfo.birthday);
        // Each location level is sent as its node id, and only when that node is not empty, so a
        // missing state or city leaves its key out.
        if(!CommonLib.empty(userInfo.country))
            params.put("country", userInfo.country.id);
        if(!CommonLib.empty(userInfo.state))
            params.put("state", userInfo.state.id);
        if(!CommonLib.empty(userInfo.city))
            params.put("city", userInfo.city.id);
        params.put("headimg", PHOTO_FILE);

        File imgFile = userInfo.avatarFile;
        // The avatar is rotated and compressed in place before it is attached. A
        // FileNotFoundException shows an alert and returns before any request is made.
        try{
            BitmapUtil.rotateBitmapFile(imgFile);
            BitmapUtil.compressBitmapFileForUpload(imgFile);
            params.put(PHOTO_FILE, imgFile);
        } catch (FileNotFoundException ex){
            DialogFactory.showAlertDialog(getActivity(), R.string.photo_upload_error);
            return;
        }

        NetClient.getInstance().submitRequest(getActivity(), "base/sign_up",
            params, new NetClient.OnJsonHttpResponseCallBack() {
            @Override
            public void onSuccess(JSONObject response) {
                // Missing keys fall back to "", so a success reply without user_id or token is
                // handled as a registration error; an empty headimg is allowed.
                String userId = response.optString("user_id", "");
                String token = response.optString("token", "");
                String photoId = response.optString("headimg", "");
                if(CommonLib.empty(userId) || CommonLib.empty(token)){
                    showErrorMessage(TAG, R.string.register_error, response);
                }else {
                    tasksAfterSignUp(userId, token, photoId);
                }
            }

            @Override
            public void onFail(JSONObject response) {
                showErrorMessage(TAG, R.string.register_error, response);
            }

            @Override
            public void onCancel() {

            }
        });
    }

    private void tasksAfterSignUp(String userId, String token, String photoId){
        // clear old conversation cache.
        ConversationManager.getInstance().clearAllConversations();

        createAuthToken();

        // With a VPN active, only the alert is shown, and its callback opens SignInActivity; the
        // session, profile, device token and auth status below are not set on this path.
        if(NetStatusManager.isVPNActive(getActivity())){
            DialogFactory.showAlertDialog(getActivity(),
                getString(R.string.turn_of_vpn), (dialog, view) ->
                ((BaseActivity)getActivity()).startNextActivity(
                        new Intent(getActivity(), SignInActivity.class)));
        }else {
            // The session token is stored ahead of the calls below that contact the server.
            SessionManager.setSessionId(token);
            createProfile(userId, photoId);
            DeviceTokenManager.sendToken(getActivity());
            BBWooApp.getAuthStatusManager().onAuthenticated();
            goNextStep();
        }
    }

    // save login credentials.
    private void createAuthToken(){
        RegInfo newUser = ((SignUpActivity)getActivity()).getRegData();
        // Saves the email with the password as entered, not the hashed form sent to base/sign_up.
        BBWooApp.getAuthStatusManager().saveAuthToken(newUser.email, newUser.password);
    }

    // create profile data and upload to server
    private void createProfile(String userId, String photoId){
        RegInfo newUser = ((SignUpActivity)getActivity()).getRegData();
        Profile profile = new Profile();
        profile.setId(userId);
        profile.setGender(newUser.gender);
        profile.setNickname(newUser.nickname);
        profile.setBirthday(newUser.birthday);
        profile.setCountry(newUser.country);
        profile.setDistrict(newUser.state);
        profile.setCity(newUser.city);
        // photoId is the headimg value from the sign-up reply and may be "".
        profile.setHeadImage(photoId);
        profile.setAboutMe(aboutMeInput.getText().toString());
        profile.setAboutMyMatch(aboutMyMatchInput.getText().toString());
        // The profile is stored locally whatever the texts hold; only the upload below depends on
        // them.
        UserInfoHolder.getInstance().saveProfile(profile);
        // The request is made if at least one text is filled, and an empty one is sent as ""; the
        // null callback means its result is not checked.
        if(!CommonLib.empty(aboutMeInput.getText().toString()) ||
                !CommonLib.empty(aboutMyMatchInput.getText().toString()))
        {
            RequestParams params = new RequestParams();
            params.put("uid", userId);
            params.put("about_me", aboutMeInput.getText().toString());
            params.put("about_my_match", aboutMyMatchInput.getText().toString());
            NetClient.getInstance().submitRequest("base/profile",
                    params, null);
        }
    }

    private void goNextStep(){
        ((BaseActivity)getActivity()).startNextActivity(new Intent(getActivity(), HomeActivity.class));
    }
}
