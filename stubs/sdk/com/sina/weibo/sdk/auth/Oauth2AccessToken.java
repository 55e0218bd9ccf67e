// Stand-in for the Weibo SDK's Oauth2AccessToken: a Weibo sign-in token (user id, access token,
// refresh token, and the time in milliseconds when it expires).
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

public class Oauth2AccessToken {
	private String uid = "";
	private String token = "";
	private String refreshToken = "";
	private long expiresTime = 0;

	public Oauth2AccessToken() {
	}

	public Oauth2AccessToken(String uid, String token, String refreshToken, long expiresTime) {
		setUid(uid);
		setToken(token);
		setRefreshToken(refreshToken);
		this.expiresTime = expiresTime;
	}

	// Reads the OAuth 2 answer: "uid", "access_token", "refresh_token" and "expires_in" (seconds
	// from now). A null bundle gives an empty, invalid token.
	public static Oauth2AccessToken parseAccessToken(Bundle values) {
		Oauth2AccessToken t = new Oauth2AccessToken();
		if (values == null)
			return t;
		t.setUid(values.getString("uid"));
		t.setToken(values.getString("access_token"));
		t.setRefreshToken(values.getString("refresh_token"));
		long seconds = 0;
		String expiresIn = values.getString("expires_in");
		if (expiresIn != null) {
			try {
				seconds = Long.parseLong(expiresIn.trim());
			} catch (NumberFormatException e) {
				seconds = 0;
			}
		} else {
			seconds = values.getLong("expires_in", 0);
		}
		if (seconds > 0)
			t.expiresTime = System.currentTimeMillis() + seconds * 1000;
		return t;
	}

	// Valid while it has an access token and has not expired.
	public boolean isSessionValid() {
		return !TextUtils.isEmpty(token) && System.currentTimeMillis() < expiresTime;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid == null ? "" : uid;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token == null ? "" : token;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken == null ? "" : refreshToken;
	}

	public long getExpiresTime() {
		return expiresTime;
	}

	public void setExpiresTime(long expiresTime) {
		this.expiresTime = expiresTime;
	}
}
