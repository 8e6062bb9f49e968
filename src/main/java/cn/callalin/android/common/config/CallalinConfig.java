package cn.callalin.android.common.config;

import android.app.Application;
import android.content.Context;

/**
 * Holds the application the common library works through; set once when the application starts.
 */
public class CallalinConfig {

	private static Application application;

	private CallalinConfig() {
		// 禁止实例化
	}

	public static void setApplication(Application app) {
		application = app;
	}

	public static Context getContext() {
		return application;
	}
}
