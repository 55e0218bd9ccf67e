/*
 * Registers an account from a phone number, an SMS code and a password typed twice. Get-code runs
 * a 60-second countdown through handler and timeRun and calls /user/sendVerify. Register validates
 * its fields, then calls /user/registerRelationUser with the password and code URL-encoded.
 * handlernet toasts each parsed server message and finishes the hosting PublicActivity only after
 * a successful "registe" reply.
 */
package com.raltenex.ring.mainface;

import android.app.Activity;
import android.content.Context;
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

public class Login_registe implements View.OnClickListener {
	private EditText phonetxt, codetxt, pw, pws;
	private Button getcode, registebtn;
	private SourcePanel sp;

	public Login_registe(SourcePanel _sp, final Context _context,
			final View _v) {
		context = _context;
		this.sp = _sp;
		phonetxt = (EditText) _v.findViewById(R.id.registe_phone);
		codetxt = (EditText) _v.findViewById(R.id.registe_code);
		getcode = (Button) _v.findViewById(R.id.registe_getcode);
		registebtn = (Button) _v.findViewById(R.id.registe_handlerup);
		pw = (EditText) _v.findViewById(R.id.registe_password);
		pws = (EditText) _v.findViewById(R.id.registe_passworded);

		getcode.setOnClickListener(this);
		registebtn.setOnClickListener(this);
	}

	private Context context;

	@Override
	public void onClick(View v) {
		if (v == getcode) {
			String phone = phonetxt.getText().toString();
			if (!Utils.isphonenum(phone)) {
				Toast.makeText(context, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
			} else {
				// 点击后或以后，如果在60s内不能点击，显示秒速读秒，到60s后才能点击
				getcode.setClickable(false);
				handler.removeCallbacks(timeRun);
				handler.postDelayed(timeRun, 1000);
				// Unlike the password-recovery flow, this URL appends header[token]=7 after
				// sp.headsend.
				handlernet(
						"getcode",
						context.getString(R.string.service_url)
								+ "/user/sendVerify?phone=" + phone + "&"
								+ sp.headsend + "&header[token]=7", "");
			}

		} else if (v == registebtn) {
			String phone = phonetxt.getText().toString();
			String code = codetxt.getText().toString();
			String password = pw.getText().toString();
			String passwords = pws.getText().toString();

			// The checks run in order and only the first failure toasts. For example, a valid
			// phone and code with passwords "abc" and "abd" reach the last check and report the
			// mismatch.
			if (!Utils.isphonenum(phone)) {
				Toast.makeText(context, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
			} else if (code.length() == 0) {
				Toast.makeText(context, "请输入验证码", Toast.LENGTH_SHORT).show();
			} else if (password.length() == 0) {
				Toast.makeText(context, "请输入密码", Toast.LENGTH_SHORT).show();
			} else if (!password.equals(passwords)) {
				Toast.makeText(context, "两次输入的密码必须相同", Toast.LENGTH_SHORT)
						.show();
			} else {
				// If encoding fails, the stack trace is printed and no request is sent.
				try {
					handlernet(
							"registe",
							context.getString(R.string.service_url)
									+ "/user/registerRelationUser?" + sp.headsend
									+ "&phone=" + phone + "&password=" + URLEncoder.encode(password, "utf-8")
									+ "&verify=" + URLEncoder.encode(code, "utf-8"), "正在提交注册信息");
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
					int code = person.getInt("success");
					String message = person.getString("message");
					Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
					// A successful getcode reply only shows its message. Registration success
					// closes the page.
					if (code == 1) {
						if (type.equals("registe")) {
							((PublicActivity) context).finish();
						}
					}
				} catch (Exception e) {
					Toast.makeText(context, "未知错误", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	private Handler handler = new Handler();

	private int currenttime = 60;

	private Runnable timeRun = new Runnable() {
		public void run() {
			currenttime--;
			getcode.setText(currenttime + "后可重新获取");
			// The countdown stops when the counter reaches 0 or the activity is finishing, then
			// resets to 60 and restores the button text and clickability. context must be an
			// Activity for this cast.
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
