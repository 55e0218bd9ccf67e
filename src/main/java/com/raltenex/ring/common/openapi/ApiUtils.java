/*
 * Holds constants for third-party login and sharing: the Weibo scope, app id and redirect URL read
 * by Login_sina, the QQ app id and scope used by the QQ login and share classes, and a WeChat app
 * id.
 */
package com.raltenex.ring.common.openapi;

public class ApiUtils
{
	
	/*新浪*/
	/**
	 * OAuth2.0 授权时请求的 Scope 权限，多个权限用逗号分隔。
	 */
	public static final String SCOPE = 
			"email,direct_messages_read,direct_messages_write,"
					+ "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
					+ "follow_app_official_microblog," + "invitation_write";
	
	public static final String sina_APP_ID="YOUR_SINA_APP_ID";//source id
	/**
	 * Passed to WeiboAuth together with the app id and SCOPE when Login_sina builds its
	 * SsoHandler.
	 */
	public static final String sina_REDIRECT_URL = "http://www.ring.example/";
	
	
	/*qq*/
	public static final String QQ_APP_ID="YOUR_QQ_APP_ID";//qq app id
	public static final String QQ_SCOPE="all";
	
	/*微信*/
	public static final String weixin_APP_ID="YOUR_WEIXIN_APP_ID";

	
}
