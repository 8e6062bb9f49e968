/*
 * Pages through mark-list items, one MarkListPanel per line of a description list that comes from
 * the Intent or, when absent, from desc.txt under the base path. The first line is dropped, and
 * each remaining line of the form file=title or file=title=content becomes a panel. Panels load
 * content lazily: the page listener calls showContent on the selected page and its neighbours.
 * Broadcasts with the previous or next action move the pager one page, and Back returns the
 * current index to the caller as the result.
 */
package com.zenranix.jiakao.android_tv;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.callalin.android.common.utils.DataUtils;
import cn.callalin.android.common.utils.MiscUtils;

import com.zenranix.jiakao.android_tv.ui.MainListPanel;
import com.zenranix.jiakao.android_tv.ui.MarkListPanel;

import java.util.ArrayList;

public class MarkListDetail extends Activity {

	public static final String INTENT_PAGE_CHANGE_LAST = "pageChangeLast";
	public static final String INTENT_PAGE_CHANGE_NEXT = "pageChangeNext";
	public static final String INTENT_INDEX = "index";
	public static final String INTENT_DESC = "desc";
	public static final String INTENT_BASE_PATH = "base_path";
	/**
	 * Prefix joined with a slash to each file name from the description list.
	 */
	private String basePath = "";
	private ViewPager pager;
	private ArrayList<MarkListPanel> panelList;
	private ArrayList<String> desc;
	/**
	 * Index of the selected page, kept current by onPageSelected and read by the receiver and on
	 * Back.
	 */
	private int currentIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mark_list_detail);
		// initData must run first because initUI reads panelList.
		initData();
		initUI();
	}

	private void initUI() {
		pager = new ViewPager(this);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				MarkListPanel panel = panelList.get(position);
				// initUI runs each time the pager instantiates the panel, so a panel removed and
				// added again runs it again.
				panel.initUI();
				container.addView(panel, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				return panel;
			}

			@Override
			public void destroyItem(ViewGroup container, int position,
					Object object) {
				container.removeView(panelList.get(position));
			}

			@Override
			public int getCount() {
				return panelList.size();
			}
		});

		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				currentIndex = position;
				// Position 0 needs nothing here because panels 0 and 1 are shown in initUI. On the
				// last page the last two panels are shown; on a middle page the page and both
				// neighbours, e.g. position 3 of 6 shows panels 2, 3 and 4.
				if (position != 0) {
					if (position == panelList.size() - 1) {
						panelList.get(panelList.size() - 1).showContent();
						if (panelList.size() > 1) {
							panelList.get(panelList.size() - 2).showContent();
						}
					} else if (panelList.size() > 2) {
						panelList.get(position).showContent();
						panelList.get(position - 1).showContent();
						panelList.get(position + 1).showContent();
					}
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		LinearLayout mainPanel = (LinearLayout) findViewById(R.id.main_panel);
		mainPanel.addView(pager, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		// The start page comes from INTENT_INDEX, defaulting to 0.
		currentIndex = getIntent().getIntExtra(INTENT_INDEX, 0);
		// Panel 0, and panel 1 when present, are shown before the pager moves to the start page;
		// panelList must hold at least one entry here.
		panelList.get(0).showContent();
		if (panelList.size() > 1) {
			panelList.get(1).showContent();
		}
		pager.setCurrentItem(currentIndex);
	}

	private MyReceiver receiver;

	private void initData() {
		receiver = new MyReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(INTENT_PAGE_CHANGE_LAST);
		filter.addAction(INTENT_PAGE_CHANGE_NEXT);
		// Registered here and unregistered in onDestroy, so the receiver is live for the
		// activity's whole life.
		registerReceiver(receiver, filter);

		panelList = new ArrayList<MarkListPanel>();

		basePath = getIntent().getStringExtra(INTENT_BASE_PATH);
		desc = getIntent().getStringArrayListExtra(INTENT_DESC);
		// Without a list in the Intent, the lines of desc.txt under basePath are read instead.
		if (desc == null) {
			desc = new ArrayList<String>(DataUtils.readContentByLine(null,
					basePath + "/desc.txt"));
		}

		// The first line is not an item and is dropped before parsing, matching how
		// MarkListPreview numbers its grid.
		desc.remove(0);
		for (String d : desc) {
			MainListPanel.AdapterData adapterData = new MainListPanel.AdapterData();
			String[] contents = d.split("=");
			// Lines split on '=': two parts give file and title, three add content; any other
			// count still adds a panel with neither set. E.g. a.png=Sign gives fileName
			// basePath/a.png and title Sign.
			if (contents.length == 2) {
				adapterData.data.put("fileName", basePath + "/" + contents[0]);
				adapterData.title = contents[1];
			} else if (contents.length == 3) {
				adapterData.title = contents[1];
				adapterData.data.put("fileName", basePath + "/" + contents[0]);
				adapterData.data.put("content", contents[2]);
			}

			panelList.add(new MarkListPanel(this, adapterData));
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	private class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// At either end a toast is shown and the page stays put.
			if (intent.getAction() == INTENT_PAGE_CHANGE_LAST) {
				if (currentIndex == 0) {
					MiscUtils
							.showMessageToast(MarkListDetail.this, "已经是第一页了！");
				} else {
					pager.setCurrentItem(currentIndex - 1);
				}
			} else if (intent.getAction() == INTENT_PAGE_CHANGE_NEXT) {
				if (currentIndex == panelList.size() - 1) {
					MiscUtils.showMessageToast(MarkListDetail.this, "已经是最后一页了！");
				} else {
					pager.setCurrentItem(currentIndex + 1);
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				Intent intent = new Intent();
				// Back stores the current index as the result on key-down; super then keeps the
				// default Back handling.
				intent.putExtra(MarkListPreview.SELECTED_INDEX, currentIndex);
				this.setResult(Activity.RESULT_OK, intent);
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
