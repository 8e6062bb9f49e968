package com.zenranix.jiakao.android_tv;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
