/*
 * Drives the "mine" tab. The constructor wires each row to a page switch through mainface.turnto,
 * hides password editing for sysid 1, 2 or 3, and shows a version dot when the two version strings
 * compare positive. resume shows the nickname and either the cached avatar bitmap or one
 * downloaded by ReceiveThread, which reports back through handler as message 1. handlerphoto
 * previews a new picture and uploads it; onUploadDone forwards the reply as message 2, and on
 * success the handler downloads the new avatar URL. Logout, after confirmation, calls the server,
 * clears the session state and restarts PublicActivity in login mode.
 */
package com.raltenex.ring.mainface;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.raltenex.ring.Interface.OnComPlate;
import com.raltenex.ring.PublicActivity;
import com.raltenex.ring.R;
import com.raltenex.ring.common.HandlerInfoSql;
import com.raltenex.ring.common.HandlerNet;
import com.raltenex.ring.common.SourcePanel;
import com.raltenex.ring.common.UploadAvatar;
import com.raltenex.ring.common.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

//我的栏目
public class Main_mine implements View.OnClickListener,UploadAvatar.OnUploadProcessListener {
	private MainFace mainface;
	private Context context;
	private View v;
	private LinearLayout setting;
	private LinearLayout related;
	private LinearLayout editpw;
	private LinearLayout aboutus;
	private ImageView editbtn;
	private ImageView avator;
	private TextView username;
	private TextView minerect;
	private SourcePanel sp;
	private SharedPreferences appinfo;
	private LinearLayout exitbtn;
	private ProgressDialog mProgressDialog;
	private HandlerInfoSql his;
	
