/*
 * Hosts the home screen: a row of seven header views above a ViewPager of seven pages, driven by
 * D-pad focus. Focusing a header or swiping the pager goes through refreshTitle, which moves the
 * pager, records currentIndex and highlights only that header. D-pad down on a header moves focus
 * into the matching page, and a list or practice page that loses focus hands it back to its header
 * through a listener. Both directions rely on headerViewList and pagerViewList sharing one index
 * order. Selecting page 1 or 4 also switches the shared Setting question style, and practice
 * results refresh the panel on the current page.
 */
package com.zenranix.jiakao.android_tv;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.callalin.android.common.utils.DataUtils;
import cn.callalin.android.common.utils.MiscUtils;

import com.zenranix.jiakao.android_tv.data.Setting;
import com.zenranix.jiakao.android_tv.ui.MainListPanel;
import com.zenranix.jiakao.android_tv.ui.MainPracticePanel;
import com.zenranix.jiakao.android_tv.ui.MyDialog;

import java.util.ArrayList;

public class Main extends Activity {

	/** 包含各子界面的Pager */
	private ViewPager pager;

	/** 包含各子界面的列表 */
	private ArrayList<View> pagerViewList;

	/** 包含各标题View的列表 */
	private ArrayList<View> headerViewList;
	private Handler handler;

