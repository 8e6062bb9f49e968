/*
 * Full-screen web page activity: it reads a URL, a title and flags from the launching intent, puts
 * the title in a header view and loads the URL in a WebView. A WebViewClient keeps every link
 * inside the view, copies each finished page's title to the header when title changing is on, and
 * swaps in a bundled error page when a load fails. The error path sets shared flags: haveError
 * turns on a tap-to-retry touch listener that reloads the first URL, and mustGoHome makes the back
 * key close the activity instead of stepping back through history.
 */
package com.zenranix.jiakao.android_tv;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cn.callalin.android.common.activity.utils.ActivityUtils;
import cn.callalin.android.common.utils.MiscUtils;

//就是一个webview,展现所有的网页
public class TVWebView extends Activity {

    /**
     * Intent extra keys read in initData; INTENT_PAGE_NAME is declared here but this class never
     * reads it.
     */
    public static final String INTENT_URL = "__intent_url__";
    public static final String INTENT_PAGE_NAME = "page_name";
    public static final String INTENT_TITLE = "__intent_title__";
    public static final String INTENT_SHOW_PROGRESS = "show_progress_";
    public static final String INTENT_CHANGE_TITLE = "__intent_show_title__";
    private TextView titleView;
    private WebView webView;
    private String loadUrl;
    private boolean showProgress;
    private boolean changeTitle;
    private String title;
    /**
     * Created while the activity is constructed, so its posts run on the main thread.
     */
    private Handler handler = new Handler();
    private boolean haveError;
    /**
     * Set on the first load error and cleared nowhere, so after any error the back key always
     * finishes the activity.
     */
    private boolean mustGoHome;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before initUI looks up views, and initData must run before
        // initUI because initUI loads loadUrl and shows title.
        setContentView(R.layout.my_new_web_view);
        initData();
        initUI();
    }

    private void initData() {
        loadUrl = getIntent().getStringExtra(INTENT_URL);
        showProgress = getIntent().getBooleanExtra(INTENT_SHOW_PROGRESS, true);
        // Both flags default to true when the intent lacks them.
        changeTitle = getIntent().getBooleanExtra(INTENT_CHANGE_TITLE, true);
        title = getIntent().getStringExtra(INTENT_TITLE);
    }

    private void initUI() {
        titleView = (TextView) findViewById(R.id.top_title);
        webView = (WebView) findViewById(R.id.web_view);
        webView.setVerticalScrollbarOverlay(true);
        ActivityUtils.enableHTML5(this, webView, true);
        webView.setWebViewClient(new WebViewClient() {
            // Belongs to this client only; it is set on error and cleared nowhere, so once an
            // error page has loaded, later pages no longer change the header.
            private volatile boolean hasError = false; //是否发生错误

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                // Returning true after loading the URL into the same view keeps navigation inside
                // the app instead of handing links to another app.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, final String url) {
                // The flag that enables tap-to-retry is cleared only when a page finishes while a
                // connection is reported available.
                if (MiscUtils.isConnectAvailable()) {   //如果有网络的时候
                    haveError = false;
                }
                if (!hasError) {
                    final String title = view.getTitle();
                    if (changeTitle) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                titleView.setText(title);
                            }
                        });
                    }
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                hasError = true;
                haveError = true;
                // The error page also fires onPageFinished, but hasError is already true by then,
                // so the header keeps its title.
                view.loadUrl("file:///android_asset/data/error_page/error.htm");
                mustGoHome = true;
            }
        });
        webView.setOnTouchListener(new View.OnTouchListener() {

            // Position of the last ACTION_DOWN, compared on ACTION_UP to tell a tap from a drag.
            float x, y;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (haveError) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            x = event.getX();
                            y = event.getY();
                            break;
                        case MotionEvent.ACTION_UP:
                            float nowX = event.getX();
                            float nowY = event.getY();
                            // A tap counts only if the finger moved under 20 pixels on both axes:
                            // down at (100, 100) and up at (110, 115) reloads, while up at (130,
                            // 100) does not.
                            if (haveError && Math.abs(nowX - x) < 20 && Math.abs(nowY - y) < 20) {
                                webView.loadUrl(loadUrl);
                            }
                            break;
                        default:
                            break;
                    }
                }
                // Returning false lets the WebView still handle every touch, including the one
                // that triggers a retry.
                return false;
            }
        });
        titleView.setText(title); //设置标题
        webView.loadUrl(loadUrl);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handle = false;
        // Back is always consumed here, and doBack decides between going back in history and
        // finishing; every other key goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            doBack();
            handle = true;
        } else {
            handle = super.onKeyDown(keyCode, event);
        }
        return handle;
    }

    private void doBack() {
        try {
            if (mustGoHome) //如果之前翻页没有网络
                finish();
            else {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
        } catch (Exception e) {
            // Any failure while going back still closes the activity, so back never leaves the
            // user stuck.
            e.printStackTrace();
            finish();   //不管是什么异常,全部finish
        }
    }


}
