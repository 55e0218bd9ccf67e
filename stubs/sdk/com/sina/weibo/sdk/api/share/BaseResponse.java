// Stand-in for the Weibo SDK's BaseResponse: the Weibo app's answer to a share (code and message).
package com.sina.weibo.sdk.api.share;

public class BaseResponse {
	public int errCode;
	public String errMsg;
}
