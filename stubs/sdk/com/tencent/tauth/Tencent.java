// Stand-in for the QQ SDK's Tencent: behaves as on a phone without QQ. Sign-in and shares never
// succeed: each reports onError (QQ not installed) to its listener, posted to the main looper.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

public class Tencent {
	public static final int ERROR_NOT_INSTALLED = -1;

	private final QQToken token;

	private Tencent(String appId) {
		token = new QQToken(appId);
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	public void login(Activity activity, String scope, IUiListener listener) {
		notInstalled(listener, "login");
	}

	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		notInstalled(listener, "shareToQQ");
	}

	public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
		notInstalled(listener, "shareToQzone");
	}

	public QQToken getQQToken() {
		return token;
	}

	// Null: nobody has signed in.
	public String getOpenId() {
		return token.getOpenId();
	}

	private static void notInstalled(final IUiListener listener, final String what) {
		if (listener == null)
			return;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onError(new UiError(ERROR_NOT_INSTALLED, "QQ is not installed", what));
			}
		});
	}
}
