package com.raltenex.ring.mainface;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.raltenex.ring.PublicActivity;
import com.raltenex.ring.R;

// 欢迎页面: 登录或者注册
public class Login_welcome implements View.OnClickListener {

	private Context context;
	private View v;
	Button loginbtn, registebtn;

	public Login_welcome(final Context _context, final View _v) {
		this.context = _context;
		v = _v;
		loginbtn = (Button) v.findViewById(R.id.welcome_login);
		registebtn = (Button) v.findViewById(R.id.welcome_registe);

		loginbtn.setOnClickListener(this);
		registebtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		if (v == loginbtn) {
			intent.putExtra("kind", "login");
		} else if (v == registebtn) {
			intent.putExtra("kind", "registe");
		} else {
			return;
		}
		intent.setClass(context, PublicActivity.class);
		context.startActivity(intent);
		// The register page finishes itself after a successful sign-up and comes back here, so
		// only the way to the login page closes the welcome page.
		if (v == loginbtn) {
			((PublicActivity) context).finish();
		}
	}

}
