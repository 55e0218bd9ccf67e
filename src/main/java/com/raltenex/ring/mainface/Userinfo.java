/*
 * Shows and edits the signed-in user's profile: the avatar, real name and mobile number, all held
 * on sp.player. At construction it shows the avatar from a cached bitmap or downloads it on a
 * ReceiveThread, then asks the server for the profile through handlernet. The save button posts
 * the edited fields back. Tapping the avatar asks the hosting PublicActivity for a picture, which
 * comes back through handlerphoto and is uploaded with UploadAvatar. Downloaded bitmaps and upload
 * replies both pass through the shared handler: what 1 carries a bitmap to show, and what 2
 * carries the upload's JSON reply.
 */
package com.raltenex.ring.mainface;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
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

public class Userinfo implements View.OnClickListener,UploadAvatar.OnUploadProcessListener{

	private SourcePanel sp;
	
	private View v;
	private ImageView avatar=null;
	private EditText nickname;
	private EditText phone;
	
	private Button savebtn;
	
	private ProgressDialog mProgressDialog;   

	private Context context;
	
	private DatePicker calendar;
	
	private AlertDialog ad;
	
	private ButtomToWindow checkphoto;

	private TextView camerabtn;
	private TextView photobtn;
	private TextView cancelbtn;
	private MainFace mainface;
	
