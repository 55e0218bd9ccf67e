// Stand-in for the WeChat SDK's BaseResp: a response from the WeChat app. toBundle/fromBundle put
// a response into an Intent's extras and read it back (IWXAPI.handleIntent uses fromBundle), so a
// test can hand WXEntryActivity a response intent.
package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

import com.tencent.mm.sdk.modelmsg.SendAuth;

public class BaseResp {
	public interface ErrCode {
		int ERR_OK = 0;
		int ERR_USER_CANCEL = -2;
		int ERR_AUTH_DENIED = -4;
	}

	public static final String KEY_KIND = "wxresp_kind";
	public static final String KEY_ERR_CODE = "wxresp_errcode";
	public static final String KEY_OPEN_ID = "wxresp_openid";
	public static final String KIND_BASE = "base";
	public static final String KIND_SEND_AUTH = "sendauth";

	public int errCode;
	public String openId;

	public Bundle toBundle() {
		Bundle b = new Bundle();
		b.putString(KEY_KIND, kind());
		b.putInt(KEY_ERR_CODE, errCode);
		b.putString(KEY_OPEN_ID, openId);
		return b;
	}

	protected String kind() {
		return KIND_BASE;
	}

	// Returns null when the bundle holds no response.
	public static BaseResp fromBundle(Bundle b) {
		if (b == null)
			return null;
		String kind = b.getString(KEY_KIND);
		BaseResp resp;
		if (KIND_SEND_AUTH.equals(kind)) {
			SendAuth.Resp auth = new SendAuth.Resp();
			auth.code = b.getString(SendAuth.Resp.KEY_CODE);
			resp = auth;
		} else if (KIND_BASE.equals(kind)) {
			resp = new BaseResp();
		} else {
			return null;
		}
		resp.errCode = b.getInt(KEY_ERR_CODE);
		resp.openId = b.getString(KEY_OPEN_ID);
		return resp;
	}
}
