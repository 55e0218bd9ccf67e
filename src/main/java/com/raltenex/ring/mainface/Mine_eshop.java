/*
 * Shows a shop page in the view's WebView with JavaScript turned on, and starts loading it as soon
 * as the object is built.
 */
package com.raltenex.ring.mainface;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltenex.ring.R;
import com.raltenex.ring.common.SourcePanel;

public class Mine_eshop {
	private View v;
	private Context context;
	private SourcePanel sp;
	WebView mWebView;
	private TextView labelrepart;
	private TextView labeltime;
	private TextView labelinfo;
	private Button surebtn;
	private LinearLayout infobtn;
	private LinearLayout timebtn;
	private LinearLayout repartbtn;
	private LinearLayout listview;
	public Mine_eshop(Context context,SourcePanel sp,View v){
		this.v=v;
		this.context=context;
		this.sp=sp;
		mWebView=(WebView) v.findViewById(R.id.eshopweb);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// The address is fixed in code rather than taken from sp, and it loads into the WebView
		// asynchronously.
		mWebView.loadUrl("https://weidian.com/?userid=YOUR_SHOP_USER_ID");
	}
}
