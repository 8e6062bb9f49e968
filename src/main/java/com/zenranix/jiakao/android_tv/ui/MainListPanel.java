/*
 * Shows a vertical list of topic titles whose contents come from DataUtils according to the list
 * type given at construction, and opens a TVWebView activity for a chosen row with a local asset
 * URL built from that row's "path" entry. The adapter reads the shared dataList field, so
 * replacing that field and calling notifyDataSetChanged is how the panel switches lists. For the
 * start-off type, currentStep tracks whether the top list or a law or skill sub list is showing,
 * and slide animations run around each swap. Each row's key listener routes D-pad center or Enter
 * to the click listener, up on the first row to the lost-focus callback, and Back to the return
 * from a sub list.
 */
package com.zenranix.jiakao.android_tv.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenranix.jiakao.android_tv.R;
import com.zenranix.jiakao.android_tv.TVWebView;
import com.zenranix.jiakao.android_tv.utils.DataUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hosts one inflated layout containing the ListView; the panel itself only adds a transparent
 * background and lays that layout out to fill it.
 */
public class MainListPanel extends LinearLayout {
    /**
     * List type codes are only compared with listType in the switches below; a type with no case
     * in createAdapterData gets no data list.
     */
    public static final int LIST_TYPE_EXAM_LIST = 1989;
    public static final int LIST_TYPE_MY_FAVOR = 1983;
    public static final int LIST_TYPE_SKILL = 1982;

    public static final int LIST_TYPE_BEFORE_EXAM = 1999;
    public static final int LIST_TYPE_SUBJECT_TWO = 2009;
    public static final int LIST_TYPE_SUBJECT_THREE = 2019;
    public static final int LIST_TYPE_START_OFF = 2029;
    public static final int LIST_TYPE_LAW = 2039;
    public static final int LIST_TYPE_DRIVE_SKILL = 2049;

    /**
     * Shared by the adapter, the click listeners and the animation callbacks; reassigning it
     * changes what the ListView shows once the adapter is notified.
     */
    private List<AdapterData> dataList;
    private int listType;
    /**
     * Told when the user presses up while the first row is selected, so the owner can move focus
     * out of the list; may be null.
     */
    private OnListViewLostFocusListener onListViewLostFocusListener;
    private ListView listView;
    /**
     * Not registered on the ListView; rows invoke it from their key listener on center or Enter.
     */
    private AdapterView.OnItemClickListener onItemClickListener;
    // 0 = top-level start-off list, 1 = showing a sub list (law or skill)
    private int currentStep;

    public MainListPanel(Context context, int listType) {
        this(context, listType, null);
    }

    /**
     * initData must run before initUI because setting the adapter in initUI makes the ListView ask
     * for dataList's size; listView is still null during initData, but the listeners built there
     * only touch it later when a row is pressed.
     */
    public MainListPanel(Context context, int listType, OnListViewLostFocusListener onListViewLostFocusListener) {
        super(context);
        this.listType = listType;
        this.onListViewLostFocusListener = onListViewLostFocusListener;
        initData();
        initUI();
    }

    private void initData() {
        createAdapterData();
        createOnItemClickListener();
    }

    /**
     * Only four list types load data here; for any other type dataList stays as it was, null on
     * first construction.
     */
    private void createAdapterData() {
        switch (listType) {
            case LIST_TYPE_BEFORE_EXAM:
                dataList = DataUtils.getBeforeExamList();
                break;
            case LIST_TYPE_SUBJECT_TWO:
                dataList = DataUtils.getSubjectTwoList();
                break;
            case LIST_TYPE_SUBJECT_THREE:
                dataList = DataUtils.getSubjectThreeList();
                break;
            case LIST_TYPE_START_OFF:
                dataList = DataUtils.getStartOffList();
                break;
        }
    }

