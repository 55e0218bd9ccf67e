/*
 * A static help screen: it shows the mine_help layout under a fixed title, with a back button that
 * only finishes the activity.
 */
package com.raltenex.ring;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class MineHelpActivity extends Activity implements View.OnClickListener {

	private TextView titleTxt, backbtn;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mine_help);
		titleTxt = (TextView) findViewById(R.id.zuonu_hometxt);
		backbtn = (TextView) findViewById(R.id.head_backbtn);
		backbtn.setVisibility(View.VISIBLE);
		backbtn.setOnClickListener(this);
		titleTxt.setText("怎样获取二维码");
	}

	@Override
	public void onResume() {
		super.onResume();
		
	}
	@Override
	public void onClick(View v) {
		// Only the back button is registered with this listener, so any other id falls through to
		// default.
		switch (v.getId()) {
		case R.id.head_backbtn:
			finish();
			break;

		default:
			break;
		}
	}
	
}
