/*
 * Logs in with QQ in three steps, started from the constructor. A BaseUiListener with code 0
 * receives the QQ login result and asks for the user's profile through a second listener with code
 * 1. That listener sends the openid, the URL-encoded nickname and the avatar URL to the app
 * server's /user/login with logintype=1. It then passes the reply to SourcePanel.handlerlogin with
 * from "1". The context must be a PublicActivity.
 */
package com.raltenex.ring.common.openapi;

import android.app.ProgressDialog;
import android.content.Context;

import com.raltenex.ring.Interface.OnComPlate;
import com.raltenex.ring.PublicActivity;
import com.raltenex.ring.R;
import com.raltenex.ring.common.HandlerNet;
import com.raltenex.ring.common.SourcePanel;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class Login_qq
{
	private SourcePanel sp;
	private Context context;
	private Tencent mTencent;

	public Login_qq(SourcePanel _sp,Context _context)
	{
		context=_context;
		sp=_sp;
		
		mTencent = Tencent.createInstance(ApiUtils.QQ_APP_ID,context);
		// The cast requires the caller's context to be a PublicActivity, or it throws
		// ClassCastException.
		mTencent.login((PublicActivity)context,ApiUtils.QQ_SCOPE, new BaseUiListener(context,0));
	}
	
	private class BaseUiListener implements IUiListener
	{
		private Context contexts;
		/**
		 * The code picks the stage: 0 handles the login result, 1 handles the profile result.
		 */
		private int code=0;
		private ProgressDialog mProgressDialog;
		/**
		 * Each new listener opens its own "正在获取账号信息" dialog, so the code-1 listener's dialog
		 * covers the profile fetch.
		 */
		public BaseUiListener(Context _context,int _code)
		{
			contexts=_context;
			code=_code;
			
			if(mProgressDialog == null)
			{
				mProgressDialog = new ProgressDialog(context);
				mProgressDialog.setCancelable(false);
				mProgressDialog.setMessage("正在获取账号信息");
				mProgressDialog.show();
			}
			else
				mProgressDialog.setMessage("正在获取账号信息");
			
		}
		
		@Override
		public void onCancel()
		{
			if(mProgressDialog != null)
			{
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
		}

		@Override
		public void onComplete(Object response)
		{
			if(mProgressDialog != null)
			{
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			System.out.println(response);
			// A null response or an empty JSON object ends the flow quietly, after the dialog has
			// already been closed.
			if (null == response) 
			{
				return;
			}
			
			JSONObject jsonResponse = (JSONObject) response;
			if (null != jsonResponse && jsonResponse.length() == 0) 
			{
				return;
			}
			
			if(code==0)
			{
				UserInfo info = new UserInfo(contexts, mTencent.getQQToken());
		        info.getUserInfo(new BaseUiListener(contexts,1));
			}
			else if(code==1)
			{
				try
				{
					// The dialog was closed at the top of onComplete, so a fresh "正在登录" dialog is
					// created here for the server login.
					if(mProgressDialog == null)
					{
						mProgressDialog = new ProgressDialog(context);
						mProgressDialog.setCancelable(false);
						mProgressDialog.setMessage("正在登录"+context.getString(R.string.app_name));
						mProgressDialog.show();
					}
					else
						mProgressDialog.setMessage("正在登录"+context.getString(R.string.app_name));
					
					try
					{
						// The query is built from sp.headsend, the openid, the encoded nickname,
						// the figureurl_qq_2 avatar and logintype=1. The listener is attached
						// right after construction.
						HandlerNet net=new HandlerNet(context.getString(R.string.service_url)+"/user/login?"+sp.headsend+
								"&openid="+mTencent.getOpenId()+"&name="+URLEncoder.encode(jsonResponse.getString("nickname"),"utf-8")
								+"&avatar="+jsonResponse.getString("figureurl_qq_2")+"&logintype=1", context, "");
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
								
								// Empty username and password leave the stored credentials
								// unchanged. false makes handlerlogin finish the current
								// PublicActivity, and "1" becomes the player's sysid.
								sp.handlerlogin(result.toString(), context,"","",false,"1");		
							}
						});
						
					}
					catch (UnsupportedEncodingException e)
					{
						e.printStackTrace();
					}			
					System.out.println("用户名="+
					jsonResponse.getString("nickname"));
					}
					catch (JSONException e)
					{
						// A missing nickname or figureurl_qq_2 field stops before any request is
						// sent and closes the dialog.
						e.printStackTrace();
						if(mProgressDialog != null)
						{
							mProgressDialog.dismiss();
							mProgressDialog = null;
						}
					}
					}
			
		}

		@Override
		public void onError(UiError e)
		{
			// Errors and cancels only close the dialog and give the user no message.
			if(mProgressDialog != null)
			{
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
		}
	}
}