	public Main_mine(MainFace _mainface, Context _context, SourcePanel _sp, View _v) {
		v = _v;
		mainface = _mainface;
		context = _context;
		sp = _sp;
        // his is still null when the constructor runs, so the helper is always created, pointing
        // at /data plus the data directory plus the package's databases folder.
        if(his == null)
        {
        	String dbfilename = "/data" + Environment.getDataDirectory().getAbsolutePath() + "/" + context.getPackageName() + "/databases/";
        	his = new HandlerInfoSql(dbfilename);
        }
        // Private preferences named after the package plus "info"; logout blanks the username and
        // password stored here.
        appinfo = context.getApplicationContext().getSharedPreferences(context.getPackageName() + "info", Context.MODE_PRIVATE);
		editbtn = (ImageView) v.findViewById(R.id.mine_editbtn);
		setting = (LinearLayout) v.findViewById(R.id.mine_setting);
		related = (LinearLayout) v.findViewById(R.id.mine_related);
		editpw = (LinearLayout) v.findViewById(R.id.mine_editpw);
		//第三方账号隐藏修改密码
		if(sp.player.getSysid().equals("1") || sp.player.getSysid().equals("2") || sp.player.getSysid().equals("3"))
		{
			editpw.setVisibility(View.GONE);
		}
		aboutus = (LinearLayout) v.findViewById(R.id.mine_about);
		avator = (ImageView) v.findViewById(R.id.mainfive_avator);
		username = (TextView) v.findViewById(R.id.mainfive_username);
		//版本点
		minerect = (TextView) v.findViewById(R.id.minebtnrect);
		// 退出按钮
		exitbtn = (LinearLayout) v.findViewById(R.id.mine_exit);
		exitbtn.setOnClickListener(this);
		avator.setOnClickListener(this);
		setting.setOnClickListener(this);
		related.setOnClickListener(this);
		editpw.setOnClickListener(this);
		aboutus.setOnClickListener(this);
		editbtn.setOnClickListener(this);
		//版本比较
		if(sp.sversion.length() > 0 && sp.versionname.length() > 0)
		{
			if(Utils.compareversion(sp.sversion, sp.versionname) > 0)
			{
				minerect.setVisibility(View.VISIBLE);
			}
			
		}
	}
	public void resume() {
		username.setText(sp.player.getnickname());
		if(sp.player.getAvatorbit() != null)
		{
			// A corner radius of half the bitmap width rounds a square avatar into a circle.
			avator.setImageBitmap(Utils.toRoundCorner(sp.player.getAvatorbit(),sp.player.getAvatorbit().getWidth() / 2));
		}
		else
		{
			// An empty avatar URL starts no download, so the view keeps whatever image it already
			// has.
			if(!sp.player.getAvator().equals(""))
			{
				ReceiveThread rt = new ReceiveThread(sp.player.getAvator());
				rt.start();
			}
		}
	}
	@Override
	public void onClick(View v) {
		//主栏目点击分支
		//设置栏目
		if (v == setting) {
			mainface.turnto(R.layout.mine_setting);
		} else if (v == aboutus) {
		//关于我们
			mainface.turnto(R.layout.mine_aboutus);
		} else if (v == related) {
		//选择关联设备
			mainface.turnto(R.layout.mine_myequment);
		} else if (v == editpw) {
		//修改密码
			mainface.turnto(R.layout.login_checkphone);
		}else if(v == editbtn){
		//编辑个人信息
			mainface.turnto(R.layout.userinfo);
		}else if(v == avator)
		{
		//头像设置
			((PublicActivity) context).handleravatar(0);
		}
		//退出登录
		else if(v == exitbtn)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(
					context);
			builder.setTitle("注销登录");
			builder.setMessage("是否注销登录？")
					.setPositiveButton(
							"注销",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int which) {
									handlerloginout();
								}
							}).setNegativeButton("取消", null).show();
		}
	}

	private void handlerloginout() {
		HandlerNet net = new HandlerNet(context.getString(R.string.service_url) + "/user/logout?" + sp.headsend
				+  "&header[token]=" + sp.player.getToken(),context,"正在退出登录...");
		net.setcomlistener(new OnComPlate() {

			@Override
			public void complate(Object result) {
				// This runs for any completed response, whatever its content, so logout always
				// clears the local state once the request completes.
				System.out.println(result);
				// Nulling the player first makes a late avatar download, which checks sp.player in
				// handler, skip the update.
				sp.player = null;
				SharedPreferences.Editor editor = appinfo.edit();
				editor.putString("username", "");
				editor.putString("password", "");
				// commit writes synchronously, so the blank credentials are stored before the
				// activity restarts.
				editor.commit();
				username.setText("未登录");
				
				avator.setBackgroundResource(R.drawable.mainhome_avator);
				sp.currentequmentobj = null;
				sp.equmentlist.clear();
				Intent intent = new Intent();
				intent.putExtra("kind", "login");
				intent.setClass(context, PublicActivity.class);
				((PublicActivity)context).startActivity(intent);
				((PublicActivity)context).finish();
			}

			@Override
			public void handlererror() {
				
			}

		});
	}
	private class ReceiveThread extends Thread{

		String url = "";
		ReceiveThread (String _url)
		{
			url = _url;
		}
		@Override
		public void run() {
			// The download runs on this worker thread; the bitmap, possibly null, is handed to
			// handler so views are touched only on the handler's thread.
			Bitmap bitmap = Utils.getBitMap(url);
			Message msg = new Message();
			msg.what = 1;
			msg.obj = bitmap;
			handler.sendMessage(msg);
		}
	}
 /**
  * The handler is bound to the looper of the thread that creates this object. Message 1 carries a
  * downloaded bitmap, and message 2 carries the upload reply text.
  */
 public Handler handler = new Handler(){
	 @Override
	 	public void handleMessage(Message msg) {
		if(msg.what == 1)
		{
			Bitmap bitmap = (Bitmap)msg.obj;
			// A failed download (null bitmap) or a logout that already cleared the player leaves
			// the avatar unchanged.
			if(bitmap != null && sp.player != null){
		    sp.player.setAvatorbit(bitmap);
		    avator.setImageBitmap(Utils.toRoundCorner(sp.player.getAvatorbit(),sp.player.getAvatorbit().getWidth() / 2));
			}
		}
		else if(msg.what == 2)
		{
			 // A failure, non-JSON or incomplete response shows "上传头像失败"; the local preview stays.
			 try {
				 JSONTokener jsonParser = new JSONTokener((String)msg.obj);
				 JSONObject person = (JSONObject) jsonParser.nextValue();
				 int code = person.getInt("success");
				 // message is required: a reply without it throws before code is checked and ends
				 // in the failure toast.
				 String mesg = person.getString("message");
				 System.out.println("uploadmessage===" + mesg);
				 if (code == 1) {
					 String avatar = person.getString("avatar");
					 System.out.println("uploadavatar===" + avatar);
					 // The server's new avatar URL replaces the stored one and is downloaded, so
					 // the round server copy replaces the square local preview.
					 sp.player.setAvator(avatar);
					 ReceiveThread rt = new ReceiveThread(sp.player.getAvator());
					 rt.start();
				 } else {
					 Toast.makeText(context, "上传头像失败", Toast.LENGTH_SHORT).show();
				 }
		     } catch (Exception e) {
				 Toast.makeText(context, "上传头像失败", Toast.LENGTH_SHORT).show();
			 }
		}
	 }
 };
	
	
	//上传头像
	public void handlerphoto(Bitmap pic)
	{
		// The unrounded picture is shown at once as a preview before the upload finishes.
		avator.setImageBitmap(pic);
		String filepath = Utils.savePic(pic, context); 
		UploadAvatar uploadUtil = UploadAvatar.getInstance();
		uploadUtil.setOnUploadProcessListener(this);
		try {	
			Map<String,String> params = new HashMap<String, String>();
			params.put("header[auth_key]", "YOUR_AUTH_KEY");
			params.put("header[token]", sp.player.getToken());
			uploadUtil.uploadFile(filepath, "avatar",context.getString(R.string.service_url) + "/user/avatar", params);
			// The dialog is created after uploadFile returns and only if none exists, so
			// overlapping uploads share one dialog; both upload callbacks dismiss it and reset the
			// field.
			if(mProgressDialog == null){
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
	public void onUploadDone(int responseCode, String result) {
		 // The reply is only queued here; parsing and any follow-up download happen in handler
		 // under message 2.
		 Message msg = Message.obtain(); 
		 msg.what= 2; 
	     msg.arg1= responseCode; 
	     msg.obj= result; 
		 handler.sendMessage(msg);
		if(mProgressDialog!=null){ 
			mProgressDialog.dismiss(); 
			mProgressDialog = null;	
			}
		
	}

	@Override
	public void onUploadProcess(int uploadSize) {
		//接口回调
		System.out.println("uploadSize====" + uploadSize);
	}

	@Override
	public void onError(int responseCode) {
		if(mProgressDialog!=null){ 
			mProgressDialog.dismiss(); 
			mProgressDialog = null;	
			}
		 // Unlike onUploadDone, the failure toast is shown directly from this callback.
		 Toast.makeText(context, "上传头像失败", Toast.LENGTH_SHORT).show();
	}
}
