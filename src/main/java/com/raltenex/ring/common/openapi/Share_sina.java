/*
 * Shares a webpage card for the app to Sina Weibo from inside the constructor. The constructor
 * registers with the Weibo share API and shows a toast when the Weibo app is not installed.
 * Otherwise it wraps the card built by getWebpageObj in a multi-message and sends it. onResponse
 * turns a share result's error code into a toast, using the same stored context.
 */
package com.raltenex.ring.common.openapi;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Toast;

import com.raltenex.ring.R;
import com.raltenex.ring.common.SourcePanel;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.utils.Utility;

public class Share_sina implements IWeiboHandler.Response {

	private Context context;
	private SourcePanel sp;
	private IWeiboShareAPI  mWeiboShareAPI = null;
	public  Share_sina(Context _context,SourcePanel _sp){
		context =_context;
	
		mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(context,"YOUR_WEIBO_APP_KEY");
		mWeiboShareAPI.registerApp();
		if(!mWeiboShareAPI.isWeiboAppInstalled()){
			Toast.makeText(context, "您尚未安装新浪微博", Toast.LENGTH_SHORT).show();
		}else{
		WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
		weiboMessage.mediaObject =getWebpageObj();
		SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        // The transaction is the current time in milliseconds, which gives each request its own id
        // unless two are built in the same millisecond.
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.multiMessage = weiboMessage;
        new WeiboAuth.AuthInfo(context, "YOUR_WEIBO_APP_KEY", "http://www.ring-share.example/","email,direct_messages_read,direct_messages_write,"
                + "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
                + "follow_app_official_microblog," + "invitation_write");
        Oauth2AccessToken accessToken = AccessTokenKeeper.readAccessToken(context);
        String token = "";
        if (accessToken != null) {
            token = accessToken.getToken();
        }
        mWeiboShareAPI.sendRequest(request);
		
	}
	}
	/**
	 * Builds a plain text object with fixed text; the message sent by the constructor carries only
	 * the webpage object.
	 */
	private TextObject getTextObj() {
		TextObject textObject = new TextObject();
		textObject.text = "测试";
		return textObject;
	}


	/**
	 * Gets a new GUID for identify on every call and uses the app name as title, description and
	 * default text. The launcher icon must be a BitmapDrawable, because any other drawable type
	 * makes the cast throw ClassCastException before the card is returned.
	 */
	private WebpageObject getWebpageObj(){
		WebpageObject mediaObject = new WebpageObject();
		mediaObject.identify = Utility.generateGUID();
		mediaObject.title = context.getString(R.string.app_name);
		mediaObject.description = context.getString(R.string.app_name);
		
		// 设置缩略图
		BitmapDrawable bd = (BitmapDrawable) context.getResources().getDrawable(R.drawable.ic_launcher);
		mediaObject.setThumbImage(bd.getBitmap());
		mediaObject.actionUrl = "http://www.ring-share.example";
		mediaObject.defaultText = context.getString(R.string.app_name);
		return mediaObject;
	}
	
	@Override
	public void onResponse(BaseResponse baseResp) {
		// Code 0 shows the success toast, 1 the cancel toast and 2 the failure toast with the
		// SDK's errMsg appended; any other code shows nothing.
		switch (baseResp.errCode) {
		case 0:
			Toast.makeText(context, "分享成功", Toast.LENGTH_LONG).show();
			break;
		case 1:
			Toast.makeText(context, "分享取消", Toast.LENGTH_LONG).show();
			break;
		case 2:
			 System.out.println(baseResp.errMsg);
			 Toast.makeText(context, "分享失败" + "Error Message: " + baseResp.errMsg, Toast.LENGTH_LONG).show();
			break;
		}
	}
	


}
