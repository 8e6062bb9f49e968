/*
 * Fetches one location fix synchronously. The client is configured and started on the handler's
 * thread, while the calling thread polls getLocation and then blocks until the receive listener
 * has parsed a reply. The listener fills a shared LocationResult and sets a shared finished flag
 * under a lock object, and the caller returns that result after stopping the client. Setup is
 * posted, so it runs only once the handler's thread is free.
 */
package cn.callalin.android.common.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.callalin.android.common.config.CallalinConfig;

import com.baidu.location.LocServiceMode;
import com.baidu.location.LocationClient;
import com.baidu.location.ReceiveListener;

import org.json.JSONObject;

public class BaiduLocationUtils {
	public static class LocationResult {
		public boolean success;
		public String resultTime;
		public double latitude;
		public double longitude;
		public double radius;
		public String address;
	}

	private BaiduLocationUtils() {
		// 禁止实例化
	}

	/**
	 * Uses the main looper for setup and passes no pointer array.
	 */
	public static LocationResult getCurrentLocation() {
		Context context = CallalinConfig.getContext();
		Handler handler = new Handler(Looper.getMainLooper());
		return getCurrentLocation(context, handler, null);
	}

	public static LocationResult getCurrentLocation(Context context,
			Handler handler, final LocationClient[] pointer) {
		final LocationResult locationResult = new LocationResult();
		final Object lock = new Object();
		final LocationClient client = new LocationClient(context);
		final boolean[] finished = new boolean[1];
		// When given, pointer[0] exposes the running client to the caller until a reply arrives,
		// and is then reset to null.
		if (pointer != null && pointer.length > 0) {
			pointer[0] = client;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					client.setServiceMode(LocServiceMode.Immediat);
					try {
						client.openGPS();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					client.setCoorType("gcj02");
					client.addRecerveListener(new ReceiveListener() {
						@Override
						public void onReceive(String data) {
							try {
								// Empty data and the literal "InternetException" skip parsing, but
								// the finally block still releases the waiting caller.
								if (!MiscUtils.isEmpty(data)
										&& !"InternetException".equals(data)) {

									try {
										JSONObject jsonObject = new JSONObject(
												data);
										JSONObject resultObj = jsonObject
												.getJSONObject("result");
										// Fields are filled only when the result's error field
										// equals "161"; otherwise they keep their defaults:
										// success false, coordinates 0 and strings null.
										if ("161".equals(resultObj
												.getString("error"))) {
											locationResult.resultTime = resultObj
													.getString("time");
											JSONObject contentObj = jsonObject
													.getJSONObject("content");

											JSONObject pointObj = contentObj
													.getJSONObject("point");
											locationResult.longitude = Double
													.parseDouble(pointObj
															.getString("x"));
											locationResult.latitude = Double
													.parseDouble(pointObj
															.getString("y"));
											locationResult.radius = Double
													.parseDouble(contentObj
															.getString("radius"));
											// Both coordinates must exceed 1 for success; for
											// example x 116.4 and y 39.9 pass, while 0 for either
											// leaves success false.
											if (locationResult.longitude > 1
													&& locationResult.latitude > 1) {
												locationResult.success = true;
											}
											JSONObject addrObj = contentObj
													.getJSONObject("addr");
											locationResult.address = addrObj
													.getString("detail");
										}
									} catch (Exception ex) {
										ex.printStackTrace();
									}
								}
							} finally {
								finished[0] = true;
								synchronized (lock) {
									lock.notifyAll();
								}
								if (pointer != null) {
									pointer[0] = null;
								}
							}
						}
					});
					client.start();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		try {
			boolean startSuccessed = false;
			// Tries up to 10 times and sleeps 3000 ms after each nonzero return, so it can spend
			// about 30 seconds before giving up without waiting for a reply.
			for (int i = 0; i < 10; i++) {
				int back = client.getLocation();
				if (back != 0) {
					Thread.sleep(3000);
				} else {
					startSuccessed = true;
					break;
				}
			}
			if (startSuccessed) {
				synchronized (lock) {
					// The loop guards against spurious wakeups; this wait ends only when the
					// listener has set finished.
					while (!finished[0]) {
						lock.wait();
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// The client is stopped on every path, including failed starts and interrupts.
			client.stop();
		}
		return locationResult;
	}

}
