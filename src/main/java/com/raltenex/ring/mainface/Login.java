/*
 * Drives the login screen by prefilling username and password from SharedPreferences and
 * auto-submitting them when the auto-login box is on. Clicks route to login, to a code-based auth
 * request, or to PublicActivity pages named by a "kind" extra. handlerlogin URL-encodes the
 * credentials, calls /user/login, and on success hands the raw JSON reply to sp.handlerlogin. On
 * failure it toasts the server's message.
 */
package com.raltenex.ring.mainface;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.raltenex.ring.Interface.OnComPlate;
import com.raltenex.ring.PublicActivity;
import com.raltenex.ring.R;
import com.raltenex.ring.common.HandlerNet;
import com.raltenex.ring.common.SourcePanel;
import com.raltenex.ring.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.modelmsg.SendAuth;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;
import org.json.JSONTokener;

public class Login implements View.OnClickListener {

	private Context context;
	private EditText usernametxt, passwordtxt;
	private TextView forgetpw;
	private Button registe, loginbtn;
	private LinearLayout weixin;
	private SourcePanel sp;
	private SharedPreferences appinfo;
	private CheckBox autologin;
	String username, password;

	public Login(final SourcePanel _sp, final Context _context,
			final View _v) {
		this.context = _context;
		sp = _sp;
		// The preferences file name is the package name plus "info". Username and password default
		// to empty strings, so a first launch shows blank fields and skips auto-login.
		this.appinfo = context
				.getApplicationContext()
				.getSharedPreferences(
						context.getPackageName() + "info",
						Context.MODE_PRIVATE);
		username = appinfo.getString("username", "");
		password = appinfo.getString("password", "");
		usernametxt = (EditText) _v.findViewById(R.id.login_username);
		passwordtxt = (EditText) _v.findViewById(R.id.login_password);
		usernametxt.setText(username);
		passwordtxt.setText(password);

		forgetpw = (TextView) _v.findViewById(R.id.login_forgetpw);
		registe = (Button) _v.findViewById(R.id.login_register);
		loginbtn = (Button) _v.findViewById(R.id.login_loginBtn);
		weixin = (LinearLayout) _v.findViewById(R.id.login_weixin);

		forgetpw.setOnClickListener(this);
		registe.setOnClickListener(this);
		loginbtn.setOnClickListener(this);
		weixin.setOnClickListener(this);

		autologin = (CheckBox) _v.findViewById(R.id.check_autologin);
		// Auto-login defaults to true when nothing is stored, so saved credentials log in without
		// a tap.
		boolean isautologin = appinfo.getBoolean("isautologin", true);
		autologin.setChecked(isautologin);
		if (isautologin) {
			String username = usernametxt.getText().toString();
			String password = passwordtxt.getText().toString();
			// Both fields must be non-empty. For example, a stored username with an empty password
			// sends no request.
			if (username.length() > 0 & password.length() > 0) {
				handlerlogin(username, password);
			}
		}
		// The listener is attached after the initial setChecked, so restoring the saved state does
		// not write it back. Each later toggle commits the new value synchronously.
		autologin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				SharedPreferences.Editor editor = appinfo.edit();
				editor.putBoolean("isautologin", isChecked);
				editor.commit();
			}
		});

	}

	@Override
	public void onClick(View v) {
		// The same intent serves the forgetpw and registe branches. The login and auth branches
		// return early, so only those two reach startActivity.
		Intent intent = new Intent();
		if (v == forgetpw) {
			intent.putExtra("kind", "checkphone");
		} else if (v == registe) {
			intent.putExtra("kind", "registe");
		} else if (v == loginbtn) {
			String username = usernametxt.getText().toString();
			if (username.length() == 0) {
				Toast.makeText(context, "请输入用户名", Toast.LENGTH_SHORT).show();
				return;
			}
			String password = passwordtxt.getText().toString();
			if (password.length() == 0) {
				Toast.makeText(context, "请输入密码", Toast.LENGTH_SHORT).show();
				return;
			}
			handlerlogin(username, password);
			return;
		} else if (v == weixin) {
			// Builds an auth request with a user-info scope and a fixed state string, then sends
			// it through the shared api in WXEntryActivity. This method does no other work for
			// that branch.
			final SendAuth.Req req = new SendAuth.Req();
			req.scope = "snsapi_userinfo";
			req.state = "eban_wechart_login";
			WXEntryActivity.api.sendReq(req);
			Log.d("ck", "login weixin");
			return;
		}
		intent.setClass(context, PublicActivity.class);
		context.startActivity(intent);
		if (v == loginbtn) {
			((PublicActivity) context).finish();
		}
	}

	/**
	 * An UnsupportedEncodingException only logs and returns, so no request is made. A reply with
	 * success 1 passes the full response, the credentials, false and "0" to sp.handlerlogin. Any
	 * parse error shows a generic error toast instead.
	 */
	private void handlerlogin(final String username, final String password) {
		HandlerNet net;
		try {
			net = new HandlerNet(
					context.getString(R.string.service_url) + "/user/login?"
							+ sp.headsend + "&name=" + URLEncoder.encode(username, "utf-8")
							+ "&password=" + URLEncoder.encode(password, "utf-8"),
					context, "正在登录...");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return;
		}
		net.setcomlistener(new OnComPlate() {

			@Override
			public void handlererror() {
				Toast.makeText(context, "系统错误", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void complate(Object result) {
				try {
					JSONTokener jsonParser = new JSONTokener(
							result.toString());
					JSONObject person = (JSONObject) jsonParser.nextValue();
					int code = person.getInt("success");
					String message = person.getString("message");
					if (code == 1) {
						sp.handlerlogin(result.toString(), context, username,
								password, false, "0");
					} else {
						Toast.makeText(context, message, Toast.LENGTH_SHORT)
								.show();
					}
				} catch (Exception e) {
					Toast.makeText(context, "未知错误", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

}
