/*
 * Lets the user type a new password twice and, once the first field is non-empty and both fields
 * match, sends it with the phone number held in SourcePanel to the modify-password endpoint. The
 * constructor binds the two fields and the submit button from the given view. A click validates
 * the input and calls handlernet, whose listener reads the JSON reply and acts on kind: with
 * "forget" it finishes the hosting PublicActivity, and with "editpw" it steps MainFace back two
 * pages.
 */
package com.raltenex.ring.mainface;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.raltenex.ring.Interface.OnComPlate;
import com.raltenex.ring.PublicActivity;
import com.raltenex.ring.R;
import com.raltenex.ring.common.HandlerNet;
import com.raltenex.ring.common.SourcePanel;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;
import org.json.JSONTokener;

public class Login_setpw implements View.OnClickListener{
  	private Context context;
 	private SourcePanel sp;
  	/**
  	 * The constructor always overwrites this default with its argument; the success path acts only
  	 * on "forget" or "editpw", and any other value just shows the toast.
  	 */
  	private String kind="forget";
  	private Button handlerup;
  	private EditText pw,pws;
  	private MainFace mainface;
  	public Login_setpw(MainFace _mainface,SourcePanel _sp,Context _context,View _v,String _type){
  		this.context = _context;
  		this.sp=_sp;
  		this.kind=_type;
  		this.mainface=_mainface;
  		this.handlerup=(Button)_v.findViewById(R.id.setpw_handlerup);
  		this.pw=(EditText)_v.findViewById(R.id.setpw_pw);
  		this.pws=(EditText)_v.findViewById(R.id.setpw_rpw);
  		handlerup.setOnClickListener(this);
  	}
  	@Override
  	public void onClick(View v) {
  		if(v==handlerup){
  	 		String password=pw.getText().toString();
  	 		String passwords=pws.getText().toString();
  	 		// An empty first field is rejected before the comparison, so two empty fields never
  	 		// reach the request.
  	 		if(password.length()==0){
  				Toast.makeText(context, "请输入密码", Toast.LENGTH_SHORT).show();
  	 		}else if(!password.equals(passwords)){
  	 			Toast.makeText(context, "两次输入的密码必须相同", Toast.LENGTH_SHORT).show();
  	 		}else{
  	 			try{
  	  				// Only the password is URL-encoded; sp.headsend and sp.setpwphone are appended
  	  				// exactly as they are.
  	  				handlernet("registe",context.getString(R.string.service_url)
  	  							+"/user/modifyPassword"+"?"+sp.headsend+"&phone="+sp.setpwphone+"&new_password="+URLEncoder.encode(password,"utf-8"),"正在提交信息");
  	 			}catch (UnsupportedEncodingException e) {
  	 				e.printStackTrace();
  	 			}
  	 		}
  		}
 	}
	private void handlernet(final String type,String url,String notice){
		HandlerNet  net=new HandlerNet(url, context, notice);
		net.setcomlistener(new OnComPlate() {
			@Override
			public void complate(Object result) {
	  			try{
		  			JSONTokener jsonParser = new JSONTokener(result.toString());
					JSONObject person = (JSONObject) jsonParser.nextValue();
					// A success value of 1 means accepted, and any other value shows the server's
					// message; a reply that is not a JSON object, or lacks success or message,
					// falls to the catch and its generic toast.
					int code =person.getInt("success");
					String message=person.getString("message");
					if(code==1){
						if(kind.equals("forget")){
							if(type.equals("registe")){
								((PublicActivity)context).finish();
							}
						}else if(kind.equals("editpw")){
							// The two calls pop two pages off the current tab's stack in MainFace.
							mainface.fqkeyback();
							mainface.fqkeyback();
						}
						Toast.makeText(context, "设置成功", Toast.LENGTH_SHORT).show();  
					}else{
						Toast.makeText(context, message, Toast.LENGTH_SHORT).show();  
					}
				}catch (Exception e) {
		  			Toast.makeText(context, "未知错误", Toast.LENGTH_SHORT).show();  
				}
			}
			@Override
			public void handlererror() {
				Toast.makeText(context, "系统错误", Toast.LENGTH_SHORT).show();
			}
		});
	}

}
