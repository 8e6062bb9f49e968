package cn.callalin.android.common.data;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The web view that ActionHandler loads http(s) actions into.
 */
public class FuckWebView extends WebView {

	public FuckWebView(Context context) {
		super(context);
	}

	public FuckWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
