/*
 * Builds its own ActionEditText child and styles it from custom XML attributes. It switches that
 * child between a normal look and an error look. The constructor runs init, which reads the
 * attributes, configures the child, adds it and then wires the listeners. The text watcher
 * restores the normal look on every edit, so the error look from setError lasts only until the
 * text next changes. While the child has focus, a clear icon shows at its right end, and tapping
 * the icon empties the text.
 */
package com.galdenix.bbwoo.presentation.ui.input;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.presentation.ui.snackbar.TopSnackBar;
import com.galdenix.bbwoo.util.CommonLib;
import com.galdenix.bbwoo.util.FontCache;
import com.google.android.material.textfield.TextInputLayout;

public class SmartTextInputLayout extends TextInputLayout {

    /**
     * The only edit child, created in init rather than inflated from XML.
     */
    private ActionEditText mInput;

    /**
     * The clear icon; its bounds are set once in init, and it is attached only while the child has
     * focus.
     */
    private Drawable clearButton;

    private TextChangeListener mTextChangeListener;

    /**
     * The normal text color, reapplied after every edit to undo the red color set by setError.
     */
    private int mTextColor;

    public SmartTextInputLayout(@NonNull Context context) {
        this(context, null, 0);
    }

    public SmartTextInputLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SmartTextInputLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(@NonNull Context context, @Nullable AttributeSet attrs){
        mInput = new ActionEditText(context);
        mInput.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        int inputMode = 0;
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SmartTextInputLayout);
        if (typedArray != null) {
            CharSequence hint = typedArray.getText(R.styleable.SmartTextInputLayout_inputHint);
            if (!CommonLib.empty(hint)) {
                setHint(hint);
            }
            setHintTextAppearance(R.style.TextInputLayoutNormal);

            // When an attribute is absent, the defaults apply. getDimension yields pixels, which
            // is why the size unit is COMPLEX_UNIT_PX.
            mTextColor = typedArray.getColor(R.styleable.SmartTextInputLayout_inputTextColor, getResources().getColor(R.color.black_222222));
            mInput.setTextColor(mTextColor);
            mInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, typedArray.getDimension(R.styleable.SmartTextInputLayout_inputTextSize, getResources().getDimension(R.dimen.text_size_lm)));

            // Kept in a local so the password check below can read it; it stays 0 when no
            // attributes are given.
            inputMode = typedArray.getInt(R.styleable.SmartTextInputLayout_inputMode, 0);
            setInputMode(inputMode);
            mInput.setSingleLine(typedArray.getBoolean(R.styleable.SmartTextInputLayout_inputSingleLine, false));
        }

        mInput.setBackgroundResource(R.drawable.text_input_bg_selector);
        mInput.setPadding(0, CommonLib.dip2px(getContext(),10), 0, CommonLib.dip2px(getContext(),10));
        mInput.setTypeface(FontCache.getTypeface("bustr_normal.ttf", getContext()));

        // setInputMode has already set the password input type; this transformation masks the
        // displayed characters.
        if(inputMode == 2){//密码
            mInput.setTransformationMethod(new PasswordTransformationMethod());
        }

        clearButton = getResources().getDrawable(R.drawable.delete_icon);
        // Explicit bounds are required because setCompoundDrawables draws with the drawable's own
        // bounds, and ActionEditText's hit test reads this width.
        clearButton.setBounds(0, 0, clearButton.getIntrinsicWidth(), clearButton.getMinimumHeight());

        addView(mInput);

        initListeners();
    }

    /**
     * Maps the attribute value: 1 selects email text, 2 password text and 3 TYPE_NULL. Any other
     * value, including the default 0, leaves the input type unchanged.
     */
    private void setInputMode(int inputMode) {
        switch (inputMode) {
            case 1:
                mInput.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
                break;
            case 2:
                mInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                break;
            case 3:
                mInput.setInputType(InputType.TYPE_NULL);
                break;
        }
    }

    private void initListeners(){
        mInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Resets the color, hint style and background set by setError on every edit,
                // including a clear, then notifies the listener.
                mInput.setTextColor(mTextColor);
                setHintTextAppearance(R.style.TextInputLayoutNormal);
                mInput.setBackgroundResource(R.drawable.text_input_bg_selector);
                if (mTextChangeListener != null) {
                    mTextChangeListener.onTextChange();
                }
            }
        });
        // Losing focus passes null, so ActionEditText finds no right drawable and ignores taps
        // there.
        mInput.setOnFocusChangeListener((view, b) -> mInput.setCompoundDrawables(null, null, b ? clearButton :null, null));
        // Setting empty text fires afterTextChanged, so clearing also resets the error look and
        // notifies the listener.
        mInput.setOnDrawableClickListener(view -> mInput.setText(""));
    }

    public void setTextChangeListener(TextChangeListener listener) {
        mTextChangeListener = listener;
    }


    /**
     * An OnTouchListener runs before onTouchEvent; a listener that returns true also blocks the
     * clear-icon tap.
     */
    public void setInnerOnTouchListener(View.OnTouchListener listener) {
        if(mInput != null){
            mInput.setOnTouchListener(listener);
        }
    }

    public void setInputText(String text) {
        if(mInput != null){
            mInput.setText(text);
        }
    }

    /**
     * Returns an empty string rather than null when there is no text.
     */
    public String getInputText() {
        if(mInput != null && !CommonLib.empty(mInput.getText())){
            return mInput.getText().toString();
        }
        return "";
    }

    /**
     * Turns the text red, sets the error background and hint style, and shows the message with
     * TopSnackBar. The next text change undoes all three.
     */
    public void setError(@StringRes int resid) {
        mInput.setTextColor(getResources().getColor(R.color.red));
        mInput.setBackgroundResource(R.drawable.text_input_err_bg_selector);
        setHintTextAppearance(R.style.TextInputLayoutError);

        TopSnackBar.make(this, resid, 0).show();
    }

    public interface TextChangeListener {
        void onTextChange();
    }
}
