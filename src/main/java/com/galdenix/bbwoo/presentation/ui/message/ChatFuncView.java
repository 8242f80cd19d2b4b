/*
 * Shows a grid of chat function cells, currently album and camera. Tapping a cell sends that
 * cell's request code as an empty message to the hosting ChatActivity's function handler. init
 * fills funcList once, and the adapter reads it directly by position, so list order is grid order.
 * The view only works when its context is a ChatActivity, because every click casts to it.
 */
package com.galdenix.bbwoo.presentation.ui.message;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.presentation.activity.ChatActivity;

import java.util.ArrayList;
import java.util.List;

public class ChatFuncView extends RelativeLayout {

    /**
     * Backing data for FuncAdapter; filled once in init.
     */
    private List<FuncItem> funcList = new ArrayList<>();

    public ChatFuncView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as root attaches the layout, so findViewById in init can find the
        // grid.
        inflater.inflate(R.layout.l_chat_func_view, this);

        init();
    }

    public ChatFuncView(Context context) {
        this(context, null);
    }

    private void init() {
        funcList.add(new FuncItem(getResources().getString(R.string.album), R.drawable.pic_icon, ChatActivity.SEND_ALBUM));
        funcList.add(new FuncItem(getResources().getString(R.string.camera), R.drawable.take_pic_icon, ChatActivity.SEND_TAKE_PHOTO));

        GridView funcGrid = findViewById(R.id.chat_func_grid);
        funcGrid.setAdapter(new FuncAdapter());
    }

    private class FuncAdapter extends BaseAdapter {

        public FuncAdapter() {

        }

        @Override
        public int getCount() {
            return funcList.size();
        }

        @Override
        public Object getItem(int i) {
            return funcList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the item id.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // The convertView is not reused; a fresh cell is inflated on every call.
            View cellView = LayoutInflater.from(getContext()).inflate(R.layout.l_chat_func_item, null);
            FuncItem data = (FuncItem) getItem(i);
            ImageView iconIv = cellView.findViewById(R.id.chat_func_item_icon);
            iconIv.setImageResource(data.iconRes);
            TextView titleTv = cellView.findViewById(R.id.chat_func_item_text);
            titleTv.setText(data.title);
            cellView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The cast fails unless the context is a ChatActivity.
                    ChatActivity activity = (ChatActivity) getContext();
                    // The request code arrives at the handler as the Message what field.
                    activity.getFuncHandler().sendEmptyMessage(data.requestCode);
                }
            });
            return cellView;
        }
    }

    /**
     * Holds one grid cell's label, icon resource and the code sent on tap.
     */
    private class FuncItem {
        String title;

        int iconRes;

        int requestCode;

        public FuncItem(String title, int iconRes, int requestCode) {
            this.title = title;
            this.iconRes = iconRes;
            this.requestCode = requestCode;
        }
    }

}
