/*
 * Hosts one screen, chosen by the "kind" string in the launching intent: either a login-flow page
 * (agreement, welcome, register, phone check, set password, login) inflated into the content area
 * and handed to its own controller object, or the main tabbed face driven by MainFace. In main
 * mode, the bottom tab bar, the device picker, the avatar header and the date title all read and
 * write state held on the SourcePanel application object, such as the device list, the current
 * device, the date strings and the photo path. Tab switches and most header actions first pass
 * checkhasequment, which offers to scan a device when none is bound. Avatars are fetched on a
 * ReceiveThread and applied through handler on the UI thread. Avatar pictures go through pick or
 * camera, then crop, and grouped request codes route the cropped bitmap back to
 * MainFace.handlerphoto.
 */
package com.raltenex.ring;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.SDKInitializer;
import com.raltenex.ring.Interface.OnItemSelectListener;
import com.raltenex.ring.chat.ChatMainActivity;
import com.raltenex.ring.common.SourcePanel;
import com.raltenex.ring.common.Utils;
import com.raltenex.ring.mainface.Login;
import com.raltenex.ring.mainface.Login_argeement;
import com.raltenex.ring.mainface.Login_checkphone;
import com.raltenex.ring.mainface.Login_registe;
import com.raltenex.ring.mainface.Login_setpw;
import com.raltenex.ring.mainface.Login_welcome;
import com.raltenex.ring.mainface.MainFace;
import com.raltenex.ring.module.ButtomToWindow;
import com.raltenex.ring.module.ButtomView;
import com.raltenex.ring.obj.TabbtnObj;
import com.raltenex.ring.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PublicActivity extends Activity implements View.OnClickListener,
		View.OnTouchListener {

	/**
	 * Set only when kind is "main"; on the login-flow pages it stays null, which is why the back,
	 * key and resume paths test it before use.
	 */
	private MainFace main;

	private TextView backbtn;
	private ImageView noticebtn;
	private TextView titleTxt;
	private SourcePanel sp;
	private RelativeLayout chat;
	private LinearLayout mainface;
	private LinearLayout avatarview;
	private TextView equmentname;

	private LinearLayout buttomface;
	/**
	 * Filled in onCreate from the "kind" extra; the intent must carry extras holding that string,
	 * or kind.equals throws NullPointerException.
	 */
	private String kind = "";
	private Intent intent;

	private TextView noticenum;
	private TextView chatnum;
	private View pageview;

	private ColorStateList selcsl;
	private ColorStateList csl;
	private Resources resource;

	/**
	 * One TabbtnObj per tab, where the list index is the tab position; handlersel uses that index
	 * into selArr and unselArr.
	 */
	private List<TabbtnObj> tablist = new ArrayList<TabbtnObj>();

	/**
	 * Parallel to selArr and unselArr; the tab loop runs over selArr.length, so all three arrays
	 * must keep the same length of three.
	 */
	private String[] labelArr = { "首页", "关爱", "我的" };
	private int[] selArr = null;
	private int[] unselArr = null;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_publicface);
		SDKInitializer.initialize(getApplicationContext());
		sp = (SourcePanel) getApplication();

		// Both date strings are reset to today here; initcalendar later rewrites them in the same
		// two shapes, and tab 0 resets them again.
		sp.datestr = Utils.getDateToString(System.currentTimeMillis(),
				"yyyy-MM-dd");
		sp.datetitle = Utils.getDateToString(System.currentTimeMillis(), "MM月dd日");
		// 创建微信api
		WXEntryActivity.api = WXAPIFactory.createWXAPI(this, WXEntryActivity.appid, false);
		// 将应用的appid注册到微信
		if (WXEntryActivity.api.isWXAppInstalled())
			WXEntryActivity.api.registerApp(WXEntryActivity.appid);

		mainface = (LinearLayout) findViewById(R.id.zuonu_mainface);
		titleTxt = (TextView) findViewById(R.id.zuonu_hometxt);
		noticenum = (TextView) findViewById(R.id.noticenum);
		chatnum = (TextView) findViewById(R.id.chatnum);
		backbtn = (TextView) findViewById(R.id.head_backbtn);
		noticebtn = (ImageView) findViewById(R.id.notice);
		headbg = (LinearLayout) findViewById(R.id.headbg);
		// Publishes the header view on the shared application object so code outside this activity
		// can reach it.
		sp.head = headbg;

		avatar = (ImageView) findViewById(R.id.mainfirst_avatar);
		avatarview = (LinearLayout) findViewById(R.id.mainfirst_avatar_view);
		equmentname = (TextView) findViewById(R.id.mainfirst_name);
		// All click listeners point back to onClick, which tells the sources apart by comparing
		// view identity.
		avatarview.setOnClickListener(this);
		titleTxt.setOnClickListener(this);
		noticebtn.setOnClickListener(this);
		chat = (RelativeLayout) findViewById(R.id.home_chatview);
		// The chat bubble gets both listeners; onTouch returns false so the click still arrives,
		// but opening the chat is done in onTouch on ACTION_UP.
		chat.setOnTouchListener(this);
		chat.setOnClickListener(this);
		// Hidden at first; handlersel later shows it only while tab 0 is selected.
		chat.setVisibility(View.GONE);

		equmentview = (LinearLayout) findViewById(R.id.equment);
		equmentview.setOnClickListener(this);
		// The device picker overlay stays hidden until initequmentlist fills it and makes it
		// visible.
		equmentview.setVisibility(View.GONE);
		equmentlistview = (LinearLayout) equmentview
				.findViewById(R.id.equmentlistview);
		buttomface = (LinearLayout) findViewById(R.id.buttomface);

		resource = PublicActivity.this.getResources();
		selcsl = resource.getColorStateList(R.color.color_green26bba8);
		csl = resource.getColorStateList(R.color.color_black2d);
		selArr = new int[] { R.drawable.home_selbtn1, R.drawable.home_selbtn2,
				R.drawable.home_selbtn4 };
		unselArr = new int[] { R.drawable.home_unsel1, R.drawable.home_unsel2,
				R.drawable.home_unsel4 };

		// Every tab starts with its unselected icon and color; handlersel later highlights one of
		// them.
		for (int i = 0; i < selArr.length; i++) {
			TabbtnObj tbo = new TabbtnObj();
			tbo.setBtnbg(unselArr[i]);
			tbo.setLabel(labelArr[i]);
			tbo.setLabelcolor(csl);
			// Only the last tab, "我的", can carry the update flag, and only when both version
			// strings are non-empty and the server version is newer, compared part by part. For
			// example, "1.2" against "1.1" sets it, and so does "1.10" against "1.9".
			if (i == (selArr.length - 1)) {
				if (sp.sversion.length() > 0 && sp.versionname.length() > 0
						&& Utils.compareversion(sp.sversion, sp.versionname) > 0) {
					tbo.setIsupdate(true);
				}
			} else {
				tbo.setIsupdate(false);
			}
			tablist.add(tbo);
		}
		buttom = (ButtomView) findViewById(R.id.mainbuttom);
		buttom.initTabBtn(tablist);
		// The tag's hashCode serves as the tab index 0, 1 or 2; for an Integer tag that is the int
		// value itself. With no bound device the switch is refused and checkhasequment shows its
		// prompt instead.
		buttom.setOnItemSelectListener(new OnItemSelectListener() {
			@Override
			public void OnSelect(View v) {
				if (checkhasequment()) {
					main.currentSelect = v.getTag().hashCode();
					// Tab visuals are updated first, then the current page's fqdestroy runs before
					// turnto loads the new layout.
					handlersel(main.currentSelect);
					main.fqdestroy();
					if (v.getTag().hashCode() == 0) {
						// Choosing the home tab always resets the date to today, so a day picked
						// in the calendar lasts only until the home tab is chosen again.
						sp.datestr = Utils.getDateToString(
								System.currentTimeMillis(), "yyyy-MM-dd");
						sp.datetitle = Utils.getDateToString(
								System.currentTimeMillis(), "MM月dd日");
						main.turnto(R.layout.main_first);
					} else if (v.getTag().hashCode() == 1) {
						main.turnto(R.layout.main_second);

					}
					else if (v.getTag().hashCode() == 2) {
						main.turnto(R.layout.main_five);
					}
				}
			}
		});

		propanel = (LinearLayout) findViewById(R.id.procon);
		// Drawable alpha runs from 0 to 255, so 100 leaves the progress panel background about 39%
		// opaque.
		propanel.getBackground().setAlpha(100);
		propanel.setVisibility(View.GONE);

		backbtn.setOnClickListener(this);
		intent = getIntent();
		kind = intent.getExtras().getString("kind");
		// Each login-flow branch hides the tab bar and the notice button, sets the title, inflates
		// its page into mainface and hands the page to its controller.
		if (kind.equals("argreement")) {
			buttomface.setVisibility(View.GONE);
			noticebtn.setVisibility(View.GONE);
			titleTxt.setText("用户协议");
			pageview = View.inflate(this, R.layout.login_xiyi, null);
			// The page is added using mainface's own layout width and height, so it fills the same
			// area as its container.
			mainface.addView(pageview, mainface.getLayoutParams().width,
					mainface.getLayoutParams().height);
			new Login_argeement(this, pageview);
		} else if (kind.equals("welcome")) {
			buttomface.setVisibility(View.GONE);
			noticebtn.setVisibility(View.GONE);
			titleTxt.setText("E伴");
			pageview = View.inflate(this, R.layout.login_welcome, null);
			mainface.addView(pageview, mainface.getLayoutParams().width,
					mainface.getLayoutParams().height);
			new Login_welcome(this, pageview);
		} else if (kind.equals("registe")) {
			buttomface.setVisibility(View.GONE);
			noticebtn.setVisibility(View.GONE);
			titleTxt.setText("注册");
			pageview = View.inflate(this, R.layout.login_register, null);
			mainface.addView(pageview, mainface.getLayoutParams().width,
					mainface.getLayoutParams().height);
			new Login_registe(sp, this, pageview);
		} else if (kind.equals("checkphone")) {
			buttomface.setVisibility(View.GONE);
			noticebtn.setVisibility(View.GONE);
			titleTxt.setText("验证手机号");
			pageview = View.inflate(this, R.layout.login_checkphone, null);
			mainface.addView(pageview, mainface.getLayoutParams().width,
					mainface.getLayoutParams().height);
			new Login_checkphone(null, sp, this, pageview, "forget");
		} else if (kind.equals("setpw")) {
			buttomface.setVisibility(View.GONE);
			noticebtn.setVisibility(View.GONE);
			titleTxt.setText("设置密码");
			pageview = View.inflate(this, R.layout.login_setpw, null);
			mainface.addView(pageview, mainface.getLayoutParams().width,
					mainface.getLayoutParams().height);
			new Login_setpw(null, sp, this, pageview, "forget");
		} else if (kind.equals("login")) {
			buttomface.setVisibility(View.GONE);
			noticebtn.setVisibility(View.GONE);
			titleTxt.setText("登录");
			pageview = View.inflate(this, R.layout.login, null);
			mainface.addView(pageview, mainface.getLayoutParams().width,
					mainface.getLayoutParams().height);
			new Login(sp, this, pageview);
		} else if (kind.equals("main")) {
			// 检测更新
			if (sp.sversion.length() > 0 && sp.versionname.length() > 0
					&& Utils.compareversion(sp.sversion, sp.versionname) > 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("发现新版本");
				builder.setMessage("")
						.setPositiveButton("稍后再说", null)
						.setNegativeButton("立即升级",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										Intent intent = new Intent(
												Intent.ACTION_VIEW);
										// Opens sp.appurl in whatever app handles ACTION_VIEW for
										// it.
										intent.setData(Uri.parse(sp.appurl));
										startActivity(intent);
									}
								}).show();
			}
			titleTxt.setText(sp.datetitle);
			backbtn.setVisibility(View.GONE);
			pageview = View.inflate(this, R.layout.main_tabface, null);
			mainface.addView(pageview, mainface.getLayoutParams().width,
					mainface.getLayoutParams().height);
			// MainFace receives the header, tab bar, chat bubble, back button and title, so it can
			// change them while it switches pages.
			main = new MainFace(headbg, buttom, chat, backbtn, titleTxt, this,
					sp, pageview);
			// Highlights the home tab and shows the chat bubble before the first page loads.
			handlersel(0);
			showorhideavatar(true, false, false);
			// With no usable device, checkhasequment has already shown its prompt, and the home
			// layout is not loaded.
			if (!checkhasequment()) {
				chat.setVisibility(View.GONE);
			} else {
				main.turnto(R.layout.main_first);
			}
		}
	}

	/**
	 * A count of zero or below hides its badge, and any positive count shows the number; the two
	 * badges are handled independently.
	 */
	public void shownum(int notice, int chat) {
		if (notice > 0) {
			noticenum.setVisibility(View.VISIBLE);
			noticenum.setText(String.valueOf(notice));
		} else {
			noticenum.setVisibility(View.GONE);
		}
		if (chat > 0) {
			chatnum.setVisibility(View.VISIBLE);
			chatnum.setText(String.valueOf(chat));
		} else {
			chatnum.setVisibility(View.GONE);
		}
	}

	/**
	 * Resets every tab to its unselected icon and color, then highlights only tab where and
	 * redraws the whole bar. where must be 0 to 2, or tablist.get throws. For example, where = 1
	 * gives tab 1 selArr[1] with the green color and hides the chat bubble.
	 */
	public void handlersel(int where) {
		if (where == 0) {
			chat.setVisibility(View.VISIBLE);
		} else {
			chat.setVisibility(View.GONE);
		}
		for (int j = 0; j < tablist.size(); j++) {
			tablist.get(j).setBtnbg(unselArr[j]);
			tablist.get(j).setLabelcolor(csl);
		}
		System.out.println(where);
		tablist.get(where).setLabelcolor(selcsl);
		tablist.get(where).setBtnbg(selArr[where]);
		buttom.initTabBtn(tablist);
	}

	private ButtomView buttom;
	private TextView photobtn, camerabtn;
	private TextView cancelbtn;
	private LinearLayout equmentview;
	private LinearLayout equmentlistview;

	// 保存退出时间
	private long firsttime = 0;
	private long newtime = 0;

	private ImageView avatar;

	// 加载头像部分
	private int avatartype = 0;
	private ButtomToWindow checkphoto;

	/**
	 * touchoffset is the finger position inside the chat bubble at ACTION_DOWN; oldx and oldy are
	 * the bubble's left and top at that moment, used to tell a tap from a drag.
	 */
	int[] touchoffset = new int[2];
	float oldx = 0, oldy = 0;
	private LinearLayout propanel;

	private LinearLayout headbg;

	/**
	 * This handler is created together with the activity on the main thread, so bitmaps posted by
	 * ReceiveThread, with the address they came from, are applied on the UI thread. Messages other
	 * than what == 1, null bitmaps, and avatars of a device that is no longer current are ignored.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				Pair<String, Bitmap> got = (Pair<String, Bitmap>) msg.obj;
				Bitmap bitmap = got.second;
				if (bitmap != null && sp.currentequmentobj != null
						&& got.first.equals(sp.currentequmentobj.avatar)) {
					sp.currentequmentobj.avatarbit = bitmap;
					// A radius of half the width makes a square bitmap look round; a bitmap 100
					// wide gets radius 50.
					avatar.setImageBitmap(Utils.toRoundCorner(bitmap,
							bitmap.getWidth() / 2));
				}
			}
		}
	};

	// 处理头像
	public void handleravatar(int _avatartype) {
		// Kept so that the camera and gallery branches of onClick can build their request codes
		// from it.
		avatartype = _avatartype;
		View vp = View.inflate(PublicActivity.this, R.layout.mine_checkphoto,
				null);
		checkphoto = new ButtomToWindow(PublicActivity.this, sp, vp);
		// The chooser pops up at the bottom of the window; its three buttons are handled in
		// onClick.
		checkphoto.showAtLocation(getWindow().getDecorView(),
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		cancelbtn = (Button) vp.findViewById(R.id.photo_cancel);
		cancelbtn.setOnClickListener(this);
		camerabtn = (TextView) vp.findViewById(R.id.photo_camer);
		camerabtn.setOnClickListener(this);
		photobtn = (TextView) vp.findViewById(R.id.photo_pic);
		photobtn.setOnClickListener(this);
	}

	/**
	 * isold only changes the title color and notice icon and leaves avatar visibility alone.
	 * isguanai shows the avatar row and hides back. Otherwise isshow picks between showing the
	 * avatar row and showing the back button. Where a current device exists, its cached avatarbit
	 * is drawn at once; if none is cached, a ReceiveThread fetches it and handler draws it later.
	 */
	public void showorhideavatar(boolean isshow, boolean isold, boolean isguanai) {
		if (isold) {
			titleTxt
					.setTextColor(getResources().getColorStateList(
							R.color.color_black30));
			noticebtn.setBackgroundResource(R.drawable.notice_black);
		} else {
			if (isguanai) {
				avatarview.setVisibility(View.VISIBLE);
				backbtn.setVisibility(View.GONE);
				titleTxt.setTextColor(getResources().getColorStateList(
						R.color.color_black30));
				noticebtn.setBackgroundResource(R.drawable.notice_black);
				if (sp.currentequmentobj != null) {
					equmentname.setVisibility(View.VISIBLE);
					equmentname.setText(sp.currentequmentobj.username);
					equmentname.setTextColor(getResources().getColorStateList(
							R.color.color_black30));
					if (sp.currentequmentobj.avatarbit != null) {
						avatar.setImageBitmap(Utils.toRoundCorner(
								sp.currentequmentobj.avatarbit,
								sp.currentequmentobj.avatarbit.getWidth() / 2));
					} else {
						ReceiveThread rt = new ReceiveThread(
								sp.currentequmentobj.avatar);
						rt.start();
					}
				}
			} else {
				if (isshow) {
					avatarview.setVisibility(View.VISIBLE);
					backbtn.setVisibility(View.GONE);
					titleTxt.setTextColor(getResources().getColorStateList(
							R.color.color_black30));
					noticebtn.setBackgroundResource(R.drawable.notice_black);

					equmentname.setTextColor(getResources().getColorStateList(
							R.color.color_black30));
					// With no current device only the "未绑定" text is set; the name view's
					// visibility is left as it was.
					if (sp.currentequmentobj == null) {
						equmentname.setText("未绑定");
					} else {
						equmentname.setVisibility(View.VISIBLE);
						equmentname.setText(sp.currentequmentobj.username);
						if (sp.currentequmentobj.avatarbit != null) {
							avatar.setImageBitmap(Utils.toRoundCorner(
									sp.currentequmentobj.avatarbit,
									sp.currentequmentobj.avatarbit.getWidth() / 2));
						} else {
							ReceiveThread rt = new ReceiveThread(
									sp.currentequmentobj.avatar);
							rt.start();
						}
					}

				} else {
					// Hiding the avatar row brings back the back button, which onClick uses to pop
					// MainFace pages.
					equmentname.setVisibility(View.GONE);
					avatarview.setVisibility(View.GONE);
					backbtn.setVisibility(View.VISIBLE);
					titleTxt.setTextColor(getResources().getColorStateList(
							R.color.color_black30));
					noticebtn.setBackgroundResource(R.drawable.notice_black);
				}
			}

		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On the main face, back first pops MainFace's page stack while it has more than one page,
		// and only at the root asks for a second press to exit. Other screens finish at once.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (main != null) {
				if (main.layoutarr.size() > 1) {
					main.fqkeyback();
					return true;
				}
				handlerfinish();
			} else {
				finish();
			}
			return true;
		}
		// Back is handled above in full; other keys get the default key-down handling.
		return super.onKeyDown(keyCode, event);
	}

	public void showorhidepro(boolean isshow) {
		if (isshow) {
			propanel.setVisibility(View.VISIBLE);
		} else {
			propanel.setVisibility(View.GONE);
		}
	}

	// 检测是否绑定设备
	public boolean checkhasequment() {
		// Returns true only when the device list is non-empty and a current device is set. An
		// empty list shows a prompt whose button starts the scanner with request 100, which
		// onActivityResult passes to main.fqscan. A non-empty list without a current device shows
		// a toast.
		boolean re = false;
		if (sp.equmentlist.isEmpty()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("绑定设备");
			builder.setMessage("您尚无设备，是否现在去绑定")
					.setPositiveButton("绑定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Intent intent = new Intent();
									intent.setClass(PublicActivity.this,
											MipcaActivityCapture.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivityForResult(intent, 100);
								}
							}).show();
		} else {
			if (sp.currentequmentobj == null) {
				Toast.makeText(this, "请重新选择设备", Toast.LENGTH_SHORT).show();
			} else {
				re = true;
			}
		}
		return re;
	}

	@Override
	public void onClick(View v) {
		if (v == backbtn) {
			// Mirrors the back key while pages are stacked, but at the root page it opens the
			// device picker instead of leaving.
			if (main != null) {
				if (main.layoutarr.size() > 1) {
					main.fqkeyback();
				} else {
					initequmentlist();
				}
			} else {
				finish();
			}
		} else if (v == avatarview) {
			initequmentlist();
		} else if (v == titleTxt) {
			// The date picker opens only on the home tab and only when a device is usable.
			if (checkhasequment() && main != null && main.currentSelect == 0) {
				initcalendar();
			}
		} else if (v == noticebtn) {
			main.turnto(R.layout.main_notice);
		} else if (v == equmentview) {
			// Tapping the overlay itself closes the device picker.
			equmentview.setVisibility(View.GONE);
		} else if (v == chat) {
			// 聊天入口由 onTouch 处理
		} else if (v == camerabtn) {
			// 拍照
			try {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// SDCard目录必须存在，否则拍照完成无法保存真实图片。
				@SuppressWarnings("deprecation")
				String filepath = Environment.getExternalStorageDirectory()
						.getCanonicalFile() + "/raltenex/ring/photo/";
				// The directory is created first because the camera app writes straight to the
				// path given in EXTRA_OUTPUT.
				File photofile = new File(filepath);
				if (!photofile.exists()) {
					photofile.mkdirs();
				}
				// The path is kept on the shared application object because the camera result
				// intent does not return it, and onActivityResult reads it back for cropping.
				sp.photopath = filepath + System.currentTimeMillis() + ".png";
				intent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(new File(sp.photopath)));
				startActivityForResult(intent, avatartype + 1);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The chooser is dismissed even when building the path threw and the camera never
			// started.
			checkphoto.dismiss();
		} else if (v == photobtn) {
			// 获取本地图片
			Intent intent = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			intent.setDataAndType(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					"image/*");
			// A gallery pick uses the plain slot code, which onActivityResult sends to the
			// pick-size check.
			startActivityForResult(intent, avatartype);

			checkphoto.dismiss();
		} else if (v == cancelbtn) {
			checkphoto.dismiss();
		} else {// 切换设备
			// Any other clicked view is taken to be a device row, whose tag is the index set in
			// initequmentlist. Only that row is marked selected and it becomes the current device.
			for (int i = 0; i < sp.equmentlist.size(); i++) {
				sp.equmentlist.get(i).isselect = false;
			}
			int tag = v.getTag().hashCode();
			sp.equmentlist.get(tag).isselect = true;
			sp.currentequmentobj = sp.equmentlist.get(tag);
			showorhideavatar(true, false, false);// 加载头像
			// The list is rebuilt so the checkboxes show the new choice, then hidden, and MainFace
			// refreshes its data for the new device.
			initequmentlist();
			equmentview.setVisibility(View.GONE);
			if (main != null) {
				main.fqreflush();
			}
		}
	}

	/***
	 * 加载设备列表
	 */
	private void initequmentlist() {
		// Rebuilds the rows from sp.equmentlist every time; removeAllViews stops rows from piling
		// up across calls. Each row's tag is its list index, which onClick reads back.
		if (checkhasequment()) {
			equmentview.setVisibility(View.VISIBLE);
			equmentlistview.removeAllViews();
			for (int i = 0; i < sp.equmentlist.size(); i++) {
				LinearLayout item = (LinearLayout) getLayoutInflater().inflate(
						R.layout.item_equment, null);
				CheckBox sel = (CheckBox) item.findViewById(R.id.equmentsel);
				sel.setChecked(sp.equmentlist.get(i).isselect);
				TextView nicktxt = (TextView) item
						.findViewById(R.id.equmentname);
				nicktxt.setText(sp.equmentlist.get(i).username);
				item.setTag(i);
				item.setOnClickListener(this);
				equmentlistview.addView(item);
			}
		}
	}

	private DatePicker calendar;
	private AlertDialog ad;

	private void initcalendar() {
		View vp = View.inflate(PublicActivity.this, R.layout.picker_day, null);
		calendar = (DatePicker) vp.findViewById(R.id.seltimepicker);
		ad = new AlertDialog.Builder(this)
				.setTitle("选择日期")
				.setView(vp)
				.setPositiveButton("设置", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// DatePicker months count from 0, so one is added, and month and day are
						// zero-padded to two digits; month index 8 becomes "09" and day 7 becomes
						// "07".
						String monthstr = String.valueOf(calendar.getMonth() + 1);
						if (calendar.getMonth() + 1 < 10) {
							monthstr = "0" + monthstr;
						}
						String daystr = String.valueOf(calendar.getDayOfMonth());
						if (calendar.getDayOfMonth() < 10) {
							daystr = "0" + daystr;
						}
						// This time value only feeds the log line below; sp.datestr is built
						// separately from the padded strings.
						long time = Utils.getStringToDate(String.valueOf(calendar
								.getYear())
								+ "-"
								+ String.valueOf(calendar.getMonth())
								+ "-"
								+ String.valueOf(calendar.getDayOfMonth()));
						
						System.out.println(time+"<<<<<<<>>>>>>"+Utils.getDateToString(time, "yyyy年MM月dd日"));
						
						sp.datestr = String.valueOf(calendar
								.getYear()) + "-" + monthstr + "-" + daystr;
						sp.datetitle = monthstr + "月" + daystr + "日";
						titleTxt.setText(sp.datetitle);
						// The new date is stored on the shared object before MainFace refreshes,
						// so the refresh sees the chosen day.
						if (main != null) {
							main.fqreflush();
						}
					}
				}).setNegativeButton("取消", null).show();
	}

	// 头像加载处理
	private class ReceiveThread extends Thread {
		/**
		 * The URL is carried back with the bitmap so handler can drop results for a device that is
		 * no longer current.
		 */
		String url = "";

		ReceiveThread(String _url) {
			this.url = _url;
		}

		@Override
		public void run() {
			// The download runs off the UI thread; a null bitmap is still posted, and handler
			// ignores it.
			Bitmap bitmap = Utils.getBitMap(url);
			Message msg = new Message();
			msg.what = 1;
			msg.obj = new Pair<String, Bitmap>(url, bitmap);
			handler.sendMessage(msg);
		}
	}

	/**
	 * The first back press always toasts, because firsttime starts at 0. A second press within 800
	 * ms finishes, while a later one toasts again and restarts the window. Presses 500 ms apart
	 * exit; presses 900 ms apart do not.
	 */
	private void handlerfinish() {
		newtime = System.currentTimeMillis();
		if ((newtime - firsttime) > 800) {
			Toast.makeText(this, "再按一次退出程序...", Toast.LENGTH_SHORT)
					.show();
			firsttime = newtime;
		} else {
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 重新读取数据
		if (main != null) {
			// Lets MainFace reload its data whenever the activity comes back to the front.
			main.fqresume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d("ck", "onPause");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int eventaction = event.getAction();
		final int x = (int) event.getRawX();
		final int y = (int) event.getRawY();
		switch (eventaction) {
		case MotionEvent.ACTION_DOWN:
			oldx = v.getLeft();
			oldy = v.getTop();
			// The vertical offset uses raw screen y minus the view's top, while the horizontal one
			// uses the local x inside the view.
			touchoffset[0] = (int) event.getX();
			touchoffset[1] = (y - v.getTop());
			break;
		case MotionEvent.ACTION_MOVE:
			// Moves the bubble so the finger keeps the same offset inside it while dragging.
			v.layout(x - touchoffset[0], y - touchoffset[1], x - touchoffset[0] + v.getWidth(), y
					- touchoffset[1] + v.getHeight());
			break;
		case MotionEvent.ACTION_UP:
			System.out.println(String.valueOf(oldx) + "<>"
					+ String.valueOf(v.getLeft()) + "<>"
					+ String.valueOf(Math.abs(oldx - v.getLeft()))
					+ "<------>" + String.valueOf(oldy) + "<>"
					+ String.valueOf(v.getTop()) + "<>"
					+ String.valueOf(Math.abs(oldy - v.getTop())));
			// A move of under 3 pixels on both axes counts as a tap, which opens the chat screen
			// and hides its badge.
			if (Math.abs(oldx - v.getLeft()) < 3
					&& Math.abs(oldy - v.getTop()) < 3) {
				Intent intent = new Intent();
				intent.setClass(PublicActivity.this, ChatMainActivity.class);
				startActivity(intent);
				chatnum.setVisibility(View.GONE);
				chatnum.setText(String.valueOf(chat));
			}

			break;
		}
		// Returning false lets the click listener still receive the event.
		return false;
	}

	// 给分享接口回调--继续调用分享的相应接口
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Stored before dispatch so startPhotoZoom and setPicToView know which avatar slot the
		// result belongs to. Codes 0, 3, 6 and 9 are picks, 1, 4, 7 and 10 are camera shots, 2, 5,
		// 8 and 11 are crops, 100 is the scanner, and any other code goes to sp.mSsoHandler.
		fromcode = requestCode;
		if (requestCode == 100) {
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				if (main != null) {
					main.fqscan(bundle.getString("result"));
				}
			}
		} else if (requestCode == 0 || requestCode == 3 || requestCode == 6
				|| requestCode == 9) {// 从picture获取图片
			try {
				Bitmap tbt = MediaStore.Images.Media
						.getBitmap(getContentResolver(), data.getData());
				System.out.println("tbt.getWidth()=" + tbt.getWidth()
						+ "<<tbt.getHeight()=" + tbt.getHeight());
				// Images under 200 pixels on either side are refused with a warning and never
				// reach the crop step.
				if (tbt.getWidth() >= 200 && tbt.getHeight() >= 200) {
					startPhotoZoom(data.getData());
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("警告");
					builder.setMessage("图片尺寸太小，无法裁减")
							.setPositiveButton("确定", null).show();

				}
			} catch (Exception e) {
				System.out.println(e.getMessage());
			}
		} else if (requestCode == 1 || requestCode == 4 || requestCode == 7
				|| requestCode == 10) {// 拍照传递过来的图片
			try {
				// 取消拍照时没有照片可以裁剪
				if (resultCode == RESULT_OK) {
					startPhotoZoom(Uri.fromFile(new File(sp.photopath)));// 用这个URI进行裁剪
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (requestCode == 2 || requestCode == 5 || requestCode == 8
				|| requestCode == 11) {// 进入裁剪界面后返回的
			if (data != null) {
				setPicToView(data);
			}
		} else {
			if (sp.mSsoHandler != null) {
				sp.mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
			}
		}

	}

	// 裁剪成正方形
	public void startPhotoZoom(Uri uri) {
		// Asks a crop activity for a square 100 by 100 result returned inline as the "data" extra.
		// fromcode ranges map to the crop codes: 0–1 to 2, 3–4 to 5, 6–7 to 8, 9–10 to 11. Camera
		// code 4, for example, leads to crop 5.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 设置裁剪
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 100);
		intent.putExtra("outputY", 100);
		intent.putExtra("return-data", true);
		if (fromcode < 2) {
			startActivityForResult(intent, 2);// 裁剪照片
		} else if (fromcode < 5) {
			startActivityForResult(intent, 5);// 裁剪照片
		} else if (fromcode < 8) {
			startActivityForResult(intent, 8);// 裁剪照片
		} else if (fromcode < 11) {
			startActivityForResult(intent, 11);// 裁剪照片
		}
	}

	/**
	 * Holds the last request code seen in onActivityResult; after a crop it holds 2, 5, 8 or 11.
	 */
	private int fromcode = 0;// 请求码，判断是哪块头像

	// 裁剪后 设置头像
	private void setPicToView(Intent picdata) {
		// The cropped bitmap and its crop code go to main.handlerphoto, which needs the main face
		// to exist.
		Bundle extras = picdata.getExtras();
		if (extras != null) {
			Bitmap photo = extras.getParcelable("data");
			// 显示到控件
			main.handlerphoto(photo, fromcode);
		}
	}

}
