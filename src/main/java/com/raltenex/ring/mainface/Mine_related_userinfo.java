/*
 * Binds the device whose code comes from sp.pararr[1] to a profile entered in a form, and lets the
 * user change the avatar. On save, the form is checked and sent as one GET query to /user/bound.
 * When that succeeds, a second request to /userFollow/myFollow reloads the device list into sp and
 * then calls mainface.fqkeyback. The avatar path starts from a click that calls
 * PublicActivity.handleravatar(6), continues in handlerphoto with the chosen bitmap, and ends in
 * onUploadDone or onError, which close the progress dialog. Two pairs of checkboxes, yes/no and
 * boy/girl, behave as either-or switches.
 */
package com.raltenex.ring.mainface;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.raltenex.ring.Interface.OnComPlate;
import com.raltenex.ring.PublicActivity;
import com.raltenex.ring.R;
import com.raltenex.ring.common.HandlerNet;
import com.raltenex.ring.common.SourcePanel;
import com.raltenex.ring.common.UploadAvatar;
import com.raltenex.ring.common.Utils;
import com.raltenex.ring.module.ButtomToWindow;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

public class Mine_related_userinfo implements View.OnClickListener,
		UploadAvatar.OnUploadProcessListener {
	private MainFace mainface;
	private Context context;
	private View v;
	private SourcePanel sp;
	/**
	 * Device code taken from sp.pararr[1] at construction; it goes into the code parameter without
	 * URL encoding.
	 */
	private String equmentnum = "";
	private LinearLayout brithday;
	private TextView brithdaylabel;
	private LinearLayout avatarview;
	private ImageView avatar;
	private ButtomToWindow checkphoto;
	private TextView photobtn;
	private TextView camerabtn;

	private TextView cancelbtn;

	private CheckBox touchbtn1;
	private CheckBox touchbtn2;
	private EditText nichengtxt;
	private String nicheng = "";
	private EditText usernametxt;
	private String username = "";
	private CheckBox boy;
	private CheckBox girl;
	private EditText userheighttxt;
	private String userheight = "";
	/**
	 * Scratch buffer for the height focus listener only; submit reads the EditText directly.
	 */
	private String heightstr = "";
	private EditText userweighttxt;
	private String userweight = "";
	private String weightstr = "";
	private EditText useroldilltxt;
	private String useroldill = "";
	private EditText userphonetxt;
	private String userphone = "";
	private String sex = "";
	private Button surebtn;
	private AlertDialog ad;
	private DatePicker calendar;
	private ProgressDialog mProgressDialog;
	/**
	 * Birthday in epoch milliseconds. It starts at construction time, so if no date is picked the
	 * current time is sent as the birthday.
	 */
	private double seltime = 0;

	public Mine_related_userinfo(MainFace _mainface, Context _context,
			SourcePanel _sp, View _v) {
		v = _v;
		context = _context;
		sp = _sp;
		mainface = _mainface;
		equmentnum = sp.pararr[1];
		seltime = System.currentTimeMillis();

		brithday = (LinearLayout) v
				.findViewById(R.id.relateduserinfo_brithday);
		brithday.setOnClickListener(this);
		brithdaylabel = (TextView) v
				.findViewById(R.id.relateduserinfo_brithlable);

		avatarview = (LinearLayout) v.findViewById(R.id.relatedinfo_avatarview);
		avatarview.setOnClickListener(this);
		avatar = (ImageView) v.findViewById(R.id.relatedinfo_avatar);

		touchbtn1 = (CheckBox) _v.findViewById(R.id.relateduserinfo_yes);
		// Checked before either listener is attached, so touchbtn2 is not cleared here and keeps
		// whatever state the layout gives it.
		touchbtn1.setChecked(true);
		touchbtn2 = (CheckBox) _v.findViewById(R.id.relateduserinfo_no);
		// Each listener sets its partner to the opposite state. Trace: checking touchbtn1 while
		// touchbtn2 is checked calls touchbtn2.setChecked(false), whose listener calls
		// touchbtn1.setChecked(true); that box is already checked, so no further callback fires
		// and the loop stops.
		touchbtn1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					touchbtn2.setChecked(false);
				} else {
					touchbtn2.setChecked(true);
				}
			}
		});

		touchbtn2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					touchbtn1.setChecked(false);
				} else {
					touchbtn1.setChecked(true);
				}
			}
		});

		// No starting state is set for boy/girl, so both keep their layout state until the first
		// toggle; submit reads only boy.
		boy = (CheckBox) v.findViewById(R.id.relateduserinfo_boy);
		girl = (CheckBox) v.findViewById(R.id.relateduserinfo_girl);
		boy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					girl.setChecked(false);
				} else {
					girl.setChecked(true);
				}

			}
		});

		girl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					boy.setChecked(false);
				} else {
					boy.setChecked(true);
				}
			}
		});

		nichengtxt = (EditText) v.findViewById(R.id.relateduserinfo_nicheng);
		usernametxt = (EditText) v.findViewById(R.id.relateduserinfo_name);
		userheighttxt = (EditText) v.findViewById(R.id.relateduserinfo_heigh);
		// Every focus loss appends the unit and every focus gain strips it. Example: "170" becomes
		// "170cm" on blur and "170" again on focus. An empty field becomes "cm", which submit
		// strips back to "".
		userheighttxt.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (!hasFocus) {
					//失去焦点 加上cm
					heightstr = userheighttxt.getText().toString();
					userheighttxt.setText(heightstr+"cm");
				}else{
					//获得焦点 去除cm
					heightstr = userheighttxt.getText().toString();
					heightstr = heightstr.replace("cm", "");
					userheighttxt.setText(heightstr);
				}
			}
		});

		userweighttxt = (EditText) v.findViewById(R.id.relateduserinfo_weight);
		userweighttxt.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (!hasFocus) {
					//失去焦点 加上kg
					weightstr = userweighttxt.getText().toString();
					userweighttxt.setText(weightstr+"kg");
				}else{
					//获得焦点 去除kg
					weightstr = userweighttxt.getText().toString();
					weightstr = weightstr.replace("kg", "");
					userweighttxt.setText(weightstr);
				}
			}
		});
		useroldilltxt = (EditText) v.findViewById(R.id.relateduserinfo_old);
		userphonetxt = (EditText) v.findViewById(R.id.relateduserinfo_phone);
		surebtn = (Button) v.findViewById(R.id.relateduserinfo_savebtn);
		surebtn.setOnClickListener(this);
	}

	/**
	 * Runs one request through HandlerNet and handles its reply here. type selects the branch: a
	 * successful "addequment" starts a "reflushequment", and a successful refresh updates sp and
	 * closes the screen. A reply with success other than 1 shows the server message, and a failed
	 * refresh still calls fqkeyback. Parse errors or missing keys end in the generic toast.
	 */
	private void handlernet(final String type, String url, final String notice) {
		HandlerNet net = new HandlerNet(url, context, notice);
		net.setcomlistener(new OnComPlate() {

			@Override
			public void complate(Object result) {
				try {
					JSONTokener jsonParser = new JSONTokener(result.toString());
					JSONObject person = (JSONObject) jsonParser.nextValue();
					// getInt and getString throw if the key is missing; the catch below turns that
					// into the "未知错误" toast.
					int code = person.getInt("success");
					String message = person.getString("message");
					System.out.println(message);
					if (code == 1) {
						if (type.equals("addequment")) {
							// 关联设备成功 请求刷新
							handlernet(
									"reflushequment",
									context.getString(R.string.service_url)
											+ "/userFollow/myFollow?"
											+ sp.headsend + "&header[token]="
											+ sp.player.getToken(),
									"绑定成功,正在刷新设备信息");
						} else if (type.equals("reflushequment")) {
							// myFollow must be a JSON array. The list is stored before fqkeyback
							// so the next screen sees the new device.
							sp.handlerequmentlist(person
									.getJSONArray("myFollow"));
							mainface.fqkeyback();
							Toast.makeText(context, "刷新成功", Toast.LENGTH_SHORT)
									.show();
						}
					} else {
						Toast.makeText(context, message, Toast.LENGTH_SHORT)
								.show();
						if (type.equals("reflushequment")) {
							mainface.fqkeyback();
						}
					}
				} catch (Exception ex) {
					Toast.makeText(context, "未知错误", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void handlererror() {

			}

		});
	}

	public void handlerphoto(Bitmap pic) {
		if (pic != null) {
			// A corner radius of half the width makes a square bitmap appear as a circle.
			avatar.setImageBitmap(Utils.toRoundCorner(pic, pic.getWidth() / 2));
		}
		String filepath = Utils.savePic(pic, context);
		UploadAvatar uploadUtil = UploadAvatar.getInstance();
		// UploadAvatar is shared through getInstance, so the listener is set to this object before
		// uploadFile so that the progress, done and error callbacks reach this screen.
		uploadUtil.setOnUploadProcessListener(this);

		try {
			// 第一个参数，是上传手机存储的图片的路径
			// 第二个参数，是相应的服务器上的参数名
			// 第三个参数，是服务器接口URL
			// 第四个参数，是上传的其他参数，类型为 Map<String, String>
			// 第四个参数运用于图片以外的其他参数的上传
			Map<String, String> params = new HashMap<String, String>();
			params.put("header[auth_key]",
					"YOUR_AUTH_KEY");
			params.put("header[token]", sp.player.getToken());
			uploadUtil.uploadFile(filepath, "avatar",
					context.getString(R.string.service_url) + "/user/codeAvatar", params);
			// Only one dialog is kept. A second upload while one is showing reuses it, and the
			// done and error callbacks clear the field so the next upload can create a new one.
			if (mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(context);
				mProgressDialog.setCancelable(false);
				mProgressDialog.setMessage("正在上传头像");
				mProgressDialog.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		if (v == brithday) {
			View vp = View.inflate(context, R.layout.picker_day, null);
			calendar = (DatePicker) vp.findViewById(R.id.seltimepicker);
			// A new DatePicker is inflated each time and stored in calendar, which the positive
			// button then reads.
			ad = new AlertDialog.Builder(context)
					.setTitle("选择日期")
					.setView(vp)
					.setPositiveButton("设置",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// DatePicker months are 0-based
									String monthstr = String.valueOf(calendar
											.getMonth() + 1);
									// The padded values feed the date parse. For March 5 the parse
									// gets "2000-03-05", while the label shows the unpadded
									// "2000-3-5".
									if (calendar.getMonth() + 1 < 10) {
										monthstr = "0" + monthstr;
									}
									String daystr = String.valueOf(calendar
											.getDayOfMonth());
									if (calendar.getDayOfMonth() < 10) {
										daystr = "0" + daystr;
									}
									String timestr = calendar.getYear() + "-"
											+ (calendar.getMonth() + 1) + "-"
											+ calendar.getDayOfMonth();
									// Only seltime feeds the request; the label is display only.
									seltime = Utils.getStringToDate(calendar.getYear()
											+ "-" + monthstr + "-" + daystr);
									brithdaylabel.setText(timestr);
								}
							}).setNegativeButton("取消", null).show();
		} else if (v == surebtn) {
			// Fields are read when the button is pressed; height and weight lose their unit
			// suffixes before being sent.
			nicheng = nichengtxt.getText().toString();
			username = usernametxt.getText().toString();
			userheight = userheighttxt.getText().toString().replace("cm", "");
			userweight = userweighttxt.getText().toString().replace("kg", "");
			useroldill = useroldilltxt.getText().toString();
			userphone = userphonetxt.getText().toString();
			// Gender comes from boy alone, so if neither box is checked, "女" is sent.
			sex = boy.isChecked() ? "男" : "女";
			// Checks run in order: name, then phone present, then phone format. The first failure
			// shows its toast and nothing is sent. Nickname, height, weight and history may be
			// empty.
			if (username.equals("")) {
				Toast.makeText(context, "请输入姓名", Toast.LENGTH_SHORT).show();
			} else if (userphone.equals("")) {
				Toast.makeText(context, "请输入手机号", Toast.LENGTH_SHORT).show();
			} else if (!Utils.isphonenum(userphone)) {
				Toast.makeText(context, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
			} else {
				try {
					// The typed fields and gender are URL-encoded; code goes raw. birthday is sent
					// as whole seconds, so 1500000000000 ms is sent as "1500000000".
					handlernet("addequment", context.getString(R.string.service_url)
							+ "/user/bound?" + sp.headsend + "&code="
							+ equmentnum + "&nickname="
							+ URLEncoder.encode(nicheng, "utf-8") + "&name="
							+ URLEncoder.encode(username, "utf-8") + "&height="
							+ URLEncoder.encode(userheight, "utf-8") + "&weight=" + URLEncoder.encode(userweight, "utf-8") + "&mobile="
							+ URLEncoder.encode(userphone, "utf-8") + "&casehistory="
							+ URLEncoder.encode(useroldill, "utf-8")
							+ "&birthday=" + (long) (seltime/1000) + "&userid="
							+ sp.player.getUserid() + "&gender="
							+ URLEncoder.encode(sex, "utf-8") + "&header[token]="
							+ sp.player.getToken(), "正在提交信息");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		} else if (v == avatarview) {
			((PublicActivity) context).handleravatar(6);
		} else {
			String tag = String.valueOf(v.getTag());
			Integer.parseInt(tag);
		}
	}

	@Override
	public void onUploadDone(int responseCode, String message) {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	@Override
	public void onUploadProcess(int uploadSize) {
		// Progress is only printed to standard output; no UI is updated.
		System.out.println("uploadSize====" + uploadSize);
	}

	@Override
	public void onError(int errorCode) {
		// Same dialog cleanup as onUploadDone, plus a failure toast. The avatar view keeps the new
		// picture even though the upload failed.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		Toast.makeText(context, "上传头像失败", Toast.LENGTH_SHORT).show();
	}

}