	/** 当前被选中的View的index */
	private int currentIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		handler = new Handler();
		// initUI must run after setContentView because it looks up views by id.
		initUI();
	}

	/** 初始化UI */
	private void initUI() {
		// Pages are built before headers; the page focus listeners read headerViewList only when
		// they fire, so it need not exist yet.
		initPagerView();
		initTopTitle();
	}

	/** 初始化Pager */
	private void initPagerView() {
		pager = (ViewPager) findViewById(R.id.main);

		pagerViewList = new ArrayList<View>();

		// Positions are fixed: page i belongs to header i, and pages 1 and 4, the two practice
		// panels, are matched by number in onPageSelected.
		pagerViewList.add(createPageListView(0, MainListPanel.LIST_TYPE_BEFORE_EXAM));
		pagerViewList.add(createPracticePageView(1));
		pagerViewList.add(createPageListView(2, MainListPanel.LIST_TYPE_SUBJECT_TWO));
		pagerViewList.add(createPageListView(3, MainListPanel.LIST_TYPE_SUBJECT_THREE));
		pagerViewList.add(createPracticePageView(4));
		pagerViewList.add(createPageListView(5, MainListPanel.LIST_TYPE_START_OFF));
		// The last page is a plain inflated layout with no focus hand-back listener.
		pagerViewList.add(View.inflate(this, R.layout.more, null));

		pager.setAdapter(new MyPagerAdapter());

		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Only pages 1 and 4 change the question style; other pages keep whichever style
				// was set last.
				if (position == 1) {
					Setting.getInstance().setQuestionStyle(Setting.QUESTION_STYLE_ONE);
				} else if (position == 4) {
					Setting.getInstance().setQuestionStyle(Setting.QUESTION_STYLE_TOW);
				}
				// Passing true highlights the new page's header as if it had focus.
				refreshTitle(position, true);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	private View createPageListView(final int index, int type) {
		MainListPanel pageView = new MainListPanel(this, type);
		pageView.setOnListViewLostFocusListener(new MainListPanel.OnListViewLostFocusListener() {
			@Override
			public void onLostFocus() {
				// The index captured at creation picks the header that owns this page, so focus
				// goes back to it when the list gives focus up.
				headerViewList.get(index).requestFocus();
			}
		});
		return pageView;
	}

	private View createPracticePageView(final int index) {
		MainPracticePanel pageView = new MainPracticePanel(this);
		pageView.setOnPracticePanelostFocusListener(new MainPracticePanel.OnPracticePanelostFocusListener() {
			@Override
			public void onLostFocus() {
				headerViewList.get(index).requestFocus();
			}
		});
		return pageView;
	}

	/** 初始化上方的标题 */
	private void initTopTitle() {
		headerViewList = new ArrayList<View>();
		headerViewList.add(findViewById(R.id.main_header_1));
		headerViewList.add(findViewById(R.id.main_header_2));
		headerViewList.add(findViewById(R.id.main_header_3));
		headerViewList.add(findViewById(R.id.main_header_4));
		headerViewList.add(findViewById(R.id.main_header_5));
		headerViewList.add(findViewById(R.id.main_header_6));
		headerViewList.add(findViewById(R.id.main_header_7));

		// The loop index ties each header to its page for the focus listener.
		for (int i = 0; i < headerViewList.size(); i++) {
			headerViewList.get(i).setOnFocusChangeListener(
					createTitleFocusChangeListener(i));
			headerViewList.get(i).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A click sends focus into the pager and does not change page; the page was
					// already chosen when the header gained focus.
					pager.requestFocus();
				}
			});
			headerViewList.get(i).setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Only DPAD_DOWN is consumed; any other key returns false and gets the default
					// focus handling.
					int direction = (keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
							: (keyCode == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP
									: -1));

					boolean used = false;
					if (direction == View.FOCUS_DOWN) {
						// Focus moves on key-down only, but the matching key-up is consumed as
						// well so it does not reach default handling.
						if (event.getAction() == KeyEvent.ACTION_DOWN) {
							// indexOf(v) gives this header's position, which is also its page's
							// position in pagerViewList.
							pagerViewList.get(headerViewList.indexOf(v))
									.requestFocus();
						}
						used = true;
					}

					return used;
				}
			});
		}
		// Focusing the first header at start fires its focus listener, which selects page 0 and
		// highlights header 0.
		headerViewList.get(0).requestFocus();
	}

	private View.OnFocusChangeListener createTitleFocusChangeListener(final int index) {
		View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Losing focus changes nothing, so the last focused header stays highlighted while
				// focus is inside a page.
				if (hasFocus) {
					refreshTitle(index, hasFocus);
				}
			}
		};
		return focusListener;
	}

	/**
	 * Each header must be a RelativeLayout whose first child is the title TextView and second the
	 * shadow view, or the casts fail.
	 */
	private void refreshTitle(int indexValue, boolean hasFocus) {
		currentIndex = indexValue;
		pager.setCurrentItem(indexValue);

		for (int i = 0; i < headerViewList.size(); i++) {
			RelativeLayout rLayout = (RelativeLayout) headerViewList.get(i);
			TextView titleTextView = (TextView) rLayout.getChildAt(0);
			View shadowView = rLayout.getChildAt(1);

			// Only the header at indexValue can be highlighted, and only when hasFocus is true;
			// every other header is reset. Both callers pass true.
			if (i == indexValue) {
				if (hasFocus) {
					titleTextView.setTextColor(getResources().getColor(
							R.color.main_panel_title_focus));
					shadowView.setVisibility(View.VISIBLE);
				} else {
					titleTextView.setTextColor(getResources().getColor(
							R.color.main_panel_title_none));
					shadowView.setVisibility(View.INVISIBLE);
				}
			} else {
				titleTextView.setTextColor(getResources().getColor(
						R.color.main_panel_title_none));
				shadowView.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// These results refresh a list only when the current page is a practice panel. Other pages
		// ignore them.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == MainPracticePanel.REQUEST_PRACTICE_QIANG_HUA) {
				if (pagerViewList.get(currentIndex) instanceof MainPracticePanel) {
					MainPracticePanel panel = (MainPracticePanel) pagerViewList
							.get(currentIndex);
					panel.showQianghuaList();
				}
			} else if (requestCode == MainPracticePanel.REQUEST_PRACTICE_ERROR_LIST) {
				if (pagerViewList.get(currentIndex) instanceof MainPracticePanel) {
					MainPracticePanel panel = (MainPracticePanel) pagerViewList
							.get(currentIndex);
					panel.showErrorList();
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Keeps all seven pages in memory and adds or removes the same View instances as the pager
	 * asks, using each View as its own page key.
	 */
	private class MyPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return pagerViewList.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(pagerViewList.get(position),
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT));
			return pagerViewList.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position,
				Object object) {
			container.removeView(pagerViewList.get(position));
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back never reaches the default finish: the key is always consumed, and the dialog is
		// built and shown on key-down only.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				final MyDialog dialog = new MyDialog(Main.this, "确定退出驾考宝典？",
						"确认", "不，再练习一会");
				DisplayMetrics dm = DataUtils.getCurrentDisplayMetrics();
				// The dialog is half the screen wide and 40% of its height, e.g. 960 by 432 px on
				// a 1920 by 1080 screen.
				dialog.setDialogParams((int) (dm.widthPixels * 0.5),
						(int) (dm.heightPixels * 0.4));
				dialog.setCancelButtonParams(MiscUtils.getPxByDip(120),  MiscUtils.getPxByDip(40));
				dialog.setListener(new MyDialog.DialogOnKeyListener() {
					@Override
					public void onKeyConfirm(Dialog dialog1) {
						// Confirm finishes this activity; cancel only closes the dialog.
						Main.this.finish();
					}

					@Override
					public void onKeyCancel(Dialog dialog1) {
						dialog1.dismiss();
					}
				});
				dialog.show();
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