    private void createOnItemClickListener() {
        switch (listType) {
            case LIST_TYPE_BEFORE_EXAM:
            case LIST_TYPE_SUBJECT_TWO:
            case LIST_TYPE_SUBJECT_THREE:
            case LIST_TYPE_LAW:
            case LIST_TYPE_DRIVE_SKILL:

                // Shared by every type except start-off: each row opens one page with the title
                // bar text fixed and the progress indicator off.
                onItemClickListener = new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Intent intent = new Intent(getContext(), TVWebView.class);
                        intent.putExtra(TVWebView.INTENT_CHANGE_TITLE, false);
                        intent.putExtra(TVWebView.INTENT_TITLE, dataList.get(position).title);
                        intent.putExtra(TVWebView.INTENT_URL, "file:///android_asset/" + dataList.get(position).data.get("path"));
                        intent.putExtra(TVWebView.INTENT_SHOW_PROGRESS, false);
                        if (listType == LIST_TYPE_LAW) {
                            String[] pageNameList = new String[] { "驾驶证申领和使用", "酒驾新规", "道路交通安全法",
                                    "道路交通安全违法行为处理", "道路交通事故处理" };
                            // The page name is chosen by row position, so the array order must
                            // match the order of the law list rows.
                            intent.putExtra(TVWebView.INTENT_PAGE_NAME, pageNameList[position]);
                        }
                        getContext().startActivity(intent);
                    }
                };
                break;
            case LIST_TYPE_START_OFF:

