// Stand-in for the Weibo SDK's IWeiboShareAPI: the app's handle on the Weibo app for sharing.
package com.sina.weibo.sdk.api.share;

public interface IWeiboShareAPI {
	boolean registerApp();

	boolean isWeiboAppInstalled();

	boolean sendRequest(SendMultiMessageToWeiboRequest request);
}
