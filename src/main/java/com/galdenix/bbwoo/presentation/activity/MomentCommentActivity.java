/*
 * Shows one moment with a comments tab, a likers tab and an emoji keyboard for writing comments.
 * onCreate takes the moment from the intent's "moment_data" extra; if that is empty it takes only
 * "moment_id", builds a placeholder moment and loads the details with a "moment/detail" request.
 * The two fragments share one content container, and switchSubFragment shows one and hides the
 * other; the keyboard's bottom widget is visible only while the comment fragment is shown. A sent
 * comment goes through the comment fragment, and its callback raises the comment count on the tab.
 * On back, the moment and its list index are returned as the result; after a delete, the result
 * instead carries the index and "action" set to "delete".
 */
package com.galdenix.bbwoo.presentation.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galdenix.bbwoo.CallBack;
import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.UserInfoHolder;
import com.galdenix.bbwoo.data.Moment;
import com.galdenix.bbwoo.net.NetClient;
import com.galdenix.bbwoo.presentation.activity.base.ToolbarActivity;
import com.galdenix.bbwoo.presentation.emoji.EmojiFilter;
import com.galdenix.bbwoo.presentation.emoji.EmojiHelper;
import com.galdenix.bbwoo.presentation.fragment.MomentCommentFragment;
import com.galdenix.bbwoo.presentation.fragment.MomentLikerFragment;
import com.galdenix.bbwoo.presentation.ui.EmojiKeyboard;
import com.galdenix.bbwoo.presentation.ui.MomentView;
import com.galdenix.bbwoo.presentation.ui.dialog.DialogFactory;
import com.galdenix.bbwoo.presentation.ui.dialog.PopupMenuFactory;
import com.galdenix.bbwoo.presentation.ui.dialog.plus.DialogPlus;
import com.galdenix.bbwoo.presentation.ui.dialog.plus.OnClickListener;
import com.galdenix.bbwoo.util.CommonLib;
import com.galdenix.bbwoo.util.ViewUtil;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

import sj.keyboard.widget.EmoticonsEditText;
import sj.keyboard.widget.FuncLayout;

/**
 * Of the listener methods below, only onClick and afterTextChanged have bodies; the keyboard, like
 * and other text callbacks do nothing.
 */