                onItemClickListener = new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Step 0 is the top start-off list: rows 0 to 3 open pages directly, row 4
                        // opens the law sub list and any later row opens the skill sub list.
                        if (currentStep == 0) {
                            if (position < 4) {
                                Intent intent = new Intent(getContext(), TVWebView.class);
                                intent.putExtra(TVWebView.INTENT_CHANGE_TITLE, false);
                                intent.putExtra(TVWebView.INTENT_TITLE, dataList.get(position).title);
                                intent.putExtra(TVWebView.INTENT_URL, "file:///android_asset/" + dataList.get(position).data.get("path"));
                                intent.putExtra(TVWebView.INTENT_SHOW_PROGRESS, false);
                                getContext().startActivity(intent);
                            } else if (position == 4) {
                                // The list slides out first and the data is swapped only in
                                // onAnimationEnd, so the old titles stay visible while the list
                                // leaves.
                                Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.left_panel_out);
                                animation.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        dataList = DataUtils.getLawList();
                                        BaseAdapter adapter = (BaseAdapter) listView.getAdapter();
                                        adapter.notifyDataSetChanged();
                                        // Setting step 1 here, after the swap, means a press
                                        // during the animation is still handled as a step 0 press.
                                        currentStep = 1;
                                        // Resets the selection so the first row of the new list is
                                        // selected rather than keeping the old position.
                                        listView.setSelection(0);
                                    }
                                });
                                listView.startAnimation(animation);
                            } else {
                                Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.left_panel_out);
                                animation.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        dataList = DataUtils.getSkillList();
                                        BaseAdapter adapter = (BaseAdapter) listView.getAdapter();
                                        adapter.notifyDataSetChanged();
                                        currentStep = 1;
                                        listView.setSelection(0);
                                    }
                                });
                                listView.startAnimation(animation);
                            }
                        } else {
                            // At step 1 a press opens the page for the selected row of whichever
                            // sub list is showing.
                            Intent intent = new Intent(getContext(), TVWebView.class);
                            intent.putExtra(TVWebView.INTENT_CHANGE_TITLE, false);
                            intent.putExtra(TVWebView.INTENT_TITLE, dataList.get(position).title);
                            intent.putExtra(TVWebView.INTENT_URL, "file:///android_asset/" + dataList.get(position).data.get("path"));
                            intent.putExtra(TVWebView.INTENT_SHOW_PROGRESS, false);
                            // listType is never reassigned after construction, so inside the
                            // start-off listener this check does not match.
                            if (listType == LIST_TYPE_LAW) {
                                String[] pageNameList = new String[] { "驾驶证申领和使用", "酒驾新规", "道路交通安全法",
                                        "道路交通安全违法行为处理", "道路交通事故处理" };
                                intent.putExtra(TVWebView.INTENT_PAGE_NAME, pageNameList[position]);
                            }
                            getContext().startActivity(intent);
                        }
                    }
                };
                break;
        }
    }

    /**
     * The inflated layout is added with MATCH_PARENT in both directions, so the list fills the
     * panel.
     */
    private void initUI() {
        setBackgroundColor(Color.TRANSPARENT);
        View view = View.inflate(getContext(), R.layout.main_list_panel, null);
        listView = (ListView) view.findViewById(R.id.main_list_view);
        listView.setAdapter(new MyAdapter());

        // Lets the row views take focus themselves, which the per-row focus and key listeners in
        // getView depend on.
        listView.setItemsCanFocus(true);

        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;

        addView(view, params);
    }

    public void setOnListViewLostFocusListener(OnListViewLostFocusListener onListViewLostFocusListener) {
        this.onListViewLostFocusListener = onListViewLostFocusListener;
    }

    public static interface OnListViewLostFocusListener {
        void onLostFocus();
    }

    /**
     * Reads dataList on every call instead of keeping its own copy, which is what makes the
     * swap-and-notify pattern work.
     */
    private class MyAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return dataList.size();
        }

        @Override
        public Object getItem(int position) {
            return dataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Position doubles as the id, and the key listener passes it on as the id argument of
            // onItemClick.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Listeners and the holder are attached only when a row view is first inflated;
            // recycled views keep them and only get new text below.
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.main_list_item, null);
                holder = new ViewHolder();
                holder.textView = (TextView) convertView.findViewById(R.id.item_text);
                // Focused rows get white text on a colored background; unfocused rows get grey
                // text and another background color.
                convertView.setOnFocusChangeListener(new OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // Reads the holder from the view's tag at callback time, which works
                        // because setTag runs before the view is returned and can gain focus.
                        ViewHolder holder = (ViewHolder) v.getTag();
                        if (hasFocus) {
                            holder.textView.setTextColor(0xffffffff);
                            v.setBackgroundColor(0x7f0769cb);
                        } else {
                            holder.textView.setTextColor(0xff5f5f5f);
                            v.setBackgroundColor(Integer.MAX_VALUE);
                        }
                    }
                });
                convertView.setOnKeyListener(new OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        boolean handled = false;
                        // The first row swallows both the down and up events of D-pad up, so focus
                        // does not move by itself, and the callback fires only once, on
                        // ACTION_DOWN.
                        if (listView.getSelectedItemPosition() == 0 && keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                            if (onListViewLostFocusListener != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                                onListViewLostFocusListener.onLostFocus();
                            }
                            handled = true;
                        } else if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
                                && event.getAction() == KeyEvent.ACTION_DOWN) {
                            if (onItemClickListener != null) {
                                // Passes the ListView's selected position rather than this row's
                                // position, so the selected row decides what opens.
                                onItemClickListener.onItemClick(listView, listView,
                                        listView.getSelectedItemPosition(), listView.getSelectedItemId());
                            }
                            handled = true;
                        } else if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                            // Back from a sub list returns to the start-off list
                            if (listType == LIST_TYPE_START_OFF && currentStep == 1) {
                                // Back only counts as handled when the start-off panel is showing
                                // a sub list; otherwise it returns false and passes on.
                                Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.left_panel_in);
                                animation.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {
                                        // Unlike the slide out, the start-off list is restored in
                                        // onAnimationStart, so the top list is the one shown
                                        // sliding in.
                                        dataList = DataUtils.getStartOffList();
                                        BaseAdapter adapter = (BaseAdapter) listView.getAdapter();
                                        adapter.notifyDataSetChanged();
                                        currentStep = 0;
                                        listView.setSelection(0);
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                    }
                                });
                                listView.startAnimation(animation);
                                handled = true;
                            }
                        }

                        return handled;
                    }
                });
                // The tag is the only link from a row view back to its holder, for both recycling
                // and the focus listener.
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Runs for new and recycled views alike, so each row shows the title for its current
            // position.
            holder.textView.setText(dataList.get(position).title);

            return convertView;
        }

        private class ViewHolder {
            TextView textView;
        }
    }

    /**
     * One row of a list: only title and the "path" key in data are read here; icon and subTitle
     * are not used in this panel.
     */
    public static class AdapterData {
        public Drawable icon;
        public String title;
        public String subTitle;
        /**
         * Initialized at declaration, so every instance starts with an empty, non-null map.
         */
        public Map<String, Object> data = new HashMap<>();
    }
}
