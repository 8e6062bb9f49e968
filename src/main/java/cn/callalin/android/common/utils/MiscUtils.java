package cn.callalin.android.common.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import cn.callalin.android.common.config.CallalinConfig;
import cn.callalin.android.common.ui.R;

/**
 * The common library's helpers, built on the app's MiscUtils.
 */
public class MiscUtils extends com.zenranix.jiakao.android_tv.utils.MiscUtils {

	/**
	 * A TV box has no telephony IMEI, so the device's ANDROID_ID stands for it.
	 */
	public static String getIMEI() {
		Context context = CallalinConfig.getContext();
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * Appends the client's common parameters (device id and product) to a request URL. firstParam
	 * tells whether they open the query ("?") or follow other parameters ("&").
	 */
	public static void buildFuckUrl(StringBuilder url, boolean firstParam) {
		url.append(firstParam ? "?" : "&").append("imei=").append(Uri.encode(String.valueOf(getIMEI())));
		url.append("&product=").append(Uri.encode(CallalinConfig.getContext().getString(R.string.product)));
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		}
	}

	public static void showMessageToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	public static boolean isConnectAvailable() {
		ConnectivityManager manager = (ConnectivityManager) CallalinConfig.getContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Cuts text longer than maxLength to its first maxLength characters and adds "...".
	 */
	public static String addTrail(String text, int maxLength) {
		if (text != null && text.length() > maxLength) {
			return text.substring(0, maxLength) + "...";
		}
		return text;
	}
}
