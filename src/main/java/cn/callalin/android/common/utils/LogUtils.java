/*
 * Passes tagged messages straight to Android's Log at info or warning level.
 */
package cn.callalin.android.common.utils;

import android.util.Log;

public class LogUtils {

	private LogUtils() {
		// 禁止实例化
	}

	public static void i(String tag, String message) {
		Log.i(tag, message);
	}

	public static void w(String tag, String message) {
		Log.w(tag, message);
	}
}
