/*
 * Stand-in for Baidu's location SDK, which no package registry serves. Only what
 * BaiduLocationUtils calls is here.
 */
package com.baidu.location;

public enum LocServiceMode {
    Immediat
}
