package cn.callalin.android.common.activity.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import cn.callalin.android.common.config.CallalinConfig;
import cn.callalin.android.common.utils.DataUtils;
import cn.callalin.android.common.utils.MiscUtils;

import java.io.IOException;
import java.util.Arrays;

public class ActivityUtils {

	/** The form-inject script asset, js/form_inject.js; the app may ship one. */
	private static final String FORM_INJECT_JS = "form_inject.js";

	private static String formInjectJs;

	private ActivityUtils() {
		// 禁止实例化
	}

	/**
	 * Reads the form-inject script once; with no such asset nothing is injected.
	 */
	public static void loadFormInjectJs() {
		try {
			String[] names = CallalinConfig.getContext().getAssets().list("js");
			if (names != null && Arrays.asList(names).contains(FORM_INJECT_JS)) {
				formInjectJs = DataUtils.readAssetFileContent("js/" + FORM_INJECT_JS);
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Turns on what HTML5 pages need: JavaScript, DOM storage and a hardware-accelerated window.
	 * With injectForm, the form-inject script runs in each page once it has loaded.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public static void enableHTML5(Activity activity, WebView webView, boolean injectForm) {
		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setDatabaseEnabled(true);
		if (injectForm && MiscUtils.isNotEmpty(formInjectJs)) {
			webView.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onProgressChanged(WebView view, int newProgress) {
					if (newProgress == 100) {
						view.evaluateJavascript(formInjectJs, null);
					}
				}
			});
		}
	}
}
