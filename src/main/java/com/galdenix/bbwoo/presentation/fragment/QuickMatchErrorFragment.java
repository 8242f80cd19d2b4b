/*
 * Shows a quick-match error message and a try-again link that calls showSearch() on the parent
 * fragment. The parent must be a QuickMatchTapitFragment, or the cast throws a ClassCastException.
 */
package com.galdenix.bbwoo.presentation.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galdenix.bbwoo.R;

public class QuickMatchErrorFragment extends Fragment {
    private TextView errorMessageView;
    /**
     * String resource id set by setErrorMessage; 0 means none, so the layout's own text stays. It
     * is applied in onResume, so it may be set before the view exists, and a later change shows
     * only after the next resume.
     */
    private int errorMessage = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fr_quick_match_error, container, false);
        TextView tryAgainText = view.findViewById(R.id.quick_match_try_again);
        tryAgainText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((QuickMatchTapitFragment)QuickMatchErrorFragment.this.getParentFragment()).showSearch();
            }
        });

        this.errorMessageView = view.findViewById(R.id.match_play_no_result_reason);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.errorMessage > 0) {
            this.errorMessageView.setText(this.errorMessage);
        }
    }

    public void setErrorMessage(int messageId) {
        this.errorMessage = messageId;
    }
}
