/*
 * Edits one block of free text, such as the profile's about section, and hands it back to the
 * caller. The caller sets the toolbar title, the tip line and the starting text through the TITLE,
 * TIP and TEXT extras, where title and tip are string resource ids. Done returns the current text
 * under TEXT with RESULT_OK, and afterTextChanged cuts the text back whenever it grows past
 * Profile.MAX_ABOUT_CHAR_COUNT.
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
import com.galdenix.bbwoo.data.Profile;
import com.galdenix.bbwoo.presentation.activity.base.ToolbarActivity;
import com.galdenix.bbwoo.presentation.ui.dialog.DialogFactory;
import com.galdenix.bbwoo.util.AnimationDef;
import com.galdenix.bbwoo.util.CommonLib;

public class ProfileAboutEditActivity extends ToolbarActivity implements
		TextWatcher {
	public static final String TITLE = "title";
	public static final String TEXT = "text";
	public static final String TIP = "tip";

	private EditText textInput;

	private String editText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.at_profile_edit_about);

		toolbarId = R.id.main_toolbar;
		rightMenuId = R.menu.m_done;
		toolbarTitleId = R.id.toolbar_title;

		Intent intent = getIntent();
		// Missing extras fall back to the about-me title and the self-introduction tip.
		int title = intent.getIntExtra(TITLE, R.string.about_me);
		int tip = intent.getIntExtra(TIP, R.string.intro_you_self);
		editText = intent.getStringExtra(TEXT);

		initToolbar(title);
		textInput = findViewById(R.id.profile_edit_about_input);
		if (!CommonLib.empty(editText)) {
			textInput.setText(editText);
		}
		textInput.addTextChangedListener(this);
		TextView tipView = findViewById(R.id.profile_edit_about_tip);
		tipView.setText(tip);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		if (menuItem.getItemId() == R.id.action_done) {
			Intent intent = new Intent();
			// The text is returned even when it is unchanged or empty.
			intent.putExtra(TEXT, textInput.getText().toString());
			setResult(RESULT_OK, intent);
			finishAndBack();
			return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	protected void setBackTransition() {
		// Leaving uses the down-up animation in place of the default back transition.
		setNextActivityTransition(AnimationDef.ANIMATOR_ORIENTATION_DOWN_UP);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		// Over 200 characters the text is cut back to its first 200 characters, e.g. a
		// 250-character paste keeps 200.
		if (s.length() > Profile.MAX_ABOUT_CHAR_COUNT) {
			// The listener is detached while the text is replaced, since setText would otherwise
			// call afterTextChanged again from inside itself.
			textInput.removeTextChangedListener(this);
			DialogFactory.showAlertDialog(this, R.string.about_me_exceed_words);
			textInput.setText(s.subSequence(0, Profile.MAX_ABOUT_CHAR_COUNT));
			textInput.addTextChangedListener(this);
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}
}
