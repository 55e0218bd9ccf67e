// Stand-in for the Baidu map SDK's SDKInitializer: records that initialize was called.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
	private static boolean initialized = false;

	public static void initialize(Context context) {
		initialized = true;
	}

	public static boolean isInitialized() {
		return initialized;
	}
}
