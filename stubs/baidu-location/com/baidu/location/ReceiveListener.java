/*
 * Stand-in for Baidu's location SDK, which no package registry serves. Only what
 * BaiduLocationUtils calls is here.
 */
package com.baidu.location;

public interface ReceiveListener {
    /** The location result as JSON text. */
    void onReceive(String data);
}
