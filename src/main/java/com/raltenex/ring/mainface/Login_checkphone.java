/*
 * Verifies a phone number by SMS code before a password is set. Get-code validates the number,
 * disables the button, starts a 60-second countdown through handler and timeRun, and calls
 * /user/sendVerify. Submit validates the number and code, stores the phone in sp.setpwphone, and
 * calls /user/verifyApprove. After a successful verify, kind chooses the next step: "forget"
 * finishes this activity and opens PublicActivity with kind "setpw", while "editpw" switches
 * mainface to the set-password layout.
 */
package com.raltenex.ring.mainface;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.raltenex.ring.Interface.OnComPlate;
import com.raltenex.ring.PublicActivity;
import com.raltenex.ring.R;
import com.raltenex.ring.common.HandlerNet;
import com.raltenex.ring.common.SourcePanel;
import com.raltenex.ring.common.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;
import org.json.JSONTokener;

// 用户找回密码角色验证页面
public class Login_checkphone implements View.OnClickListener {
	private View v;
	private EditText phonetxt, code;
	private Button getcode, handlerup;
	private SourcePanel sp;
	// 指定用户点击找回密码和修改密码的标识(验证完手机号码后跳向密码设置页)
	private String kind = "forget";

	/**
	 * _type replaces the "forget" default. Any value other than "forget" or "editpw" toasts on
	 * success but does not navigate.
	 */
	public Login_checkphone(MainFace _mainface, final SourcePanel _sp,
			final Context _context, final View _v, final String _type) {
		context = _context;
		v = _v;
		sp = _sp;
		kind = _type;
		mainface = _mainface;
		phonetxt = (EditText) _v.findViewById(R.id.check_phone);
		code = (EditText) _v.findViewById(R.id.check_code);

		getcode = (Button) _v.findViewById(R.id.check_getcode);
		getcode.setOnClickListener(this);
		handlerup = (Button) _v.findViewById(R.id.check_handlerup);
		handlerup.setOnClickListener(this);
	}

	private Context context;

	private MainFace mainface;

	@Override
	public void onClick(View v) {
		if (v == getcode) {
			String phone = phonetxt.getText().toString();
			if (!Utils.isphonenum(phone)) {
				Toast.makeText(context, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
			} else {
				// 点击后或以后，如果在60s内不能点击，显示秒速读秒，到60s后才能点击
				getcode.setClickable(false);
				// Removing pending callbacks before posting keeps only one chain of ticks alive.
				// Two chains would decrement the counter twice per second.
				handler.removeCallbacks(timeRun);
				handler.postDelayed(timeRun, 1000);
				// The notice is empty, and a getcode reply only toasts the server message.
				handlernet(
						"getcode",
						context.getString(R.string.service_url)
								+ "/user/sendVerify?phone=" + phone + "&"
								+ sp.headsend, "");
			}
		} else if (v == handlerup) {
			String phone = phonetxt.getText().toString();
			// 提交验证码，通过后进行下一步操作
			if (!Utils.isphonenum(phone)) {
				Toast.makeText(context, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
			} else if (code.getText().toString().length() == 0) {
				Toast.makeText(context, "请输入验证码", Toast.LENGTH_SHORT).show();
			} else {
				// 验证成功后，进入修改密码页面
				sp.setpwphone = phone;
				try {
					handlernet(
							"checkcode",
							context.getString(R.string.service_url)
									+ "/user/verifyApprove?verify="
									+ URLEncoder.encode(code.getText().toString(), "utf-8") + "&phone=" + phone
									+ "&" + sp.headsend, "");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void handlernet(final String type, String url, String notice) {
		HandlerNet net = new HandlerNet(url, context, notice);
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
					// Each parsed reply's message is toasted, whether it succeeded or failed. Only
					// a "checkcode" reply with success 1 moves on.
					int code = person.getInt("success");
					String message = person.getString("message");
					Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
					if (code == 1) {
						if (type.equals("checkcode")) {
							if (kind.equals("forget")) {
								((PublicActivity)context).finish();
								Intent intent=new Intent();
								intent.putExtra("kind", "setpw");
								intent.setClass(context, PublicActivity.class);
								context.startActivity(intent);
							} else if (kind.equals("editpw")) {
								mainface.turnto(R.layout.login_setpw);
							}
						}
					}
				} catch (Exception e) {
					Toast.makeText(context, "未知错误", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * The Handler is bound to the looper of the thread that builds this object, and timeRun runs
	 * there.
	 */
	private Handler handler = new Handler();

	/**
	 * This counts the remaining seconds. Each tick decrements before updating the label, so the
	 * first label, one second after the click, reads 59.
	 */
	private int currenttime = 60;

	private Runnable timeRun = new Runnable() {
		public void run() {
			currenttime--;
			getcode.setText(currenttime + "后可重新获取");
			// The countdown stops when the counter reaches 0, after 60 ticks, or when the hosting
			// activity is finishing. It then resets to 60 and re-enables the button. The cast
			// requires context to be an Activity.
			if (currenttime == 0 || ((Activity) context).isFinishing()) {
				// 时间结束，或页面已关闭
				currenttime = 60;
				handler.removeCallbacks(timeRun);
				getcode.setText("发送验证码");
				getcode.setClickable(true);
			} else {
				handler.postDelayed(timeRun, 1000);
			}
		}
	};
}
