// Stand-in for the QQ SDK's token holder: the app id, and the open id of a signed-in user (always
// null here, since sign-in cannot succeed without QQ).
package com.tencent.connect.auth;

public class QQToken {
	private final String appId;

	public QQToken(String appId) {
		this.appId = appId;
	}

	public String getAppId() {
		return appId;
	}

	public String getOpenId() {
		return null;
	}
}
