// Stand-in for the Weibo SDK's WeiboMultiMessage: a message to share, holding a media object.
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
	public BaseMediaObject mediaObject;
}