public class MomentCommentActivity extends ToolbarActivity implements View.OnClickListener,
		MomentView.OnLikeActionListener, FuncLayout.OnFuncKeyBoardListener, TextWatcher {
	private static final String TAG = "MomentComment";

	private Moment moment;

	private TextView commentTabView, likerTabView;

	private MomentView momentView;

	private MomentCommentFragment commentFragment;
	private MomentLikerFragment likerFragment;

	private EmojiKeyboard emojiKeyboard;

	private TextView sendButton;

	/**
	 * Position of the moment in the caller's list, read from the "index" extra (0 when absent) and
	 * sent back unchanged so the caller can update or drop that entry.
	 */
	private int indexInList;

	private String momentId;

	/**
	 * Gives the field a non-null value until onCreate replaces it with the intent's moment or a
	 * placeholder.
	 */
	public MomentCommentActivity() {
		moment = new Moment();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.at_moment_comment);

		final Intent intent = getIntent();
		moment = (Moment) intent.getSerializableExtra("moment_data");

		indexInList = intent.getIntExtra("index", 0);
		// Without a serialized moment, the screen works from the id alone with a placeholder
		// moment that holds only that id.
		if(CommonLib.empty(moment)) {
			momentId = intent.getStringExtra("moment_id");
			if(CommonLib.empty(momentId)) this.finishAndBack();

			moment = new Moment();
			moment.setMomentId(momentId);
		} else {
			momentId = moment.getMomentId();
		}

		// Own moments get the delete menu and others get the block/report menu. The choice is made
		// once, before any details load, so a placeholder is judged by the sender it has at this
		// point.
		if(UserInfoHolder.getInstance().getProfile().getId().equals(moment.getSenderId()))
			rightMenuId = R.menu.m_delete;
		else
			rightMenuId = R.menu.m_more;

		// These ids must be set before initToolbar, which reads them.
		toolbarId = R.id.main_toolbar;
		toolbarTitleId = R.id.toolbar_title;
		initToolbar(moment.getSenderNick());

		commentFragment = MomentCommentFragment.newInstance(moment.getMomentId());
		likerFragment = MomentLikerFragment.newInstance(moment.getMomentId());
		initView();

		// Must run before switchSubFragment, which calls the keyboard's setBottomWidgetVisible.
		initEmotionsKeyboard();

		// An empty sender id means the moment is not fully known, for example a placeholder built
		// from an id only, so its details are fetched.
		if(CommonLib.empty(moment.getSenderId()))
			loadMomentDetails(momentId);

		switchSubFragment(commentFragment, likerFragment);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Closes any open emoji or function panel when the screen leaves the foreground.
		emojiKeyboard.reset();

	}

	private void initView() {
		momentView = findViewById(R.id.moment_comment_moment_detail);
		momentView.setMoment(moment);
		momentView.setOnLikeActionListener(this);

		commentTabView = findViewById(R.id.moment_comment_tab_comments);
		commentTabView.setText(getResources().getString(R.string.comments_num, moment.getCommentCount()));
		commentTabView.setOnClickListener(this);

		likerTabView = findViewById(R.id.moment_comment_tab_likes);
		likerTabView.setText(getResources().getString(R.string.likes_num, moment.getLikeCount()));
		likerTabView.setOnClickListener(this);

		sendButton = findViewById(R.id.message_send_button);
		sendButton.setOnClickListener(this);
	}

	private void initEmotionsKeyboard() {
		emojiKeyboard = findViewById(R.id.moment_comment_emoji_bar);
		// Input passes through EmojiFilter, and emoticon taps are inserted into this same edit
		// text by the adapter's click listener.
		emojiKeyboard.getEtChat().addEmoticonFilter(new EmojiFilter());

		emojiKeyboard.getBtnSend().setOnClickListener(this);

		emojiKeyboard.setAdapter(EmojiHelper.getCommonAdapter(this,
				EmojiHelper.getCommonEmoticonClickListener(emojiKeyboard.getEtChat())));

		emojiKeyboard.addOnFuncKeyBoardListener(this);
		emojiKeyboard.getEtChat().addTextChangedListener(this);
	}

	/**
	 * Changes the stored count and refreshes the tab; for example, a count of 4 with cnt 1 becomes
	 * 5. The updated moment is what beforeBack returns to the caller.
	 */
	public void addCommentCount(int cnt) {
		moment.setCommentCount(moment.getCommentCount() + cnt);
		commentTabView.setText(getResources().getString(R.string.comments_num, moment.getCommentCount()));
	}

	private void loadMomentDetails(String momentId) {
		RequestParams params = new RequestParams();
		params.put("moment_id", momentId);

		// On failure an error message is shown and the placeholder stays; on success every view
		// that shows the moment is refreshed.
		NetClient.getInstance().submitRequest("moment/detail", params, new NetClient.OnJsonHttpResponseCallBack() {
			@Override
			public void onFail(JSONObject response) {
				showErrorMessage(TAG, R.string.load_moment_failed, response);
			}

			@Override
			public void onSuccess(JSONObject response) {
				// The loaded moment replaces the placeholder; the detail view, tab counts and title
				// show it.
				moment = new Moment();
				moment.initData(response.optJSONObject("moment"));
				momentView.setMoment(moment);
				commentTabView.setText(getResources().getString(R.string.comments_num, moment.getCommentCount()));
				likerTabView.setText(getResources().getString(R.string.likes_num, moment.getLikeCount()));
				setToolbarTitle(moment.getSenderNick());
			}

			@Override
			public void onCancel() {
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Delete asks for confirmation first, and its negative button does nothing. More opens a
		// popup whose option clicks are passed to onClick, which handles block and report.
		switch(item.getItemId()) {
			case R.id.action_delete:
				DialogFactory.showAlertDialog(this, getResources().getString(R.string.sure_delete_moment),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								removeMoment();
							}
						},new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						}
				);

				return true;
			case R.id.action_more_action:
				PopupMenuFactory.createPopupMenu(this, R.layout.pop_report_options,
						new OnClickListener() {
							@Override
							public void onClick(DialogPlus dialog, View view) {
								dialog.dismiss();
								MomentCommentActivity.this.onClick(view);
							}
						}, true).show();

				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		// A single dispatcher for the two tabs, the send button and the popup's report options,
		// chosen by view id.
		switch(v.getId()) {
			case R.id.moment_comment_tab_comments:
				// Highlights the chosen tab and its indicator and greys the other; the likes case
				// mirrors this.
				commentTabView.setTextColor(getResources().getColor(R.color.black_333333));
				likerTabView.setTextColor(Color.parseColor("#909090"));
				findViewById(R.id.moment_comment_tab_comments_indicator).setVisibility(View.VISIBLE);
				findViewById(R.id.moment_comment_tab_likes_indicator).setVisibility(View.GONE);

				switchSubFragment(commentFragment, likerFragment);
				emojiKeyboard.setBottomWidgetVisible(true);

				break;
			case R.id.moment_comment_tab_likes:
				likerTabView.setTextColor(getResources().getColor(R.color.black_333333));
				commentTabView.setTextColor(Color.parseColor("#909090"));
				findViewById(R.id.moment_comment_tab_comments_indicator).setVisibility(View.GONE);
				findViewById(R.id.moment_comment_tab_likes_indicator).setVisibility(View.VISIBLE);

				switchSubFragment(likerFragment, commentFragment);
				emojiKeyboard.setBottomWidgetVisible(false);

				break;
			case R.id.message_send_button:
				// Blank input sends nothing.
				if(CommonLib.empty(emojiKeyboard.getEtChat().getEditableText().toString()))
					break;

				if(commentFragment != null)
					commentFragment.submitComment(emojiKeyboard.getEtChat().getText().toString(), new CallBack() {
						@Override
						public void process() {
							MomentCommentActivity.this.addCommentCount(1);

							emojiKeyboard.getEtChat().setText("");
							ViewUtil.hideSoftKeyboard(MomentCommentActivity.this);

							if (emojiKeyboard.isShown()) {
								emojiKeyboard.reset();
							}
						}
					});

				break;
			case R.id.report_options_block:
				CommonLib.blockUser(this, moment.getSenderId(), moment.getSenderNick());
				break;
			case R.id.report_options_report:
				CommonLib.openReportAbuse(this, moment.getSenderId());
				break;
		}
	}

	@Override
	protected void beforeBack() {
		// Returns the moment, with any changed comment count, plus its index so the caller's list
		// can show the new values.
		Intent data = new Intent();
		data.putExtra("moment_data", moment);
		data.putExtra("index", indexInList);
		setResult(RESULT_OK, data);
	}

	@Override
	public void OnFuncPop(int i) {

	}

	@Override
	public void OnFuncClose() {

	}

	@Override
	public void onLike(boolean bDoLike) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		// The send button is grey while the input is empty and takes the main color once there is
		// text.
		if(CommonLib.empty(s.toString())) {
			sendButton.setTextColor(getResources().getColor(R.color.gray_bfbfbf));
		} else {
			sendButton.setTextColor(getResources().getColor(R.color.main_color));
		}
	}

	/**
	 * Inserts the given text at the start of the input. If the input is not focused, after 200 ms
	 * it takes focus, moves the cursor to the end and opens the soft keyboard; the delay lets the
	 * focusable flags set here take effect.
	 */
	public void setInputText(SpannableString info) {
		final EmoticonsEditText editText = emojiKeyboard.getEtChat();

		editText.getText().insert(0, info);

		if(!editText.isFocused()) {
			editText.setFocusable(true);
			editText.setFocusableInTouchMode(true);
			editText.postDelayed(new Runnable() {
				@Override
				public void run() {
					editText.requestFocus();
					editText.setSelection(editText.getText().length());
					ViewUtil.showKeyboardAtView(MomentCommentActivity.this, emojiKeyboard.getEtChat());
				}
			}, 200);
		}
	}

	/**
	 * A fragment is added to the container the first time and only shown afterwards, and hide
	 * applies only to a fragment already added. At start the comments fragment is added and
	 * nothing is hidden; the first tap on likes adds the likers fragment and hides the comments.
	 */
	private void switchSubFragment(Fragment show, Fragment hide) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fm.beginTransaction();
		if(!fm.getFragments().contains(show)) {
			fragmentTransaction.add(R.id.moment_comment_content, show);
		} else {
			fragmentTransaction.show(show);
		}

		if(hide != null) if(fm.getFragments().contains(hide)) fragmentTransaction.hide(hide);

		fragmentTransaction.commit();

		// The comment input bar is shown only with the comments fragment.
		emojiKeyboard.setBottomWidgetVisible(show instanceof MomentCommentFragment);
	}

	/**
	 * On success the result has the index and "action" "delete" but no moment data, and the screen
	 * closes; failure and cancel do nothing.
	 */
	private void removeMoment() {
		RequestParams params = new RequestParams();
		params.put("moment_id", moment.getMomentId());

		NetClient.getInstance().submitRequest(this, "delete_moment", params, new NetClient.OnJsonHttpResponseCallBack() {
			@Override
			public void onFail(JSONObject response) {
			}

			@Override
			public void onSuccess(JSONObject result) {
				Intent data = new Intent();
				data.putExtra("index", indexInList);
				data.putExtra("action", "delete");

				setResult(RESULT_OK, data);
				finishAndBack();
			}

			@Override
			public void onCancel() {

			}
		});
	}
}
