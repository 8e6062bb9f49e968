/*
 * Base screen that wraps each subclass layout in a shared header with a title and two buttons. The
 * final onCreate loads the base layout, reads the page name from the intent, inflates the subclass
 * content into the main panel and then calls onViewLoad. Subclasses supply getLayoutId, or return
 * 0 from it and supply getLayoutView instead. Pause and resume report the page name to
 * StatisticsUtils, and the back key is routed through doButtonLeft.
 */
package com.zenranix.jiakao.android_tv;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.callalin.android.common.utils.AnalyticUtils;
import cn.callalin.android.common.utils.MiscUtils;
import cn.callalin.android.common.utils.StatisticsUtils;

public abstract class BaseActivity extends Activity {
	public final static String INTENT_PAGE_NAME = "base_page_name";

	protected Handler handler;

	protected LinearLayout mainPanel;

	protected Button btnBack;

	protected Button btnRight;

	private TextView titleView;

	private String pageName;

	private boolean showPopWindow = true;

	public BaseActivity() {
		// Created in the constructor, so posts go to the looper of the thread that instantiates
		// the activity.
		this.handler = new Handler();
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base_layout);
		// The page name is null when the starting intent lacks the extra; it is passed as-is to
		// the statistics calls.
		pageName = getIntent().getStringExtra(INTENT_PAGE_NAME);
		initUI(savedInstanceState);
	}

	@Override
	protected void onPause() {
		super.onPause();
		AnalyticUtils.onPause(this);
		StatisticsUtils.getInstance().onPause(this, this.pageName);
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatisticsUtils.getInstance().onResume(this, pageName);
	}

	protected void dismissTitleBar() {
		findViewById(R.id.common_header).setVisibility(View.GONE);
	}

	protected boolean isShowPopWindow() {
		return showPopWindow;
	}

	protected void setShowPopWindow(boolean showPopWindow) {
		this.showPopWindow = showPopWindow;
	}

	protected void showMessage(final String message) {
		// Checked only when posting, so a toast that is already queued still shows if the activity
		// starts finishing before it runs.
		if (!isFinishing()) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(BaseActivity.this, message, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restores the title that onSaveInstanceState stored under the "titleView" key.
		titleView.setText(savedInstanceState.getCharSequence("titleView"));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putCharSequence("titleView", titleView.getText());
	}

	private void initUI(Bundle savedInstanceState) {
		mainPanel = (LinearLayout) findViewById(R.id._main_panel);
		titleView = (TextView) findViewById(R.id.top_title);
		btnBack = (Button) findViewById(R.id.top_back);
		btnRight = (Button) findViewById(R.id.top_btn);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doButtonLeft();
			}
		});
		btnRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doButtonRight();
			}
		});
		int layoutId = getLayoutId();
		View view = null;
		// A layout id of 0 selects getLayoutView; the default returns null, so subclasses that
		// return 0 must override it to supply a view.
		if (layoutId == 0) {
			view = getLayoutView();
		} else {
			view = View.inflate(this, layoutId, null);
		}
		mainPanel.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		onViewLoad(savedInstanceState, view);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Because the back key is consumed here, finishing happens only through doButtonLeft,
		// which subclasses may override.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			doButtonLeft();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void setTopTitleWithoutTrail(String title) {
		this.titleView.setText(title);
	}

	public void setTopTitle(String title) {
		// Unlike setTopTitleWithoutTrail, this passes the title through MiscUtils.addTrail with 7
		// first.
		this.titleView.setText(MiscUtils.addTrail(title, 7));
	}

	protected void doButtonLeft() {
		finish();
	}

	protected void doButtonRight() {
		StatisticsUtils.getInstance().onEvent(this, "其他分享", "其他分享");
	}

	protected void onViewLoad(Bundle savedInstanceState, View view) {
	}

	protected View getLayoutView() {
		return null;
	}

	protected abstract int getLayoutId();

	protected String getPageName() {
		return "";
	}

	/**
	 * Unlike dismissTitleBar, this also clears showPopWindow.
	 */
	protected void hideHeader() {
		this.showPopWindow = false;
		findViewById(R.id.common_header).setVisibility(View.GONE);
	}

}
