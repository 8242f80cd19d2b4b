/*
 * Base fragment for screens that install their own Toolbar as the activity's support action bar. A
 * subclass sets mToolbar and, optionally, toolbarTitleId and rightMenuId. onActivityCreated then
 * installs the toolbar, hides the default title and, unless hasBackNav returns false, adds a back
 * icon. The back icon replaces the R.id.fragment_registration container with parentFragment, or
 * removes this fragment when parentFragment is null. isShowing tracks whether the fragment is
 * between onResume and onStop. The error helpers log the response and show an alert dialog.
 */
package com.galdenix.bbwoo.presentation.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.galdenix.bbwoo.CallBack;
import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.presentation.ui.dialog.DialogFactory;

import org.json.JSONObject;

public class ToolbarFragment extends Fragment {
    /**
     * 0 means there is no title view, and setTitle does nothing.
     */
    protected int toolbarTitleId = 0;
    protected Toolbar mToolbar;
    /**
     * 0 means no right-hand menu, and the existing options menu is left as it is.
     */
    protected int rightMenuId = 0;
    /**
     * This is the target of the back button. When it is null, the back button removes this
     * fragment instead.
     */
    protected Fragment parentFragment;

    /**
     * True from onResume until onStop. It also starts true before the first onResume.
     */
    protected boolean isShowing = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu below would never be called.
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppCompatActivity activity = (AppCompatActivity)getActivity();
        // mToolbar must already be set by the subclass when this runs.
        activity.setSupportActionBar(mToolbar);
        if (hasBackNav()) {
            setBackNavigation();
        }
        // If getSupportActionBar returns null, the resulting exception is logged and otherwise
        // ignored.
        try {
            activity.getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        catch (NullPointerException e) {
            Log.e("ToolbarFragment", "Null point exception occurred when setting top bar title failed");
        }
    }

    protected boolean hasBackNav() {
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        isShowing = true;
    }

    public void renderVipStatus() {

    }

    @Override
    public void onStop() {
        super.onStop();
        isShowing = false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first makes rightMenuId's items replace anything already in the menu instead of
        // adding to it.
        if (rightMenuId != 0) {
            menu.clear();
            inflater.inflate(rightMenuId, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    protected void setTitle(int resId) {
        if (mToolbar == null) {
            return;
        }
        if (toolbarTitleId != 0) {
            TextView title = mToolbar.findViewById(toolbarTitleId);
            if (title != null) {
                title.setText(resId);
            }
        }
    }

    protected void setMenu() {
        if (mToolbar == null) {
            return;
        }
        if (rightMenuId != 0) {
            mToolbar.inflateMenu(rightMenuId);
        }
    }

    /**
     * A resId of 0 shows a placeholder icon and removes the click listener. Any other id sets that
     * icon and runs callback on click, if callback is non-null. mToolbar must be set.
     */
    public void setNavigation(int resId, final CallBack callback) {
        if (resId == 0) {
            mToolbar.setNavigationIcon(R.drawable.empty_radius);
            mToolbar.setNavigationOnClickListener(null);
        }
        else {
            mToolbar.setNavigationIcon(resId);
            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback != null) {
                        callback.process();
                    }
                }
            });
        }
    }

    protected void setBackNavigation() {
        mToolbar.setNavigationIcon(R.drawable.back_icon);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toFragment(R.id.fragment_registration, parentFragment, false);
            }
        });
    }

    /**
     * animFlag true slides the new content in from the right and the old out to the left; false
     * reverses both. The transaction runs on the manager that holds this fragment, not on its
     * child manager. commitAllowingStateLoss lets the switch go through even after state is saved,
     * in which case it may not survive a restore.
     */
    protected void toFragment(int containerId, Fragment toFragment, boolean animFlag) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(animFlag ? R.animator.slide_in_right : R.animator.slide_in_left,
                animFlag ? R.animator.slide_out_left : R.animator.slide_out_right);
        if (toFragment != null) {
            transaction.replace(containerId, toFragment);
        }
        else {
            transaction.remove(this);
        }
        transaction.commitAllowingStateLoss();
    }

    /**
     * errorResObject must be non-null, because its toString is logged.
     */
    protected void showErrorMessage(String tag, String errorMessage, JSONObject errorResObject) {
        Log.e(tag, errorResObject.toString());
        DialogFactory.showAlertDialog(getActivity(), errorMessage);
    }

    protected void showErrorMessage(String tag, int messageId, JSONObject errorResObject) {
        Log.e(tag, errorResObject.toString());
        DialogFactory.showAlertDialog(getActivity(), messageId);
    }

    protected void setParentFragment(Fragment parentFragment) {
        this.parentFragment = parentFragment;
    }
}
