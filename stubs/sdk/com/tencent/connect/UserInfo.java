// Stand-in for the QQ SDK's UserInfo: asks for the signed-in user's profile. No one is ever signed in
// here, so it always reports onError, posted to the main looper.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public class UserInfo {
	public static final int ERROR_NOT_SIGNED_IN = -1;

	private final QQToken token;

	public UserInfo(Context context, QQToken token) {
		this.token = token;
	}

	public void getUserInfo(final IUiListener listener) {
		if (listener == null)
			return;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onError(new UiError(ERROR_NOT_SIGNED_IN, "not signed in to QQ", "getUserInfo"));
			}
		});
	}
}
