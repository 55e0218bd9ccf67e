// Stand-in for the WeChat SDK's WXAPIFactory: the IWXAPI it makes behaves as on a phone without
// WeChat (not installed, nothing registered or sent). handleIntent reads a response put into the
// intent's extras with BaseResp.toBundle and hands it to the handler's onResp.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class WXAPIFactory {
	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new NoWeChatApi();
	}

	private static class NoWeChatApi implements IWXAPI {
		@Override
		public boolean registerApp(String appId) {
			return false;
		}

		@Override
		public boolean isWXAppInstalled() {
			return false;
		}

		@Override
		public boolean sendReq(BaseReq req) {
			return false;
		}

		@Override
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			if (intent == null || handler == null)
				return false;
			BaseResp resp = BaseResp.fromBundle(intent.getExtras());
			if (resp == null)
				return false;
			handler.onResp(resp);
			return true;
		}
	}
}
