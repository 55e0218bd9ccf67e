/*
 * Shares a link to QQ as soon as it is constructed. The share uses the app name as title, summary
 * and source, a fixed target URL and a local image path on external storage. The listener only
 * prints the outcome, and the context must be a PublicActivity.
 */
package com.raltenex.ring.common.openapi;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;

import com.raltenex.ring.PublicActivity;
import com.raltenex.ring.R;
import com.raltenex.ring.common.SourcePanel;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

public class Share_qq
{
	private SourcePanel sp;
	private Tencent mTencent;
	
	public Share_qq(SourcePanel _sp,Context context)
	{
		final Bundle params = new Bundle();
		
		sp=_sp;
		mTencent = Tencent.createInstance(ApiUtils.QQ_APP_ID,context);
		
		params.putString("title", context.getString(R.string.app_name));// 标题
		params.putString("targetUrl", "http://www.ring.example");// 链接
		params.putString("summary", context.getString(R.string.app_name));// 摘要
		// The image is passed as a file path built from the external storage directory plus a
		// fixed relative path.
		params.putString("imageUrl",Environment.getExternalStorageDirectory() + "/raltenex/yiban/share/share.png");// 图片
		params.putString("appName",context.getString(R.string.app_name));// 来源
		
		// req_type and cflag are both set to 1 alongside the text fields and sent to shareToQQ as
		// given.
		params.putInt("req_type", 1);
        params.putInt("cflag", 1);
        
        mTencent.shareToQQ((PublicActivity)context, params, new BaseShareListener());
	}
	
	/**
	 * Each outcome is only printed to standard output, and the user sees nothing from this
	 * listener.
	 */
	private class BaseShareListener implements IUiListener
	{

        @Override
        public void onCancel()
        {
            System.out.println("取消");
            
        }

        @Override
        public void onComplete(Object arg0)
        {
            System.out.println("分享成功了");
        }

        @Override
        public void onError(UiError arg0)
        {
            System.out.println("分享失败了");
        }

    }
}
