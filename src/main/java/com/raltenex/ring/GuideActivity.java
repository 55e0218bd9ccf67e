/*
 * Welcome page shown on first launch; pressing the start button records that the guide has been
 * seen, opens the agreement page and closes this page.
 */
package com.raltenex.ring;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * 第一次启动的引导页。"开始使用" clears the isfirst flag, so later launches go straight to login,
 * then opens the user agreement and finishes itself.
 */
public class GuideActivity extends Activity implements View.OnClickListener {

	private Button startbtn;
	private SharedPreferences appinfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide);
		// The isfirst flag lives in the preferences file named after the package plus "info".
		appinfo = getApplicationContext().getSharedPreferences(getPackageName() + "info", Activity.MODE_PRIVATE);
		startbtn = (Button) findViewById(R.id.guide_start);
		startbtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == startbtn) {
			SharedPreferences.Editor editor = appinfo.edit();
			editor.putBoolean("isfirst", false);
			// commit() writes the flag to disk before the next page opens, so it is stored even if
			// the app stops right after.
			editor.commit();
			Intent intent = new Intent();
			intent.putExtra("kind", "argreement");
			intent.setClass(GuideActivity.this, PublicActivity.class);
			startActivity(intent);
			// Finishing removes the guide from the back stack, so going back from the agreement
			// does not return here.
			finish();
		}
	}
}
