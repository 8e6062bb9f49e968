/*
 * Stand-in for Baidu's location SDK, which no package registry serves: a device fix and Baidu's
 * location service are not rebuilt here. The fix comes from the system property
 * "baidu.location.fix" as "latitude,longitude,radius,address"; with none set, the request fails.
 */
package com.baidu.location;

import android.content.Context;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LocationClient {

    public static final String FIX_PROPERTY = "baidu.location.fix";

    private final List<ReceiveListener> listeners = new ArrayList<ReceiveListener>();
    private volatile boolean started;
    private String coorType;

    public LocationClient(Context context) {
    }

    public void setServiceMode(LocServiceMode mode) {
    }

    public void openGPS() {
    }

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public synchronized void addRecerveListener(ReceiveListener listener) {
        listeners.add(listener);
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    /**
     * 0 when the request is taken, and the result then reaches the listeners on a thread of the
     * client's; 6 while the client is not started.
     */
    public int getLocation() {
        if (!started) {
            return 6;
        }
        final String result = buildResult(System.getProperty(FIX_PROPERTY));
        new Thread() {
            @Override
            public void run() {
                List<ReceiveListener> copy;
                synchronized (LocationClient.this) {
                    copy = new ArrayList<ReceiveListener>(listeners);
                }
                for (ReceiveListener listener : copy) {
                    listener.onReceive(result);
                }
            }
        }.start();
        return 0;
    }

    /** 161 is a fix; 63 is the code for no fix. */
    private String buildResult(String fix) {
        try {
            JSONObject result = new JSONObject();
            result.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            JSONObject json = new JSONObject();
            json.put("result", result);
            String[] parts = fix == null ? new String[0] : fix.split(",", 4);
            if (parts.length < 4) {
                result.put("error", "63");
                return json.toString();
            }
            result.put("error", "161");
            JSONObject point = new JSONObject();
            point.put("x", parts[1].trim());
            point.put("y", parts[0].trim());
            JSONObject addr = new JSONObject();
            addr.put("detail", parts[3].trim());
            JSONObject content = new JSONObject();
            content.put("point", point);
            content.put("radius", parts[2].trim());
            content.put("addr", addr);
            content.put("coor", coorType);
            json.put("content", content);
            return json.toString();
        } catch (Exception ex) {
            return "InternetException";
        }
    }
}
