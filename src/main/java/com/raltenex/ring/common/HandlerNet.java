package com.raltenex.ring.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.raltenex.ring.Interface.OnComPlate;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Performs an HTTP GET as an AsyncTask. The constructor starts it immediately when a network is
 * connected; offline, no request is made and handlererror is reported from the main looper.
 */
public class HandlerNet extends AsyncTask {
	private String url;
	private OnComPlate oncom = null;
	private ProgressDialog mProgressDialog;

	public HandlerNet(String _url, Context context, String notice) {
		url = _url;
		System.out.println(url);
		if (!Utils.isNetworkConnected(context)) {
			Toast.makeText(context, "请检查网络设置!", Toast.LENGTH_SHORT).show();
			// Posted, so that the listener the caller sets right after construction is in place.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					if (oncom != null) {
						oncom.handlererror();
					}
				}
			});
		} else {
			// An empty notice shows no dialog. Otherwise a non-cancelable dialog stays up until
			// the result arrives.
			if (notice.length() > 0) {
				if (mProgressDialog == null) {
					mProgressDialog = new ProgressDialog(context);
					mProgressDialog.setCancelable(false);
					mProgressDialog.setMessage(notice);
					mProgressDialog.show();
				} else {
					mProgressDialog.setMessage(notice);
				}
			}
			// onPostExecute runs later on the UI thread, so a listener set right after
			// construction on that thread is in place by then.
			this.execute();
		}
	}

	public void setcomlistener(OnComPlate _oncom) {
		oncom = _oncom;
	}

	@Override
	protected void onPreExecute() {

	}

	@Override
	protected String doInBackground(Object... par) {
		DefaultHttpClient httpclient = new DefaultHttpClient();
		try {
			String rest = "";
			HttpGet getmeth = new HttpGet(url);
			HttpResponse res = httpclient.execute(getmeth);
			if (res == null) {
				return null;
			} else {
				HttpEntity he = res.getEntity();
				BufferedReader in = new BufferedReader(new InputStreamReader(
						he.getContent(), "UTF-8"));
				if (in != null) {
					char[] buffer = new char[1024];
					int readcount = 0;
					while ((readcount = in.read(buffer, 0, buffer.length)) >= 0) {
						rest += new String(buffer, 0, readcount);
					}
					in.close();
					System.out.println(rest);
					return rest;
				} else {
					return null;
				}
			}
		} catch (Exception e) {
			// The null result reaches onPostExecute, which dismisses the dialog and reports
			// handlererror on the UI thread.
			e.printStackTrace();
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		return null;
	}

	/**
	 * A null result is reported through handlererror, and any other result is passed to complate.
	 */
	@Override
	protected void onPostExecute(Object result) {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		if (oncom != null) {
			if (result == null) {
				oncom.handlererror();
			} else {
				oncom.complate(result);
			}
		}
	}

}
