/*
 * Logs in through Weibo SSO. The constructor reuses or creates the SsoHandler kept on SourcePanel
 * and authorizes with AuthListener. On a valid session, the token is saved with AccessTokenKeeper,
 * read back, and used to fetch the user profile from users/show. handlernet then chains two
 * requests: a "getuserinfo" reply triggers the app-server login with logintype=2, and a
 * "logineban" reply goes to SourcePanel.handlerlogin with iswx true and from "2".
 */
package com.raltenex.ring.common.openapi;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.raltenex.ring.Interface.OnComPlate;
import com.raltenex.ring.PublicActivity;
import com.raltenex.ring.R;
import com.raltenex.ring.common.HandlerNet;
import com.raltenex.ring.common.SourcePanel;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;

import java.net.URLEncoder;

import org.json.JSONObject;
import org.json.JSONTokener;

public class Login_sina
{
	private Context context;
	private SourcePanel sp;
	private ProgressDialog mProgressDialog;
	private Oauth2AccessToken mAccessToken;

	public Login_sina(Context _context,SourcePanel _sp)
	{
		sp=_sp;
		context=_context;
		
		// The handler is stored on SourcePanel, so later Login_sina instances reuse it instead of
		// building a new one.
		if(sp.mSsoHandler==null)
        {
        	WeiboAuth mWeiboAuth = new WeiboAuth(context, ApiUtils.sina_APP_ID, ApiUtils.sina_REDIRECT_URL, ApiUtils.SCOPE);
    		sp.mSsoHandler = new SsoHandler((PublicActivity)context, mWeiboAuth);
        }
    
        sp.mSsoHandler.authorize(new AuthListener());
	}

    /*处理服务器的数据*/
    private void handlernet(final String type,String url,String notice)
    {
    	// type tells complate which stage the reply belongs to. The "getuserinfo" stage calls
    	// handlernet again as "logineban", so one shared dialog spans both requests.
    	HandlerNet net=new HandlerNet(url, context, notice);
    	net.setcomlistener(new OnComPlate()
		{		
			@Override
			public void handlererror()
			{
				if(mProgressDialog != null)
				{
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
			}
			
			@Override
			public void complate(Object result)
			{
				if(mProgressDialog != null)
				{
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				JSONTokener jsonParser;
				try
				{
					jsonParser = new JSONTokener(result.toString());
					JSONObject person = (JSONObject) jsonParser.nextValue();
					
					if(type.equals("getuserinfo"))
					{
						// The Weibo id becomes the openid, and screen_name is URL-encoded as the
						// name. avatar_large is used as the avatar.
						handlernet("logineban",context.getString(R.string.service_url)+"/user/login?"+sp.headsend+
								"&openid="+person.getString("id")
								+"&name="+URLEncoder.encode(person.getString("screen_name"),"utf-8")+"&avatar="+person.getString("avatar_large")
								+"&logintype=2","正在登录亦伴");
					}
					else if(type.equals("logineban"))
					{
						// iswx true makes handlerlogin skip finishing the current activity and
						// only start the main PublicActivity.
						sp.handlerlogin(result.toString(), context,"","",true,"2");
					}
				}
				catch (Exception e)
				{
					// Parse errors and missing fields in either stage end here, after the dialog
					// has already been closed.
					Toast.makeText(context, "未知错误", Toast.LENGTH_SHORT).show();
				}		
			}
		});
    }
    
	
	/*授权登录的回调状态*/
	private class AuthListener implements WeiboAuthListener
	{	
		@Override
		public void onComplete(Bundle values)
		{
			// 从 Bundle 中解析 Token
            mAccessToken = Oauth2AccessToken.parseAccessToken(values);
            // 保存 Token 到 SharedPreferences
            AccessTokenKeeper.writeAccessToken(context, mAccessToken);
            
            System.out.println(">>>>>>>>"+mAccessToken.getUid());
            
            if (mAccessToken.isSessionValid()) 
            {
            	// The dialog is created only when none is showing. Either callback in handlernet
            	// closes it.
            	if(mProgressDialog == null)
				{
					mProgressDialog = new ProgressDialog(context);
					mProgressDialog.setCancelable(false);
					mProgressDialog.setMessage("正在获取账号信息");
					mProgressDialog.show();
				}
            	
            	//读取保存的 Token
				mAccessToken = AccessTokenKeeper.readAccessToken(context);
				System.out.println("userid="+mAccessToken.getUid());
				
				// The profile request is sent with an empty notice, so the "正在获取账号信息" dialog stays
				// the only one shown.
				handlernet("getuserinfo","https://api.weibo.com/2/users/show.json?source="+ApiUtils.sina_APP_ID+
						"&access_token="+mAccessToken.getToken()+"&uid="+mAccessToken.getUid(),"");
            } 
            else
            {
                values.getString("code");
            }
		}
		
		@Override
		public void onCancel()
		{
			// No dialog exists before a valid session, so cancel and error only log.
			System.out.println("取消");
		}
		
		@Override
		public void onWeiboException(WeiboException e)
		{
			System.out.println("登录错误");
		}
	}
	
}