	/**
	 * Expects _v to hold the userinfo layout and _sp to have a player. The avatar URL must be
	 * non-null when no bitmap is cached, since equals is called on it. The profile request is sent
	 * last, after the text fields it fills are bound.
	 */
	public Userinfo(MainFace _mainface,Context _context,SourcePanel _sp,View _v){
		v=_v;
		mainface=_mainface;
		context =_context;
		sp=_sp;

		avatar=(ImageView)v.findViewById(R.id.userinfo_avatar);
		// Half the bitmap width is passed as the corner radius, so a square bitmap is drawn as a
		// circle; for example, 200 by 200 uses radius 100.
		if(sp.player.getAvatorbit()!=null){
			avatar.setImageBitmap(Utils.toRoundCorner(sp.player.getAvatorbit(),sp.player.getAvatorbit().getWidth()/2));
		}else{
			// An empty URL means no avatar is stored, so no download starts and the ImageView
			// keeps its current image.
			if(!sp.player.getAvator().equals("")){
				ReceiveThread rt=new ReceiveThread(sp.player.getAvator());
				rt.start();
			}
		}
		
		
		avatar.setOnClickListener(this);
		
		
		nickname=(EditText)v.findViewById(R.id.userinfo_name);
		phone=(EditText)v.findViewById(R.id.userinfo_phone);
		
		
		savebtn=(Button)v.findViewById(R.id.userinfo_savebtn);
		savebtn.setOnClickListener(this);
		
		// The query carries sp.headsend plus the session token. The reply goes to the getuserinfo
		// branch in handlernet, which fills nickname and phone.
		handlernet("getuserinfo",context.getString(R.string.service_url)+"/user/getUserInfo?"+sp.headsend+"&header[token]="+sp.player.getToken(),"正在获取个人资料");
	}
	
	
	@Override
	public void onClick(View v) {
		// Views are compared by identity. The avatar branch casts context, so context must be a
		// PublicActivity or the cast throws.
		if(v==savebtn){
			
			try {
				// Name and mobile are URL-encoded as UTF-8 so spaces, Chinese characters and
				// symbols survive in the query string. Java always supports UTF-8, so the checked
				// exception is caught only because the signature requires it.
				handlernet("saveuserinfo",context.getString(R.string.service_url)+"/user/supplyUserInfo?"+sp.headsend+"&header[token]="+sp.player.getToken()+"&real_name="+URLEncoder.encode(nickname.getText().toString(), "utf-8")+"&mobile="+URLEncoder.encode(phone.getText().toString(), "utf-8"),"正在保存个人资料");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
		
		}else if(v==avatar){
			
			((PublicActivity) context).handleravatar(3);  

		}
	}
	
	
   
	/**
	 * Takes the picture the user picked, shows it rounded, saves it to a file through
	 * Utils.savePic and uploads that file as the avatar form field to /user/avatar. This object
	 * registers itself as the singleton uploader's listener on every call, so the result arrives
	 * in onUploadDone or onError.
	 */
	public void handlerphoto(Bitmap pic){

		if(pic!=null){
			
			avatar.setImageBitmap(Utils.toRoundCorner(pic,pic.getWidth()/2));
		}
		
		String filepath=Utils.savePic(pic,context);
		//upload photo
	    
		UploadAvatar uploadUtil = UploadAvatar.getInstance();
		uploadUtil.setOnUploadProcessListener(this);  //设置监听器监听上传状态
	
		try {
			Map<String, String> params = new HashMap<String, String>();

			params.put("header[auth_key]", "YOUR_AUTH_KEY");
			params.put("header[token]", sp.player.getToken());

			uploadUtil.uploadFile(filepath, "avatar", context.getString(R.string.service_url)+"/user/avatar",
					params);
			

			
			// Only one progress dialog exists at a time, and onUploadDone and onError clear it. A
			// second upload started before the first ends keeps the dialog already on screen.
			if (mProgressDialog == null){
				mProgressDialog = new ProgressDialog(context);
				mProgressDialog.setCancelable(false);  
				mProgressDialog.setMessage("正在上传头像");
				mProgressDialog.show();
				

			}
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * The type picks the success branch. A reply with success other than 1 shows the server
	 * message. A parse failure leaves the UI unchanged and shows "未知错误".
	 */
	private void handlernet(String type,String url,String notice){
		
        HandlerNet net =new HandlerNet(url,context,notice);
        net.setcomlistener(new OnComPlate(){

			@Override
			public void complate(Object result) {
				try {
					JSONTokener jsonParser = new JSONTokener(result.toString());
					JSONObject person = (JSONObject) jsonParser.nextValue();
					

					// Both success and message are read before the branch, so a reply without
					// message lands in the catch even when success is 1.
					int code=person.getInt("success");
			        
					String message=person.getString("message");
					
					if(code==1){
						
						if(type.equals("getuserinfo")){
							

							// The getuserinfo reply keeps its fields under data. real_name serves
							// as both the stored name and the nickname, and the avatar URL is
							// stored but not downloaded here.
							JSONObject dateinfo=person.getJSONObject("data");
							  
							   
							    sp.player.userinfo_name=dateinfo.getString("real_name");
							    sp.player.userinfo_phone=dateinfo.getString("mobile");
							    
							    sp.player.setAvator(dateinfo.getString("avatar"));
							    
							    sp.player.setnickname(dateinfo.getString("real_name"));
							    
							    nickname.setText(sp.player.userinfo_name);
							    phone.setText(sp.player.userinfo_phone);
								
						}else if(type.equals("saveuserinfo")){
							Toast.makeText(context, "保存个人资料成功", Toast.LENGTH_SHORT).show();
							  // The nickname comes from the edited field, not the reply; then
							  // mainface.fqkeyback and fqresume are called in that order.
							  sp.player.setnickname(nickname.getText().toString());
							  
							  mainface.fqkeyback();
							  mainface.fqresume();
						}
						
						
					}else{
						Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
					}
				}catch (Exception e) {
					Toast.makeText(context, "未知错误", Toast.LENGTH_SHORT).show();
				}
			}
			
			public void handlererror(){
				
			}
        });
	}
	
	/**
	 * Downloads the bitmap at url off the main thread and posts it as message what 1. The handler
	 * ignores a null bitmap.
	 */
	private class ReceiveThread extends Thread{

		  String url="";
		  ReceiveThread(String _url){
			  super();
			  url=_url;
		  }

        @Override
      public void run(){

        	Bitmap storebit=Utils.getBitMap(url);
        	
        	Message msg=new Message();
      		msg.what=1;
      		msg.obj=storebit;
      		handler.sendMessage(msg);
        	
      }
    }
	
	/**
	 * Created while Userinfo is constructed, so its messages are handled on that thread's looper
	 * and can touch views.
	 */
	public Handler handler=new Handler(){
		public void handleMessage(Message msg){
			
			if(msg.what==1){
				
				Bitmap bitmap=(Bitmap) msg.obj;
				if(bitmap!=null&&sp.player!=null){
					
					sp.player.setAvatorbit(bitmap);
					avatar.setImageBitmap(Utils.toRoundCorner(sp.player.getAvatorbit(),sp.player.getAvatorbit().getWidth()/2));
				}
			}else if(msg.what==2){
				try {
					JSONTokener jsonParser = new JSONTokener((String)msg.obj);
					JSONObject person = (JSONObject) jsonParser.nextValue();

					int code=person.getInt("success");
			        
					String mesg=person.getString("message");
System.out.println("uploadmessage==="+mesg);
					
					if(code==1){
						
						String avatarurl=person.getString("avatar");
System.out.println("uploadavatar==="+avatarurl);

						sp.player.setAvator(avatarurl);
						
						ReceiveThread rt=new ReceiveThread(sp.player.getAvator());
						rt.start();
						
					}
					
				}catch (Exception e) {
					Toast.makeText(context, "上传头像错误", Toast.LENGTH_SHORT).show();
				}
			}
		}
	};



	/**
	 * Closes the dialog, then hands the reply text to handler as what 2, so parsing and UI updates
	 * run on the handler's thread. responseCode travels in arg1 but is never read.
	 */
	@Override
	public void onUploadDone(int responseCode, String message) {
		
		if(mProgressDialog!=null){
			mProgressDialog.dismiss();
			mProgressDialog=null;
		}

		Message msg=Message.obtain();
		msg.what=2;
		msg.arg1=responseCode;
		msg.obj=message;
		Userinfo.this.handler.sendMessage(msg);
		
	}

	@Override
	public void onUploadProcess(int uploadSize) {
		
		
	}

	/**
	 * Closes the dialog the same way as onUploadDone and reports the failure with a toast.
	 */
	@Override
	public void onError(int responseCode) {
		if(mProgressDialog!=null){
			mProgressDialog.dismiss();
			mProgressDialog=null;
		}
		Toast.makeText(context, "上传头像错误", Toast.LENGTH_SHORT).show();
		
	}
   
}
