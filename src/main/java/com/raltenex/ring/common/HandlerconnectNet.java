/*
 * Sends a POST request to a URL on a background thread and hands the whole response body, as text,
 * to an OnComPlate listener. The constructor does all the setup. If there is no network, it shows
 * a toast and posts handlererror to the main thread. Otherwise it shows a non-cancelable progress
 * dialog when notice is non-empty, then starts the task at once. doInBackground returns null on
 * any failure, and onPostExecute closes the dialog and calls either complate or handlererror.
 */
package com.raltenex.ring.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.raltenex.ring.Interface.OnComPlate;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HandlerconnectNet extends AsyncTask
{
	private String urlstr;
	private OnComPlate oncom=null;
	private ProgressDialog mProgressDialog;
	
	public void setcomlistener(OnComPlate _oncom)
	{
		oncom=_oncom;
	}
	
	public HandlerconnectNet(String _url,Context context,String notice)
	{

			urlstr=_url;
			System.out.println(urlstr);
			if(!Utils.isNetworkConnected(context))
			{
				Toast.makeText(context, "请检查网络设置!", Toast.LENGTH_SHORT).show();
				// 调用者在构造后才设置监听, 所以错误回调放到主线程稍后执行
				new Handler(Looper.getMainLooper()).post(new Runnable()
				{
					@Override
					public void run()
					{
						if(oncom!=null)
							oncom.handlererror();
					}
				});
			}
			else
			{
				// A null notice throws NullPointerException here. An empty notice runs the request
				// with no dialog.
				if(notice.length()>0)
				{
					if(mProgressDialog == null)
					{
						mProgressDialog = new ProgressDialog(context);
						mProgressDialog.setCancelable(false);
						mProgressDialog.setMessage(notice);
						mProgressDialog.show();
					}
					else
						mProgressDialog.setMessage(notice);
					
				}
				// The task starts inside the constructor. A listener set right after construction
				// on the main thread is still seen, because onPostExecute runs in a later
				// main-thread turn.
				execute();
			}

	
	}
	
	@Override
	protected void onPreExecute()
	{


	}
	
	@Override
	protected String doInBackground(Object... par)
	{
		HttpURLConnection conn = null;
		InputStream is = null;
		URL url;
		String resultData="";
		try
		{
			url = new URL(urlstr);
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Accept-Encoding", "identity");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");	
			is = conn.getInputStream();
			InputStreamReader isr = new InputStreamReader(is, "UTF-8");
			BufferedReader bufferReader = new BufferedReader(isr);
			String inputLine = null;
			// Each line gets "\n" appended, so a body "a\r\nb" comes back as "a\nb\n". An empty
			// body yields "", which is non-null and goes to complate, not handlererror.
			while((inputLine = bufferReader.readLine()) != null)
			{
				resultData += inputLine + "\n";
			}
			
		}catch(Exception e)
		{
			e.printStackTrace();
			// 失败时返回null, onPostExecute 会调用 handlererror
			return null;
		}finally
		{
			if(is != null)
			{
				try
				{
					is.close();
				}catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			if(conn != null)
			{
				conn.disconnect();
			}
		}	
		
		System.out.println(resultData.length()+"<<<<<resultData======="+resultData);
		return resultData;
	}
	
	@Override
	protected void onPostExecute(Object result)
	{
		// The dialog is closed before the listener runs, so a listener may open its own dialog.
		if(mProgressDialog != null)
		{
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		
		if(oncom!=null)
		{
			// Only the exception path in doInBackground returns null.
			if(result!=null)
			{
				oncom.complate(result);
			}
			else
			{
				oncom.handlererror();
			}
		}
	}
}
