/*
 * Uploads locally stored exam results to a score server. postQuestionDataIfNeed starts a thread
 * that posts up to five unsynced exam_record rows in _id order, and postExamRecord(int) posts one
 * given row on the caller's thread. Both hand the cursor row to doPostExamRecord, which builds a
 * query string from the row and the user's Setting values, appends a signature over the URI, sends
 * an HTTP GET, and marks the row synced only when the JSON reply has result true. Failures are
 * printed and swallowed, so rows left unsynced are picked up again on a later call.
 */
package com.zenranix.jiakao.android_tv.utils;

import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import cn.callalin.android.common.utils.HttpUtils;

import com.zenranix.jiakao.android_tv.data.Setting;

import java.net.URLEncoder;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ConnUtils {
	public static final String GATEWAY_URL = "http://api.exam-app.example/gateway";

	public static void postQuestionDataIfNeed() {
		// Each call starts its own background thread, so the database and network work stays off
		// the caller's thread.
		new Thread() {
			@Override
			public void run() {
				postExamRecord();
			};
		}.start();
	}

	/**
	 * Collects up to 100 question_remark rows with pending counts into parallel comma-separated
	 * lists. For example, rows (5,12,2,1) and (6,14,0,3) give ids "5,6", questionIds "12,14",
	 * rightCounts "2,0" and errorCounts "1,3".
	 */
	private static void postQuestionRecord() {
		Cursor c = null;
		try {
			c = DBUtils
					.getStatDB()
					.rawQuery(
							"select _id,question_id,sync_right_count,sync_error_count from question_remark "
									+ " where sync_right_count+sync_error_count > 0 limit 0,100",
							null);
			StringBuilder bulkIds = new StringBuilder();
			StringBuilder bulkQuestionIds = new StringBuilder();
			StringBuilder bulkRightCounts = new StringBuilder();
			StringBuilder bulkErrorCounts = new StringBuilder();
			while (c.moveToNext()) {
				int id = c.getInt(0);
				int questionId = c.getInt(1);
				int rightCount = c.getInt(2);
				int errorCount = c.getInt(3);
				bulkIds.append(id).append(",");
				bulkQuestionIds.append(questionId).append(",");
				bulkRightCounts.append(rightCount).append(",");
				bulkErrorCounts.append(errorCount).append(",");
			}

			// The trailing commas are removed only when at least one row was read; with no rows
			// nothing further is done.
			if (bulkIds.length() > 0) {
				bulkIds.deleteCharAt(bulkIds.length() - 1);
				bulkQuestionIds.deleteCharAt(bulkQuestionIds.length() - 1);
				bulkRightCounts.deleteCharAt(bulkRightCounts.length() - 1);
				bulkErrorCounts.deleteCharAt(bulkErrorCounts.length() - 1);

				Map<String, Object> params = new HashMap<String, Object>();

				params.put("questionIds", bulkQuestionIds.toString());
				params.put("rightCounts", bulkRightCounts.toString());
				params.put("errorCounts", bulkErrorCounts.toString());
				JSONObject resultJson = null;

				if (resultJson.getBoolean("result")) {
					DBUtils.getStatDB().execSQL(
							"update question_remark set sync_right_count=0,sync_error_count=0 where _id in ("
									+ bulkIds + ")");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBUtils.close(c);
		}
	}

	/**
	 * Returns true only if the row exists, is still unsynced (is_sync null) and the server answers
	 * result true; a missing id, an already-synced row or any exception gives false.
	 */
	public static boolean postExamRecord(int examRecordId) {
		Cursor cs = null;
		boolean posted = false;
		try {
			cs = DBUtils.getStatDB().rawQuery(
					"select * from exam_record where is_sync is null and _id="
							+ examRecordId, null);
			if (cs.moveToNext()) {
				posted = doPostExamRecord(cs);
			}
		}

		catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBUtils.close(cs);
		}
		return posted;
	}

	private static void postExamRecord() {
		Cursor cs = null;
		try {
			cs = DBUtils.getStatDB().rawQuery(
					"select * from exam_record where is_sync is null "
							+ " order by _id asc ", null);
			// The cap is checked after moveToNext, so at most five rows are posted per run. A row
			// that throws leaves the loop through the outer catch, and the remaining rows wait for
			// the next run.
			int index = 0;
			Log.i("info", "start postExamRecord");
			while (cs.moveToNext() && index++ < 5) {
				Log.i("info", "cursor is not null");
				doPostExamRecord(cs);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBUtils.close(cs);
		}
	}

	private static boolean doPostExamRecord(Cursor cs) throws Exception {
		JSONObject resultJson;

		// Columns are looked up by name, so the cursor must come from a select * on exam_record.
		int recordId = cs.getInt(cs.getColumnIndex("_id"));
		long beginTime = cs.getLong(cs.getColumnIndex("begin_time"));
		long endTime = cs.getLong(cs.getColumnIndex("end_time"));
		String result = String.valueOf(cs.getInt(cs.getColumnIndex("result")));

		Setting setting = Setting.getInstance();
		String userId = String.valueOf(setting.getSchoolId());
		String cityCode = setting.getCityCode();
		String avatar = setting.getHeadImageId() + "";
		String genderStr = setting.getGender();
		String schoolName = setting.getSchoolPlace();
		String cityStr = setting.getCity();
		String provinceStr = setting.getProvince();

		int gender;
		// Gender is sent as 0 only for the exact stored value 女, and as 1 for anything else,
		// including an unset value.
		if ("女".equals(genderStr)) {
			gender = 0;
		} else {
			gender = 1;
		}
		// An empty city code or city name falls back to a fixed default; province and school are
		// sent as stored.
		if (MiscUtils.isEmpty(cityCode)) {
			cityCode = "110000";
		}
		if (MiscUtils.isEmpty(cityStr)) {
			cityStr = "北京";
		}
		// Times are in milliseconds; for example, begin 1,000,000 and end 1,725,500 give 725
		// seconds, because integer division truncates.
		long elapsedTime = (endTime - beginTime) / 1000;

		// The exam time sent is the begin time, formatted in the device's default time zone.
		Date examDate = new Date(beginTime);

		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");

		String postUrl = null;
		// The host depends on the subject flag, and the examtype argument below follows the same
		// flag as "1" or "3".
		if (setting.isSubjectOne()) {
			postUrl = "http://subject1.exam-app.example/submitscore.ashx";
		} else {
			postUrl = "http://subject3.exam-app.example/submitscore.ashx";
		}
		// MessageFormat fills {0} to {11} with the URL-encoded values below, in that order;
		// cartype and userid are appended directly to the pattern.
		postUrl += "?nickname={0}&avatar={1}&";
		postUrl += "gender={2}&citycode={3}&schoolcode={4}&score={5}&elapsed={6}&examtime={7}&city={8}&school={9}&province={10}";
		postUrl += "&examtype={11}&cartype=02&userid=" + MiscUtils.getUserId();
		StringBuilder uriBuilder = new StringBuilder(MessageFormat.format(
				postUrl, URLEncoder.encode(setting.getNickname(), "UTF-8"),
				URLEncoder.encode(avatar, "UTF-8"),
				URLEncoder.encode(gender + "", "UTF-8"),
				URLEncoder.encode(cityCode, "UTF-8"),
				URLEncoder.encode(userId, "UTF-8"),
				URLEncoder.encode(result, "UTF-8"),
				URLEncoder.encode(elapsedTime + "", "UTF-8"),
				URLEncoder.encode(dateFormat.format(examDate), "UTF-8"),
				URLEncoder.encode(cityStr, "UTF-8"), URLEncoder.encode(
						schoolName, "UTF-8"), URLEncoder.encode(provinceStr,
						"UTF-8"), URLEncoder.encode(
						setting.isSubjectOne() ? "1" : "3", "UTF-8")));

		// Applied to the builder before it is parsed, so the signature is computed over whatever
		// the builder holds afterwards.
		cn.callalin.android.common.utils.MiscUtils
				.buildFuckUrl(uriBuilder, false);
		Uri uri = Uri.parse(uriBuilder.toString());
		String sign = MiscUtils.signUri(uri, "SIGN_KEY_PLACEHOLDER");
		// The sign parameter is appended last, so it is not part of the signed URI.
		uriBuilder.append("&sign=").append(sign);

		String responseStr = HttpUtils.httpGet(uriBuilder.toString());

		// A reply that is not JSON, or one without a result key, throws, and the exception reaches
		// the calling method.
		resultJson = new JSONObject(responseStr);

		if (resultJson.getBoolean("result")) {
			DBUtils.syncExamReocrd(recordId);
			return true;
		}

		return false;
	}

	/**
	 * Flattens a JSON object into key and value text with keys in sorted order and no separators,
	 * URL-encoding each part. Nested objects are flattened recursively; for example,
	 * {"b":1,"a":{"c":"x"}} gives "acxb1".
	 */
	private static String buildFromJSONObject(JSONObject dataJson)
			throws Exception {
		List<String> keys = new ArrayList<String>();
		Iterator<String> it = dataJson.keys();
		while (it.hasNext()) {
			keys.add(it.next());
		}
		Collections.sort(keys);
		StringBuilder sb = new StringBuilder();
		for (String key : keys) {
			sb.append(URLEncoder.encode(key, "utf8"));
			Object value = dataJson.get(key);
			if (value != null) {
				if (value instanceof JSONObject) {
					sb.append(buildFromJSONObject((JSONObject) value));
				} else {
					sb.append(URLEncoder.encode(value.toString(), "utf8"));
				}
			}
		}

		return sb.toString();
	}
}
