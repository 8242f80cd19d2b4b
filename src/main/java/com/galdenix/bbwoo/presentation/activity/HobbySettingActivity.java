/*
 * Edits the user's hobbies, which arrive and leave as one long value in the "hobby" extra.
 * ProfileHelper turns that value into selected labels when the screen opens. When Done is pressed,
 * the selected labels are turned back into a value and returned with RESULT_OK.
 */
package com.galdenix.bbwoo.presentation.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.presentation.activity.base.ToolbarActivity;
import com.galdenix.bbwoo.presentation.ui.WrappedLabelLayout;
import com.galdenix.bbwoo.util.AnimationDef;
import com.galdenix.bbwoo.util.ProfileHelper;

import java.util.HashSet;
import java.util.List;

public class HobbySettingActivity extends ToolbarActivity {

    private String[] hobbies;

    private WrappedLabelLayout gridView;
    private long hobbyValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.at_profile_edit_hobby);
        toolbarId = R.id.main_toolbar;
        rightMenuId = R.menu.m_done;
        toolbarTitleId = R.id.toolbar_title;
        initToolbar(R.string.hobby);

        Intent intent = getIntent();
        // A missing extra gives 0, which starts the screen with no hobby selected.
        hobbyValue = intent.getLongExtra("hobby", 0);

        initLabelsView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != R.id.action_done) {
            return super.onOptionsItemSelected(item);
        }

        Intent it = new Intent();
        it.putExtra("hobby", getResult());
        setResult(RESULT_OK, it);
        finishAndBack();
        return true;
    }

    @Override
    protected void setBackTransition() {
        setNextActivityTransition(AnimationDef.ANIMATOR_ORIENTATION_DOWN_UP);
    }

    private void initLabelsView() {
        hobbies = getResources().getStringArray(R.array.hobby_list);
        gridView = findViewById(R.id.profile_edit_hobbies_grid);

        // ProfileHelper.getHobbyList returns hobby numbers that start at 1. Subtracting one turns
        // them into positions in the hobby_list label array, so hobby 1 selects label 0.
        List<Integer> selectedList = ProfileHelper.getHobbyList(hobbyValue);
        HashSet<Integer> hobbySet = new HashSet<>();

        try {
            for (Integer selected : selectedList) {
                hobbySet.add(selected - 1);
            }
        } catch (NumberFormatException ignored) {
        }

        gridView.setSelectedList(hobbySet);
        gridView.setLabels(hobbies);
    }

    private long getResult() {
        // Encodes the label positions selected in the grid into the long that is returned to the
        // caller in the "hobby" extra.
        return ProfileHelper.getHobbyValue(gridView.getSelectedList());
    }
}
