package cn.callalin.android.common.utils;

import android.content.Intent;
import android.net.Uri;

import cn.callalin.android.common.config.CallalinConfig;
import cn.callalin.android.common.data.FuckWebView;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Process-wide singleton that maps hosts of "callalin" URIs to broadcast actions. The mapping keeps
 * insertion order, and adding a host again replaces its action.
 */
public class ActionHandler {
	public final static String INTENT_URI = "__uri__";

	private static ActionHandler instance = null;

	private Map<String, String> actionMapping;

	private ActionHandler() {
		actionMapping = new LinkedHashMap<String, String>();
	}

	public static synchronized ActionHandler getInstance() {
		if (instance == null) {
			instance = new ActionHandler();
		}
		return instance;
	}

	public void addActionHandler(String host, String action) {
		actionMapping.put(host, action);
	}

	public void removeActionHandler(String host) {
		actionMapping.remove(host);
	}

	/**
	 * Returns true when the URI was dispatched. A mapped "callalin" host is broadcast with the full
	 * URI under INTENT_URI, and any scheme starting with "http" is loaded in the web view.
	 * Unmapped hosts, other schemes, URIs without a scheme and parse errors return false.
	 */
	public boolean handleAction(String action, FuckWebView webView) {
		try {
			Uri uri = Uri.parse(action);
			String scheme = uri.getScheme();
			if ("callalin".equals(scheme)) {
				String host = uri.getHost();
				String mapAction = actionMapping.get(host);
				if (MiscUtils.isNotEmpty(mapAction)) {
					Intent intent = new Intent(mapAction);
					intent.putExtra(INTENT_URI, action);
					CallalinConfig.getContext().sendBroadcast(intent);
					return true;
				}
			} else if (scheme.startsWith("http")) {
				webView.loadUrl(action);
				return true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * Same as above but without a web view, so http URIs return false here.
	 */
	public boolean handleAction(String action) {
		try {
			Uri uri = Uri.parse(action);
			String scheme = uri.getScheme();
			if ("callalin".equals(scheme)) {
				String host = uri.getHost();
				String mapAction = actionMapping.get(host);
				if (MiscUtils.isNotEmpty(mapAction)) {
					Intent intent = new Intent(mapAction);
					intent.putExtra(INTENT_URI, action);
					CallalinConfig.getContext().sendBroadcast(intent);
					return true;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

}
