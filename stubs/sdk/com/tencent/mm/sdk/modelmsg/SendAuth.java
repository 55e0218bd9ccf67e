// Stand-in for the WeChat SDK's SendAuth: the sign-in request and its response (the auth code).
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class SendAuth {
	public static class Req extends BaseReq {
		public String scope;
		public String state;

		@Override
		public int getType() {
			return 1;
		}
	}

	public static class Resp extends BaseResp {
		public static final String KEY_CODE = "wxresp_sendauth_code";

		public String code;

		@Override
		public Bundle toBundle() {
			Bundle b = super.toBundle();
			b.putString(KEY_CODE, code);
			return b;
		}

		@Override
		protected String kind() {
			return KIND_SEND_AUTH;
		}
	}
}
