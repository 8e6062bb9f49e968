package cn.callalin.android.common.utils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {

	private HttpUtils() {
		// 禁止实例化
	}

	/**
	 * GETs the URL and returns the body as UTF-8 text; a status other than 200 throws.
	 */
	public static String httpGet(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		InputStream input = null;
		try {
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IllegalStateException("http status " + conn.getResponseCode() + " for " + url);
			}
			input = conn.getInputStream();
			return DataUtils.readFromStream(input, "UTF-8");
		} finally {
			DataUtils.close(input);
			conn.disconnect();
		}
	}
}
