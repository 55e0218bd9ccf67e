// Stand-in for the Weibo SDK's WeiboShareSDK: the IWeiboShareAPI it makes behaves as on a phone
// without Weibo (not installed; registering and sending fail).
package com.sina.weibo.sdk.api.share;

import android.content.Context;

public class WeiboShareSDK {
	public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
		return new NoWeiboApi();
	}

	private static class NoWeiboApi implements IWeiboShareAPI {
		@Override
		public boolean registerApp() {
			return false;
		}

		@Override
		public boolean isWeiboAppInstalled() {
			return false;
		}

		@Override
		public boolean sendRequest(SendMultiMessageToWeiboRequest request) {
			return false;
		}
	}
}
