/*
 * Sends the app's webpage link to WeChat from inside the constructor. It registers the app id,
 * builds a media message titled and described with the app name and carrying the launcher icon as
 * thumbnail bytes, then sends it to the scene picked by type.
 */
package com.raltenex.ring.common.openapi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.raltenex.ring.R;
import com.raltenex.ring.common.Utils;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class Share_weixin {
	private IWXAPI weixinapi; 
	public Share_weixin(Context context,int type){
	weixinapi =WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", true);
	weixinapi.registerApp("YOUR_WECHAT_APP_ID");
	WXWebpageObject webpage = new WXWebpageObject();
	
	webpage.webpageUrl = "http://www.ring-share.example";
	WXMediaMessage msg = new WXMediaMessage(webpage);
	msg.title = context.getString(R.string.app_name);//标题
	msg.description = context.getString(R.string.app_name);//签名描述
	Bitmap thumb = BitmapFactory.decodeResource(context.getResources(),R.drawable.ic_launcher);
	msg.thumbData = Utils.bmpToByteArray(thumb, true);//微信分享 图片
	
	SendMessageToWX.Req req = new SendMessageToWX.Req();
	// Prefixing the current milliseconds with "webpage" gives each request its own transaction id.
	req.transaction = "webpage"+ System.currentTimeMillis();
	req.message = msg;
	// Type 0 posts to the timeline and 1 to a single chat; any other value sends the request
	// without setting scene.
	if(type==0){
	req.scene = SendMessageToWX.Req.WXSceneTimeline;
	}else if(type==1){
	req.scene = SendMessageToWX.Req.WXSceneSession;
	}
	weixinapi.sendReq(req);
	}

	
   
   }
