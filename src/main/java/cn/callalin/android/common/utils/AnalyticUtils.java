/*
 * Static analytics entry points whose bodies are all empty: each reporting call returns without
 * doing anything, and getOnlineConfig returns null for every key.
 */
package cn.callalin.android.common.utils;

import android.content.Context;

import java.util.Map;

public class AnalyticUtils {

	private AnalyticUtils() {
		// 禁止实例化
	}

	/**
	 * Callers must handle null, because no key ever yields a config value here.
	 */
	public static String getOnlineConfig(Context context, String key) {
		return null;
	}

	/**
	 * This and the other lifecycle and event calls accept any arguments, including null, since
	 * nothing reads them.
	 */
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onError(Context context) {
	}

	public static void onError(Context context, Throwable throwable) {
	}

	public static void onEvent(Context context, String title, Map<String, String> map) {
	}

	public static void onEventBegin(Context context, String title) {
	}

	public static void onEventEnd(Context context, String title) {
	}

	public static void onEventDuration(Context context, String title, long time) {
	}

	public static void onEventDuration(Context context, String title, Map<String, String> map, long time) {
	}

	public static void onEvent(Context context, String title) {
	}

	public static void onEvent(Context context, String title, String label) {
	}

	public static void updateOnlineConfig(Context context) {
	}
}
