/*
 * List adapter that shows rows with a title and an optional bracketed subtitle, built for
 * remote-control navigation. Each new row view gets a focus listener that swaps text and
 * background colors and a key listener that passes center/enter and back presses to an
 * OnItemClickListener. The listener gets the list's selected position rather than the row's bind
 * position, because row views are reused for other items.
 */
package com.zenranix.jiakao.android_tv.adapter;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenranix.jiakao.android_tv.R;
import com.zenranix.jiakao.android_tv.ui.MainListPanel;
import com.zenranix.jiakao.android_tv.utils.MiscUtils;

import java.util.List;

public class CommonListAdapter extends BaseAdapter {

    private List<MainListPanel.AdapterData> dataList;
    private Context context;
    private ListView listView;

    /**
     * The ListView is kept only so key handlers can ask it for the selected position.
     */
    public CommonListAdapter(Context context, ListView listView, List<MainListPanel.AdapterData> dataList) {
        this.context = context;
        this.listView = listView;
        this.dataList = dataList;
    }

    /**
     * Only swaps the reference; the caller must call notifyDataSetChanged for the list to redraw
     * with the new data.
     */
    public void changeDataList(List<MainListPanel.AdapterData> newList) {
        dataList = newList;
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(int i) {
        return dataList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The item id is just the position, so ids change whenever the data list changes.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // Listeners are attached only when a row view is first inflated; a recycled view keeps its
        // holder and listeners and gets only new text.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.practice_list_item, null);
            viewHolder = new ViewHolder();
            viewHolder.mainTextView = (TextView) convertView.findViewById(R.id.item_text);
            viewHolder.subTextView = (TextView) convertView.findViewById(R.id.item_sub_text);
            convertView.setTag(viewHolder);
            convertView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // The holder is read from the view's tag because one listener serves a view
                    // that may be bound to different items over time.
                    ViewHolder holder = (ViewHolder) v.getTag();
                    if (hasFocus) {
                        holder.mainTextView.setTextColor(0xffffffff);
                        holder.subTextView.setTextColor(0xffffffff);
                        v.setBackgroundColor(0xff0769cb);
                    } else {
                        holder.mainTextView.setTextColor(0xff373737);
                        holder.subTextView.setTextColor(0xff7a7a7a);
                        // Unfocused rows return to dark text on a half-transparent background.
                        v.setBackgroundColor(0x7fffffff);
                    }
                }
            });
            convertView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean handle = false;
                    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            // The key is consumed on ACTION_DOWN even with no listener set, so the
                            // row never falls through to default click handling.
                            if (listener != null)
                                listener.onItemClick(listView.getSelectedItemPosition());
                            handle = true;
                        }
                    } else if (KeyEvent.KEYCODE_BACK == keyCode) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            if (listener != null) {
                                // Back is consumed only if the listener returns true; with no
                                // listener set it passes on, so the activity can handle it.
                                handle = listener.onKeyBack(listView.getSelectedItemPosition());
                            }
                        }
                    }
                    return handle;
                }
            });
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        MainListPanel.AdapterData data = dataList.get(i);
        viewHolder.mainTextView.setText(data.title);
        // A subtitle such as "12题" is shown as "(12题)"; a null or empty subtitle hides the view
        // with GONE, so it takes up no space.
        if (MiscUtils.isNotEmpty(data.subTitle)) {
            viewHolder.subTextView.setText("(" + data.subTitle + ")");
            viewHolder.subTextView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.subTextView.setVisibility(View.GONE);
        }
        return convertView;
    }

    private OnItemClickListener listener;

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Callback for row key presses; both methods get the list's selected position.
     */
    public static interface OnItemClickListener {
        void onItemClick(int index);

        boolean onKeyBack(int index); //响应键盘返回按钮
    }

    private class ViewHolder {
        TextView mainTextView;
        TextView subTextView;
    }
}
