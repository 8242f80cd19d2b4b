/*
 * Runs a feedback form with a text box, an optional contact field and up to three photo slots, and
 * posts them all to the server's "settings/feed_back" endpoint. Tapping a slot records it as the
 * current slot, then opens a popup whose choice comes back through onClick to start the gallery or
 * the camera. The result arrives in onActivityResult, and showImage fills the current slot and
 * records its file path in imageList, which submitFeedback later reads. The current-slot fields
 * must be set before the photo flow starts, because the result handlers rely on them.
 */
package com.galdenix.bbwoo.presentation.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.net.NetClient;
import com.galdenix.bbwoo.presentation.activity.base.OnActivityResultCallback;
import com.galdenix.bbwoo.presentation.activity.base.ToolbarActivity;
import com.galdenix.bbwoo.presentation.image.ImageLoaderHelper;
import com.galdenix.bbwoo.presentation.image.PhotoManager;
import com.galdenix.bbwoo.presentation.ui.dialog.PopupMenuFactory;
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

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedbackActivity extends ToolbarActivity implements TextWatcher, View.OnClickListener, OnActivityResultCallback {

    private EditText feedbackInput;
    private EditText contactInfoView;
    private TextView feedbackCountView;
    private View confirmButton;
    private View nextImageView;
    /**
     * The frame views hold the later slots, which start out hidden and are revealed one at a time
     * as earlier slots are filled.
     */
    private View imageFrame1, imageFrame2, imageFrame3, imageDel1, imageDel2, imageDel3;
    /**
     * The current slot's image view. It is set when a take button is tapped and read when the
     * photo result comes back.
     */
    private ImageView curImageView;
    private ImageView imageView1;
    private ImageView imageView2;
    private ImageView imageView3;
    /**
     * The current slot number, 1 to 3, set by the take buttons. It picks the slot's file name and
     * its imageList key.
     */
    private int curImageIndex = 0;
    /**
     * Holds one entry per filled slot, keyed "image1" to "image3", with the local file path as the
     * value. It gives both the multipart field names and the screen_shots list sent with the
     * feedback.
     */
    private Map<String, String> imageList = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.at_feedback);
        toolbarId = R.id.main_toolbar;
        toolbarTitleId = R.id.toolbar_title;
        initToolbar(R.string.feedback);
        initView();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Touch focus is turned on only when CommonLib.empty does not report the input as empty.
        if (!CommonLib.empty(feedbackInput)) {
            feedbackInput.setFocusableInTouchMode(true);
        }
    }

    private void initView() {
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

        confirmButton = findViewById(R.id.feedback_confirm_button);
        confirmButton.setOnClickListener(this);

        findViewById(R.id.feedback_image_take_1).setOnClickListener(this);
        findViewById(R.id.feedback_image_take_2).setOnClickListener(this);
        findViewById(R.id.feedback_image_take_3).setOnClickListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        feedbackCountView.setText(Integer.valueOf(s.length()).toString());
        confirmButton.setBackgroundResource((s.length() > 0) ? R.drawable.layout_border_main_color : R.drawable.layout_border_gray);
    }

    private void showPhotoMenu() {
        // The popup's item click is passed back into onClick, where the photo_options_choose and
        // photo_options_take ids start the gallery or the camera for the slot chosen just before.
        PopupMenuFactory.createPopupMenu(this, R.layout.pop_photo_options, (dialog, view) -> {
            dialog.dismiss();
            onClick(view);

        }, true).show();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.feedback_confirm_button:
                // The button only changes colour when the text is empty, so this check is what
                // actually stops an empty submission.
                if (!CommonLib.empty(feedbackInput.getText().toString())) {
                    submitFeedback();
                }
                break;
            case R.id.feedback_image_take_1:
                curImageIndex = 1;
                curImageView = imageView1;
                // Choosing a photo for slot 1 reveals slot 2's frame, and slot 2 reveals slot 3.
                // Slot 3 has no next slot, so nothing more is revealed.
                nextImageView = imageFrame2;
                showPhotoMenu();
                break;
            case R.id.feedback_image_take_2:
                curImageIndex = 2;
                curImageView = imageView2;
                nextImageView = imageFrame3;
                showPhotoMenu();
                break;
            case R.id.feedback_image_take_3:
                curImageIndex = 3;
                curImageView = imageView3;
                nextImageView = null;
                showPhotoMenu();
                break;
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
            default:
                break;

        }
    }

    private void takePhoto() {
        // The camera is given the current slot's file name, so the REQ_TAKE_PHOTO branch in
        // onActivityResult can read the photo back from that same name.
        PhotoManager.getInstance().takePhoto(this, Constants.REQ_TAKE_PHOTO, imageFileName(), this, false);
    }

    /** The slot's own file in the app's storage, for example "feedback_image_2.jpg". */
    private String imageFileName() {
        return "feedback_image_" + curImageIndex + ".jpg";
    }

    private void selectPhoto() {
        PhotoManager.getInstance().selectPhoto(this, Constants.REQ_SELECT_PHOTO, this);
    }

    @Override
    public void onActivityResult(int requestCode, Intent data) {
        switch (requestCode) {
            case Constants.REQ_SELECT_PHOTO:
                // The picked file is copied to the slot's own file, which is rotated before being
                // shown and later uploaded, so the user's photo is left as it is.
                String localPath = PhotoManager.copyPickedPhoto(this, GalleryUtil.getPath(this, data.getData()), imageFileName());
                if (localPath == null) {
                    ToastUtil.showLong(R.string.upload_image_inaccessible);
                    break;
                }
                BitmapUtil.rotateBitmapFile(new File(localPath));
                showImage(localPath);
                break;
            case Constants.REQ_TAKE_PHOTO:
                // The camera writes to the slot's own file, so each slot keeps its own photo.
                File photo = FileUtil.getFile(imageFileName(), this);
                BitmapUtil.rotateBitmapFile(photo);
                showImage(photo.getPath());
                break;
        }
    }

    /**
     * Shows the photo in the current slot and records its path under "image" plus the slot number.
     * Filling the same slot again replaces the earlier path, so each slot sends at most one file.
     */
    private void showImage(String photoUrl) {
        ImageLoaderHelper.showRoundCornerImage(this, FileUtil.getFilePath(photoUrl), curImageView, 0, R.drawable.empty_image_nc,
                true);
        imageList.put("image" + curImageIndex, photoUrl);

        // The next frame stays visible after this slot is later emptied, because removeImage does
        // not hide it.
        if (nextImageView != null) {
            nextImageView.setVisibility(View.VISIBLE);
        }

        // The take button of the filled slot is hidden and its delete button shown, so a filled
        // slot cannot be picked again until it is emptied.
        switch (curImageIndex) {
            case 1:
                findViewById(R.id.feedback_image_take_1).setVisibility(View.GONE);
                imageDel1.setVisibility(View.VISIBLE);
                break;
            case 2:
                findViewById(R.id.feedback_image_take_2).setVisibility(View.GONE);
                imageDel2.setVisibility(View.VISIBLE);
                break;
            case 3:
                findViewById(R.id.feedback_image_take_3).setVisibility(View.GONE);
                imageDel3.setVisibility(View.VISIBLE);
                break;
        }
    }

    /** Empties the slot: its image is no longer sent, and its take button shows again. */
    private void removeImage(int index, ImageView imageView, int takeId, View delView) {
        imageList.remove("image" + index);
        imageView.setImageDrawable(null);
        findViewById(takeId).setVisibility(View.VISIBLE);
        delView.setVisibility(View.GONE);
    }

    /**
     * Builds a multipart request with the text as "content", the contact field as "email", one
     * file part per filled slot, and a "screen_shots" JSON list of those part names. For example,
     * with slots 1 and 3 filled, it sends parts image1 and image3 and a screen_shots list of
     * [{"filename":"image1"},{"filename":"image3"}], in the map's iteration order.
     */
    private void submitFeedback() {
        RequestParams params = new RequestParams();
        params.put("content", feedbackInput.getEditableText().toString());
        params.put("email", contactInfoView.getText().toString());

        JSONArray array = new JSONArray();
        if (imageList.size() > 0) {
            for (String key : imageList.keySet()) {
                String value = imageList.get(key);

                File photo = new File(value);
                // Each file, the slot's own in the app's storage, is recompressed in place before
                // it is attached.
                BitmapUtil.compressBitmapFileForUpload(photo);

                try {
                    JSONObject js = new JSONObject();
                    js.put("filename", key);
                    array.put(js);
                    params.put(key, photo); // 传图片文件
                } catch (Exception e) {
                    Log.e("ReportAbuse", "Add photo failed", e);
                }
            }
        }

        // An empty image list is still sent, as the string "[]".
        params.put("screen_shots", array.toString());

        NetClient.getInstance().submitRequest("settings/feed_back", params, new NetClient.OnJsonHttpResponseCallBack() {
            @Override
            public void onFail(JSONObject response) {
                ToastUtil.showLong(R.string.feedback_sent_fail);
            }

            @Override
            public void onSuccess(JSONObject response) {
                ToastUtil.showLong(R.string.feedback_sent);
            }

            @Override
            public void onCancel() {
            }
        });
        // Closes the screen right after the request is queued, without waiting for the server's
        // reply.
        finish();
    }
}
