// Stand-in for the Baidu push SDK's PushManager: no push server here, so startWork only records
// that the app asked to start push work (and with what), for tests to read.
package com.baidu.android.pushservice;

import android.content.Context;

public class PushManager {
	private static boolean started = false;
	private static int loginType = -1;
	private static String apiKey = null;

	public static void startWork(Context context, int type, String key) {
		started = true;
		loginType = type;
		apiKey = key;
	}

	public static boolean isStarted() {
		return started;
	}

	public static int getLoginType() {
		return loginType;
	}

	public static String getApiKey() {
		return apiKey;
	}
}
