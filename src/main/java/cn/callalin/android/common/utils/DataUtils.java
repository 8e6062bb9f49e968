package cn.callalin.android.common.utils;

import android.util.DisplayMetrics;

import cn.callalin.android.common.config.CallalinConfig;

import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The common library's data helpers, built on the app's DataUtils.
 */
public class DataUtils extends com.zenranix.jiakao.android_tv.utils.DataUtils {

	public static DisplayMetrics getCurrentDisplayMetrics() {
		return CallalinConfig.getContext().getResources().getDisplayMetrics();
	}

	public static void close(Closeable closeable) {
		MiscUtils.close(closeable);
	}

	/**
	 * Copies the whole input to the output, then closes the output; the caller closes the input.
	 */
	public static void copy(InputStream input, OutputStream output) throws Exception {
		try {
			byte[] buffer = new byte[8192];
			int length;
			while ((length = input.read(buffer)) != -1) {
				output.write(buffer, 0, length);
			}
			output.flush();
		} finally {
			close(output);
		}
	}

	/**
	 * The asset's text, or an empty string when it can't be read.
	 */
	public static String readAssetFileContent(String assetPath) {
		return readFile(null, assetPath);
	}
}
