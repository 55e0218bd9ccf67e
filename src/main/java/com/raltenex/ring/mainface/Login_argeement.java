/*
 * Shows the user agreement page. Accepting starts PublicActivity with kind "welcome" and finishes
 * the current activity, while declining ends the whole process. The checkbox stores an "isshow"
 * flag in its own SharedPreferences file.
 */
package com.raltenex.ring.mainface;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.raltenex.ring.PublicActivity;
import com.raltenex.ring.R;

// 用户注册协议页面
public class Login_argeement implements View.OnClickListener {

	private Context context;
	private View v;
	Button surebtn, cancelbtn;
	private SharedPreferences appinfo;

	private CheckBox check;

	public Login_argeement(final Context _context, final View _v) {
		this.context = _context;
		v = _v;
		appinfo = context.getApplicationContext().getSharedPreferences(
				"com.raltenex.ringuserinfo", Context.MODE_PRIVATE);
		surebtn = (Button) v.findViewById(R.id.argeement_sure);
		cancelbtn = (Button) v.findViewById(R.id.argeement_cancel);
		check = (CheckBox) v.findViewById(R.id.argeement_check);

		surebtn.setOnClickListener(this);
		cancelbtn.setOnClickListener(this);

		check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				SharedPreferences.Editor editor = appinfo.edit();
				// The stored flag is the inverse of the box: ticking it stores isshow=false and
				// unticking stores true. check.isChecked() matches the isChecked argument at this
				// point.
				editor.putBoolean("isshow", !check.isChecked());
				editor.commit();
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v == surebtn) {
			Intent intent = new Intent();
			intent.putExtra("kind", "welcome");
			intent.setClass(context, PublicActivity.class);
			context.startActivity(intent);
			((PublicActivity) context).finish();
		} else if (v == cancelbtn) {
			// System.exit(0) terminates the process, not just this activity.
			System.exit(0);
		}
	}

}
