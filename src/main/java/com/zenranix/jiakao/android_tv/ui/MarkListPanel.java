/*
 * Wraps one list item's data in a panel that builds its view lazily and fills it on demand. The
 * constructor only stores the item; initUI inflates the mark_item layout once, and showContent,
 * which calls initUI itself if needed, fills the view once from the item's data map. A file name
 * containing "html" is shown in a WebView loaded from the app assets, and any other name is shown
 * as an asset image with the item's title and text. In both modes, left and right D-pad presses
 * become page-change broadcasts for the detail screen.
 */
package com.zenranix.jiakao.android_tv.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenranix.jiakao.android_tv.MarkListDetail;
import com.zenranix.jiakao.android_tv.R;
import com.zenranix.jiakao.android_tv.data.MyApplication;

/**
 * 考试点列表包装对象
 */
public class MarkListPanel extends LinearLayout {

	//实际数据
	private MainListPanel.AdapterData markData;
	/**
	 * Guards initUI so the layout is inflated and added only once; later calls do nothing.
	 */
	private boolean initUI;

	public MarkListPanel(Context context, MainListPanel.AdapterData markData) {
		super(context);
		this.markData = markData;
	}

	public void initUI() {
		if (!initUI) {
			initUI = true;
			View view = View.inflate(getContext(), R.layout.mark_item, null);
			addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		}
	}

	public MainListPanel.AdapterData getMarkData() {
		return markData;
	}

	private WebView webView;
	private ImageView imageView;

	private TextView title;
	private TextView content;
	/**
	 * Set on the first showContent call, so views are filled and listeners attached at most once
	 * per panel.
	 */
	private boolean showContent;

	public void showContent() {
		if (!initUI) {
			initUI();
			initUI = true;
		}
		if (!showContent) {
			showContent = true;
			// Reads the data map keys "fileName" and "content" and casts them to String; fileName
			// must be non-null for the contains check below.
			final String fileName = (String) markData.data.get("fileName");
			String contents = ((String) markData.data.get("content"));

			// A substring match, so a name such as "a.html" or "html/b.png" takes the WebView
			// branch.
			if(fileName.contains("html")){
				findViewById(R.id.image_content_main).setVisibility(View.GONE);

				findViewById(R.id.mark_webView).setVisibility(View.VISIBLE);
				webView = (WebView) findViewById(R.id.mark_webView);
				// Focus and the key listener go on whichever view is visible, so D-pad paging
				// works in either mode.
				webView.setOnKeyListener(getOnKeyListener());
				webView.requestFocus();
				webView.getSettings().setJavaScriptEnabled(true);
				// Loads the file from the APK assets folder through the android_asset file scheme,
				// so fileName is a path relative to assets.
				webView.loadUrl("file:///android_asset/" + fileName);
			} else {
				findViewById(R.id.mark_webView).setVisibility(View.GONE);

				findViewById(R.id.image_content_main).setVisibility(View.VISIBLE);
				findViewById(R.id.image_content_main).requestFocus();
				findViewById(R.id.image_content_main).setOnKeyListener(getOnKeyListener());

				imageView = (ImageView) findViewById(R.id.image_view);
				title = (TextView) findViewById(R.id.image_title);
				content = (TextView) findViewById(R.id.image_content);

				imageView.setImageDrawable(MyApplication.getInstance().getDrawableOfAssetPath(fileName));

				title.setText(markData.title);
				content.setText(contents);

				// Clicking the image opens a dialog with the image_dialog layout showing the same
				// asset image; touching outside it cancels it.
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
						alertDialog.setCanceledOnTouchOutside(true);
						alertDialog.show();

						// The window's content view is set after show() so the custom layout
						// replaces the AlertDialog's own content; dialog_image is then looked up
						// in that layout.
						alertDialog.getWindow().setContentView(R.layout.image_dialog);
						ImageView dialogImage = (ImageView) alertDialog.findViewById(R.id.dialog_image);
						dialogImage.setImageDrawable(MyApplication.getInstance().getDrawableOfAssetPath(fileName));
					}
				});
			}
		}
	}

	private View.OnKeyListener getOnKeyListener() {

		return new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only ACTION_DOWN of left or right is consumed; key-up of those keys and all
				// other keys return false, so their default handling still runs.
				boolean handle = true;

				if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && event.getAction() == KeyEvent.ACTION_DOWN) {
					sendPageChangeMessage(false);
				} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.getAction() == KeyEvent.ACTION_DOWN) {
					sendPageChangeMessage(true);
				} else {
					handle = false;
				}
				return handle;
			}
		};
	}

	/**
	 * Sends a broadcast with no extras; the action alone tells the receiver whether to go to the
	 * next page (right) or the previous one (left).
	 */
	private void sendPageChangeMessage(boolean isNext) {
		Intent intent = new Intent();
		if (isNext) {
			intent.setAction(MarkListDetail.INTENT_PAGE_CHANGE_NEXT);
		} else {
			intent.setAction(MarkListDetail.INTENT_PAGE_CHANGE_LAST);
		}
		getContext().sendBroadcast(intent);
	}
}
