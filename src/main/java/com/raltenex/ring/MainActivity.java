/*
 * Stores the installed version name on the shared SourcePanel application object and reads the
 * isfirst preference. It then schedules a one-shot timer task that picks its destination from that
 * flag, and onDestroy cancels the timer.
 */
package com.raltenex.ring;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import com.baidu.android.pushservice.PushManager;
import com.raltenex.ring.common.SourcePanel;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Splash screen. It waits two seconds, then opens the guide on first launch or the login page
 * otherwise, and finishes itself so Back does not return here. Closed before then, it opens nothing.
 */
public class MainActivity extends Activity {
	private boolean isfirst = true;
	private SharedPreferences appinfo;
	private Timer timer;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// The preferences file name is the package name plus "info", and the file is private to
		// this app.
		appinfo = getApplicationContext().getSharedPreferences(getPackageName()+"info", Activity.MODE_PRIVATE);
		// The application object must be a SourcePanel, or this cast throws ClassCastException.
		SourcePanel sp = (SourcePanel) getApplication();
		try {
			PackageManager packageManager = getPackageManager();
			PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
			// If the package lookup fails, the exception is ignored and versionname keeps its
			// previous value.
			sp.versionname = packInfo.versionName;
		} catch (Exception e) {
		}
		// A missing key defaults to true, so a fresh install counts as a first launch.
		isfirst = appinfo.getBoolean("isfirst", true);
		// Runs on the Timer's own thread, not the main thread.
		TimerTask tt = new TimerTask() {
			@Override
			public void run() {
				Intent intent = new Intent();
				if(isfirst){
					intent.setClass(MainActivity.this, GuideActivity.class);
				}else{
					// On a non-first launch, PublicActivity is opened with the extra kind=login.
					intent.putExtra("kind", "login");
					intent.setClass(MainActivity.this, PublicActivity.class);
				}
				MainActivity.this.startActivity(intent);
				MainActivity.this.finish();
			}
		};
		// Passing true makes the timer thread a daemon, so it does not keep the process alive.
		timer = new Timer(true);
		//定时任务tt在2000毫秒后执行一次
		timer.schedule(tt,2000);
		
		 //使用API Key初始化百度推送
       PushManager.startWork(getApplicationContext(),
                0,
                "YOUR_BAIDU_PUSH_API_KEY");
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		timer.cancel();
	}
	 @Override
     //重写字体大小，不随系统字体的变化而变化
     public Resources getResources() {

         Resources res = super.getResources();
         // setToDefaults resets a whole Configuration, not just the font scale, and this override
         // applies it on every getResources call.
         Configuration config = new Configuration();
         config.setToDefaults();
         res.updateConfiguration(config,res.getDisplayMetrics());
         return res;
     } 
}
