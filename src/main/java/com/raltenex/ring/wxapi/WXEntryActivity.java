/*
 * Receives WeChat SDK callbacks and completes a login. onCreate and onNewIntent pass the incoming
 * intent to the static api, which calls back onReq or onResp. A successful onResp with no usable
 * openid takes the auth code and starts a three-step chain in handlernet: exchange the code for an
 * openid and access token, fetch the user profile, then call the app's own login endpoint with the
 * unionid, nickname and avatar. Each step's listener starts the next, and the last one hands the
 * response to SourcePanel.handlerlogin. A cancel, an error code, a parse failure or a network
 * error finishes the activity.
 */
package com.raltenex.ring.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;

import com.raltenex.ring.Interface.OnComPlate;
import com.raltenex.ring.R;
import com.raltenex.ring.common.HandlerNet;
import com.raltenex.ring.common.SourcePanel;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.sdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

import java.net.URLEncoder;

import org.json.JSONObject;
import org.json.JSONTokener;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler{
	public static String appid="YOUR_WECHAT_APP_ID";
	private String SECRET="YOUR_WECHAT_APP_SECRET";
	/**
	 * This is a shared static handle that onCreate uses without checking, so it must already hold
	 * an IWXAPI before this activity starts.
	 */
	public static IWXAPI api;
	private Button launchBtn,gotoBtn, regBtn,checkBtn;
	private SourcePanel sp;
	private String openid="";
	private String token="";
	private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Application object is cast to SourcePanel; its headsend and handlerlogin are used in
        // the final login step.
        sp=(SourcePanel) getApplication();
        Log.d("ck", "WXEntryActivity create");
        api.handleIntent(getIntent(), this);
        
    }

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// setIntent makes getIntent return the newest intent when the activity is reused rather
		// than recreated.
		setIntent(intent);
        api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		switch (req.getType()) {
		case 4: // show message from WeChat
			ShowMessageFromWX.Req showReq = (ShowMessageFromWX.Req) req;
			WXMediaMessage wxMsg = showReq.message;		
			// The cast assumes the message carries a WXAppExtendObject; any other media type
			// throws ClassCastException here.
			WXAppExtendObject obj = (WXAppExtendObject) wxMsg.mediaObject;
			
			StringBuffer msg = new StringBuffer(); 
			msg.append("description: ");
			msg.append(wxMsg.description);
			msg.append("\n");
			msg.append("extInfo: ");
			msg.append(obj.extInfo);
			msg.append("\n");
			msg.append("filePath: ");
			msg.append(obj.filePath);
			// The text is only printed to standard output, and this path never calls finish.
			System.out.println("msg.tostring()====="+msg.toString());
			break;
		default:
			break;
		}
	}

	@Override
	public void onResp(BaseResp resp) {
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			// An openid in the response means no auth code exchange is needed
			String openid=resp.openId;
			// A usable openid (not null and not the text "null") ends the activity with no network
			// call; otherwise the response is treated as a SendAuth.Resp carrying a code.
			if (openid!=null&&!openid.equals("null")) {
				finish();				
			}else {
				String code=((SendAuth.Resp)resp).code;
				// The code is exchanged for an openid and access token, with appid and SECRET
				// embedded in the query string.
				handlernet("gettoken", "https://api.weixin.qq.com/sns/oauth2/access_token?appid="
						+appid+"&secret="+SECRET+"&code="+code+"&grant_type=authorization_code", "");
			}
			break;
		// Cancel, denial and every other error code all just close the activity.
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			finish();
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			finish();
			break;
		default:
			finish();
			break;
		}
	}
	/**
	 * Issues one request through HandlerNet and dispatches its result on type. Each next request
	 * starts inside the previous completion callback, so the steps run strictly in sequence.
	 * notice goes to HandlerNet unchanged, and type is final because the anonymous listener reads
	 * it.
	 */
	private void handlernet(final String type,String url,String notice){
		HandlerNet net=new HandlerNet(url,WXEntryActivity.this,notice);
		net.setcomlistener(new OnComPlate() { 
			
			@Override
			public void complate(Object result) {
				try {
					// The response text must parse as a single JSON object; any other value makes
					// the cast throw, and the catch block then closes the activity.
					JSONTokener jsonParser = new JSONTokener(result.toString());
					JSONObject person = (JSONObject) jsonParser.nextValue();
					if (type.equals("gettoken")) {
						// getString throws if openid or access_token is absent, for example when
						// the server returns an error object, and that path finishes the activity.
						openid=person.getString("openid");
						token=person.getString("access_token");
						Log.d("ck", "openid1:"+openid);
						handlernet("getuserinfo", "https://api.weixin.qq.com/sns/userinfo?access_token="
								+token+"&openid="+openid, "登录成功正在获取账户信息");
					}else if (type.equals("getuserinfo")) {						
							// Only the nickname is URL-encoded as UTF-8; unionid and headimgurl
							// are appended exactly as received, after the sp.headsend text.
							handlernet("logineban", getString(R.string.service_url) + "/user/login?"
									+sp.headsend+"&unionid="+person.getString("unionid")
									+"&name="+URLEncoder.encode(person.getString("nickname"),"utf-8")
									+"&avatar="+person.getString("headimgurl")+"&logintype=1", "正在登录亦伴");
						
					}else if (type.equals("logineban")) {
						// The raw login response goes to handlerlogin, and only afterwards is this
						// activity closed.
						sp.handlerlogin(result.toString(), WXEntryActivity.this, "", "",true,"3");
						finish();
					}

				} catch (Exception e) {
					// Any JSON or encoding failure ends the flow silently by closing the activity.
					finish();
				}
				
			}
			
			@Override
			public void handlererror() {
				// A network failure reported by HandlerNet also just closes the activity.
				finish();
			}
		});
	}
}
