/*
 * A lazily created singleton maps each page name to the elapsed-realtime reading taken in
 * onResume; onPause removes that reading and hands the difference in milliseconds to
 * AnalyticUtils, so one resume yields at most one duration report.
 */
package cn.callalin.android.common.utils;

import android.content.Context;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * Times each page from onResume to onPause and hands the time and the events on to AnalyticUtils.
 */
public class StatisticsUtils {

	private static StatisticsUtils instance;

	private final Map<String, Long> pageStartTimes = new HashMap<String, Long>();

	private StatisticsUtils() {
	}

	public static synchronized StatisticsUtils getInstance() {
		if (instance == null) {
			instance = new StatisticsUtils();
		}
		return instance;
	}

	public void onResume(Context context, String page) {
		pageStartTimes.put(page, SystemClock.elapsedRealtime());
	}

	public void onPause(Context context, String page) {
		// Removing rather than reading makes a second pause without a new resume silent, and a
		// pause with no recorded resume or a null page reports nothing.
		Long start = pageStartTimes.remove(page);
		if (start != null && page != null) {
			AnalyticUtils.onEventDuration(context, page, SystemClock.elapsedRealtime() - start);
		}
	}

	public void onEvent(Context context, String title, String label) {
		AnalyticUtils.onEvent(context, title, label);
	}
}
