/*
 * Shows a web page in the newsweb WebView, taking the URL from the third entry of the parameter
 * array shared on sp. JavaScript is enabled. A WebViewClient shows a non-cancelable progress
 * dialog when a page starts loading and dismisses it when loading finishes.
 */
package com.raltenex.ring.mainface;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.raltenex.ring.R;
import com.raltenex.ring.common.SourcePanel;

public class WebnewsView {
  
	public String[] pararr;
	
	private SourcePanel sp;
	
	
     private View v;

	private Context context;

	private ProgressDialog mProgressDialog;


	
	public WebnewsView(Context _context,SourcePanel _sp,View _v){
		v=_v;
		context=_context;
		sp=_sp;
		
		pararr=sp.pararr;
		
	    WebView mWebView=(WebView)_v.findViewById(R.id.newsweb);
	    mWebView.getSettings().setJavaScriptEnabled(true);
	    mWebView.loadUrl(pararr[2]);
	    mWebView.setWebViewClient(new WebViewClient(){
	        public void onPageStarted(WebView view,String url,Bitmap favicon){
	            // The null check keeps a single dialog when several page starts come before a
	            // finish, as happens with redirects.
	            if (mProgressDialog == null){
					mProgressDialog = new ProgressDialog(context);
					mProgressDialog.setCancelable(false);  
					mProgressDialog.setMessage("");
					mProgressDialog.show();
					

				}
	            super.onPageStarted(view,url,favicon);
	     
	        }
	        public void onPageFinished(WebView view,String url){
	        	if(mProgressDialog!=null){
	    			mProgressDialog.dismiss();
	    			mProgressDialog=null;
	    		}
	            super.onPageFinished(view,url);
	        }
	    });
		
	}
}
