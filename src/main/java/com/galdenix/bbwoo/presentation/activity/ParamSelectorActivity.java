/*
 * Shows a list of strings and returns the index the user taps. The intent's "type" extra is a
 * string resource id used as the toolbar title, and "value" is a string-array resource id for the
 * rows. Both default to the body-type resources. A tap returns the position as "result" with
 * RESULT_OK and closes the screen.
 */
package com.galdenix.bbwoo.presentation.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.presentation.activity.base.ToolbarActivity;

public class ParamSelectorActivity extends ToolbarActivity implements AdapterView.OnItemClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.at_param_selector);

        Intent intent = getIntent();

        toolbarId = R.id.main_toolbar;
        toolbarTitleId = R.id.toolbar_title;
        initToolbar(getResources().getString(intent.getIntExtra("type", R.string.body_type)));

        ListView paramSelectorList = findViewById(R.id.param_selector_list);
        ListAdapter adapter = new ArrayAdapter<>(this, R.layout.l_text_list_item, getResources().getStringArray(intent.getIntExtra("value", R.array.body_type_with_no_preference)));
        paramSelectorList.setAdapter(adapter);
        paramSelectorList.setOnItemClickListener(this);
    }

    /**
     * i is the row's position in the array, so the caller maps it back to the same array; tapping
     * the third row returns 2.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        Intent intent = new Intent();
        intent.putExtra("result", i);
        setResult(RESULT_OK, intent);

        finishAndBack();
    }
}
