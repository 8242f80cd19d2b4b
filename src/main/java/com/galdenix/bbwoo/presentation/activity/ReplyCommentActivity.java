/*
 * Lets the user write a reply on a moment, with a live counter and a 500-character cap. The moment
 * id and the "at" user id come from the launching intent. The send menu item posts them with the
 * text to comment/post and closes the screen on success. afterTextChanged shows an alert and cuts
 * text that goes past the cap.
 */
package com.galdenix.bbwoo.presentation.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.net.NetClient;
import com.galdenix.bbwoo.presentation.activity.base.ToolbarActivity;
import com.galdenix.bbwoo.presentation.ui.dialog.DialogFactory;
import com.galdenix.bbwoo.util.CommonLib;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public class ReplyCommentActivity extends ToolbarActivity implements TextWatcher
{
	/**
	 * Counts characters, not words: afterTextChanged compares source.length() with this limit.
	 */
	private static final int MAX_WORD_COUNT = 500;
	private static final String TAG = "ReplyComment";
	private EditText textInput;
	private TextView wordCountView;
	private String momentId;
	private String atUserId;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Reuses the about-editing layout, so the input and counter carry profile_edit_about ids.
		setContentView(R.layout.at_profile_edit_about);
		toolbarId = R.id.main_toolbar;
		rightMenuId = R.menu.m_send;
		toolbarTitleId = R.id.toolbar_title;
		Intent intent = getIntent();
		momentId = intent.getStringExtra("moment_id");
		atUserId = intent.getStringExtra("at");
		initToolbar(R.string.reply_comment);
		textInput = findViewById(R.id.profile_edit_about_input);
		textInput.addTextChangedListener(this);
		wordCountView = findViewById(R.id.profile_edit_about_tip);
		wordCountView.setText(getResources().getString(R.string.word_count, 0, MAX_WORD_COUNT));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case R.id.action_send:
				// A tap on send with empty input is consumed without sending anything.
				if(!CommonLib.empty(textInput.getText()))
				{
					sendReplyComment();
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	private void sendReplyComment()
	{
		RequestParams params = new RequestParams();
		params.put("content", textInput.getText().toString());
		params.put("moment_id", momentId);
		params.put("at", atUserId);
		NetClient.getInstance().submitRequest(this, "comment/post", params, new NetClient.OnJsonHttpResponseCallBack()
		{
			@Override public void onFail(JSONObject response)
			{
				// On failure the screen stays open and the typed text is kept.
				showErrorMessage(TAG, R.string.post_comment_error, response);
			}

			@Override public void onSuccess(JSONObject response)
			{
				finishAndBack();
			}

			@Override public void onCancel()
			{
			}
		});
	}

	@Override
	public void beforeTextChanged(CharSequence source, int start, int count, int after)
	{
	}

	@Override
	public void onTextChanged(CharSequence source, int start, int before, int count)
	{

	}

	@Override
	public void afterTextChanged(Editable source)
	{
		wordCountView.setText(getResources().getString(R.string.word_count, source.length(), MAX_WORD_COUNT));
		if(source.length() > MAX_WORD_COUNT)
		{
			// The listener is detached while the text is replaced, because setText would otherwise
			// call afterTextChanged again from inside this call.
			textInput.removeTextChangedListener(this);
			DialogFactory.showAlertDialog(this, R.string.comment_exceed_words);
			// Keeps characters 0 to MAX_WORD_COUNT, exclusive, which is the first 500.
			textInput.setText(source.subSequence(0, MAX_WORD_COUNT));
			textInput.addTextChangedListener(this);
		}
	}
}
