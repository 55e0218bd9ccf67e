/*
 * Drives a device-profile screen: it loads a device owner's details and emergency contacts from
 * the service, lets the user edit them, and submits them as a bind or an edit request. The
 * constructor wires the views and fires the first "getequmentinfo" request. handlernet then chains
 * follow-up requests by type string: a save leads to a refresh of the followed-device list, and a
 * contact delete leads to a reload of the contact list. Avatar changes come in through
 * handlerphoto, are uploaded by UploadAvatar and report back through avatarhandler, which also
 * receives images downloaded by ReceiveThread.
 */
package com.raltenex.ring.mainface;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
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
import com.raltenex.ring.obj.Obj_toucher;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Serves as the click listener for every tappable view it sets up and as the upload listener for
 * avatar uploads, so onClick and the upload callbacks are all dispatched to this object.
 */
public class Mine_myequmentinfo implements View.OnClickListener,UploadAvatar.OnUploadProcessListener {
	private View v;
	private Context context;
	private SourcePanel sp;
	private String equmentnum="";//设备号
	private String nicheng="";//昵称
	private ImageView avatar;//头像
	private LinearLayout avatarview;//头像
    private EditText nichengtxt;//昵称
	private String username="";//用户姓名
	private EditText usernametxt;//姓名
	private String userheight="";
	private EditText userheighttxt;//身高
	private String userweight="";
	private EditText userweighttxt;//体重
	private String useroldill="";
	private EditText useroldilltxt;//个人病史
	private LinearLayout brithday;//生日
	private String userphone="";
	private EditText userphonetxt;//联系电话
	private LinearLayout addtouchbtn;//添加联系人按钮
	private Button surebtn;//提交按钮
	
	private String sex="";//性别
	private TextView sexlabel;//性别
	private LinearLayout sexbtn;//性别
	
	private CheckBox touchbtn1;
	private CheckBox touchbtn2;
	private LinearLayout listview;//联系人列表
	private TextView brithdaylabel;//生日
	/**
	 * Emergency contacts as last loaded. A row's position in this list is the tag its delete icon
	 * carries, so inittouchuser must rebuild the rows whenever the list is replaced.
	 */
	private ArrayList<Obj_toucher> toucherlist=new ArrayList<Obj_toucher>();
	private JSONArray toucherarr=null;
	private String ename;//设备姓名
	private String ebirthday;//设备生日
	private String eheight;//设备身高
	private String eweight;//设备体重
	private String efil;//设备病史
	private String ephone;//设备电话
	private String gender;//设备性别
	/**
	 * Scratch text for the height and weight focus listeners, holding the field value with or
	 * without its unit suffix.
	 */
	private String heightstr="";
	private String weightstr="";
	private AlertDialog ad;
	private DatePicker calendar;
	/**
	 * Holds the birthday chosen in the picker or parsed from the server value, and is set to 0
	 * when the server has no birthday.
	 */
	private long seltime;//选择的时间
	private ProgressDialog mProgressDialog;
	/**
	 * Choices for the sex picker; showlist maps a tapped row index back into this array.
	 */
	private String[] sexarr={"男","女"};
	private MainFace mainface;
	private String eavatar;
	private TextView camerabtn;
	private TextView photobtn;
	private TextView cancelbtn;
	private ButtomToWindow checkphoto;
	public Mine_myequmentinfo(MainFace _mainface,Context _context,SourcePanel _sp,View _v){
		 v=_v;
		 context=_context;
	     sp= _sp;
	     mainface=_mainface;
		 // Default used until the server reply supplies a gender, and sent as is if that reply
		 // never arrives.
		 sex="男";
		 // pararr[0] is the mode, and "myequmentinfo" means edit rather than bind. pararr[1] is
		 // the device code, pararr[2] the nickname and pararr[3] the avatar URL. Indexes 2 and 3
		 // are optional. For the code and the nickname, the literal text "null" counts as empty.
		 equmentnum=sp.pararr[1];
		 if(equmentnum==null||equmentnum.equals("null"))equmentnum="";
		 if(sp.pararr.length>2)
		 nicheng=sp.pararr[2];
		 if(nicheng==null||nicheng.equals("null"))nicheng="";
		 if(sp.pararr.length>3)
			 eavatar=sp.pararr[3];
         brithday=(LinearLayout)v.findViewById(R.id.relateduserinfo_brithday);
         addtouchbtn=(LinearLayout)v.findViewById(R.id.item_addtouchbtn);
         avatarview=(LinearLayout)v.findViewById(R.id.equmentavatarview);
         sexbtn=(LinearLayout)v.findViewById(R.id.sexbtn);
         sexlabel=(TextView)v.findViewById(R.id.sexlabel);
         sexbtn.setOnClickListener(this);
         avatar=(ImageView)v.findViewById(R.id.equmentavatar);
         // The avatar is downloaded on a background thread only when a non-empty URL was passed
         // in; otherwise the layout's default image stays.
         if(eavatar!=null&&!eavatar.equals("")){
        	 ReceiveThread rt=new ReceiveThread(eavatar);
            rt.start();
         }
         avatarview.setOnClickListener(this);
         addtouchbtn.setOnClickListener(this);
         brithday.setOnClickListener(this);
         brithdaylabel=(TextView)v.findViewById(R.id.relateduserinfo_brithlable);
         touchbtn1=(CheckBox)_v.findViewById(R.id.relateduserinfo_yes);
         touchbtn2=(CheckBox)_v.findViewById(R.id.relateduserinfo_no);
         // Keeps exactly one of the two boxes checked. Checking touchbtn1 unchecks touchbtn2,
         // whose listener then calls touchbtn1.setChecked(true); touchbtn1 is already checked, so
         // no further callback fires and the loop stops. Unchecking either box re-checks the
         // other.
         touchbtn1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
   			@Override
   			public void onCheckedChanged(CompoundButton buttonView,
   					boolean isChecked) {
   				if(isChecked){
   					touchbtn2.setChecked(false);
   				}else{
   					touchbtn2.setChecked(true);
   				}
   				
   			}});
         touchbtn2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
        	@Override
        	public void onCheckedChanged(CompoundButton buttonView,
        	boolean isChecked) {
             if(isChecked){
        	 touchbtn1.setChecked(false);
        	}else{
        	 touchbtn1.setChecked(true);
        	  }
        	 }});
         nichengtxt=(EditText)v.findViewById(R.id.relateduserinfo_nicheng);
         nichengtxt.setText(nicheng);
         usernametxt=(EditText)v.findViewById(R.id.relateduserinfo_name);
         userheighttxt=(EditText)v.findViewById(R.id.relateduserinfo_heigh);
         // Shows the unit only while the field is not being edited. For example, "170" becomes
         // "170cm" on losing focus and goes back to "170" on gaining it. The save handler strips
         // "cm" for the same reason.
         userheighttxt.setOnFocusChangeListener(new View.OnFocusChangeListener(){

			@Override
			public void onFocusChange(View view, boolean hasFocus) {
                if(!hasFocus){
                	heightstr=userheighttxt.getText().toString();
                	userheighttxt.setText(heightstr+"cm");
                }else{
                	heightstr=userheighttxt.getText().toString();
                	heightstr=heightstr.replace("cm", "");
                	userheighttxt.setText(heightstr);
                }
			}
        	 
         });
         
         userweighttxt=(EditText)v.findViewById(R.id.relateduserinfo_weight);
         // Same suffix handling as height, using "kg".
         userweighttxt.setOnFocusChangeListener(new View.OnFocusChangeListener(){

			@Override
			public void onFocusChange(View view, boolean hasFocus) {
                if(!hasFocus){
                	weightstr=userweighttxt.getText().toString();
                	userweighttxt.setText(weightstr+"kg");
                }else{
                	weightstr=userweighttxt.getText().toString();
                	weightstr=weightstr.replace("kg", "");
                	userweighttxt.setText(weightstr);
                }
			}
        	 
         });
         
         useroldilltxt=(EditText)v.findViewById(R.id.relateduserinfo_old);
         userphonetxt=(EditText)v.findViewById(R.id.relateduserinfo_phone);
         surebtn=(Button)v.findViewById(R.id.relateduserinfo_savebtn);
         surebtn.setOnClickListener(this);
         
         listview=(LinearLayout)v.findViewById(R.id.toucher_listview);
         // First request for the screen. Its reply is handled in handlernet under
         // "getequmentinfo", which fills every field and the contact list.
         String sendurl=context.getString(R.string.service_url)+"/user/ProductInfo?"+sp.headsend+"&header[token]="+sp.player.getToken()+"&code="+equmentnum;
		 handlernet("getequmentinfo",sendurl,"正在获取设备信息");
	}
	
	/**
     * 初始化紧急联系人列表
     */
    private void inittouchuser(){
           // Clears the old rows first so that a reload does not append duplicates.
           listview.removeAllViews();
	       for(int i=0;i<toucherlist.size();i++){
	    	   Obj_toucher obj=toucherlist.get(i);
	    	   LinearLayout item=(LinearLayout) ((PublicActivity) context).getLayoutInflater().inflate(R.layout.item_touch, null);
	    	   TextView nametxt=(TextView) item.findViewById(R.id.touch_name);
	    	   nametxt.setText(obj.username);
	    	   TextView numtxt=(TextView) item.findViewById(R.id.touch_equmentnum);
	    	   numtxt.setText(obj.phonenum);
	    	   ImageView control=(ImageView) item.findViewById(R.id.touch_controlbtn);
	    	   // The row index is the tag that the delete branch of onClick parses to find the
	    	   // contact in toucherlist.
	    	   control.setTag(i);
	    	   control.setOnClickListener(this);
	    	   
	    	   listview.addView(item);
	       }
          
    }
    /**
     * 网络访问
     */
    private void handlernet(final String type,String url,String notice) {
 		 // Sends one request and routes the JSON reply by type. A "success" value of 1 means the
 		 // call worked; any other value is treated as a failure, whose "message" is shown, except
 		 // for getequmentinfo. Each success branch either updates the screen or calls handlernet
 		 // again with the next type.
 		 HandlerNet net=new HandlerNet(url,context,notice);
 		 net.setcomlistener(new OnComPlate() {
 			@Override
 			public void complate(Object result) {
 				   try {
 					  JSONTokener jsonParser = new JSONTokener(result.toString());
 					  JSONObject person = (JSONObject) jsonParser.nextValue();
 					  int code=person.getInt("success");
 					  String message=person.getString("message");
 					  System.out.println(message);
 					  if(code==1){
 						  // Bind and edit share this step: on success they both refresh the user's
 						  // followed-device list so other screens see the change.
 						  if(type.equals("addequment")||type.equals("editequment")){
 							 String sendurl=context.getString(R.string.service_url)+"/userFollow/myFollow?"+sp.headsend+"&header[token]="+sp.player.getToken();
 							 handlernet("reflushequment",sendurl,"绑定成功,正在刷新设备信息");
 						  }else if(type.equals("reflushequment")){
 							 JSONArray equmentlist= person.getJSONArray("myFollow");
 							 sp.handlerequmentlist(equmentlist);
 							 // Leaves this screen once the device list has been replaced.
 							 mainface.fqkeyback();
 							 Toast.makeText(context, "刷新成功", Toast.LENGTH_SHORT).show();
 						  }else if(type.equals("getequmentinfo")){
 							 JSONObject equmentjson=person.getJSONObject("info");
 							 ename=equmentjson.getString("name");
 							 if(ename==null||ename.equals("null"))ename="";
 							 ebirthday=equmentjson.getString("birthday");
 							 // "0" marks a missing birthday. Absent height and weight also become
 							 // "0", so the fields show "0cm" and "0kg" rather than "nullcm".
 							 if(ebirthday==null||ebirthday.equals("null")||ebirthday.equals(""))ebirthday="0";
 							 eheight=equmentjson.getString("height");
 							 if(eheight==null||eheight.equals("null"))eheight="0";
 							 eweight=equmentjson.getString("weight");
 							 if(eweight==null||eweight.equals("null"))eweight="0";
 							 efil=equmentjson.getString("casehistory");
 							 if(efil==null||efil.equals("null"))efil="无";
 							 ephone=equmentjson.getString("mobile");
 							 if(ephone==null||ephone.equals("null"))
 							 ephone="";
 							 gender=equmentjson.getString("gender");
 							 if(gender==null||gender.equals("null"))
 								 gender="男";
 							 sexlabel.setText(gender);
 							 sex=gender;
 							 usernametxt.setText(ename);
 							 userheighttxt.setText(eheight+"cm");
 							 useroldilltxt.setText(efil);
 							 userweighttxt.setText(eweight+"kg");
 							 userphonetxt.setText(ephone);
 							 System.out.println("ebirthday="+ebirthday);
 							 if(!ebirthday.equals("0")){
 							   // The server birthday is in seconds, so it is multiplied by 1000 to
 							   // get the milliseconds the formatter expects.
 							   brithdaylabel.setText(Utils.getDateToString(Long.parseLong(ebirthday)*1000,"yyyy-MM-dd"));
 							   seltime=Utils.getStringToDate(ebirthday);
 							 }else{
 								 seltime=0;
 							 }
 							 // The info reply also carries the contact list, so no separate
 							 // contact request is needed on success.
 							 toucherarr=person.getJSONArray("list");
 							 toucherlist.clear();
 							 for(int i=0;i<toucherarr.length();i++){
 								 JSONObject toucherjson=toucherarr.getJSONObject(i);
 								 Obj_toucher toucher=new Obj_toucher();
 								 toucher.id=toucherjson.getString("id");
 								 toucher.username=toucherjson.getString("name");
 								 toucher.phonenum=toucherjson.getString("mobile");
 								 toucherlist.add(toucher);
 							 }
 							 inittouchuser();
 						  }else if(type.equals("deltoucher")){
 							  // After a delete, the contact list is fetched again and the
 							  // gettoucher branch rebuilds the rows.
 							  String sendurl=context.getString(R.string.service_url)+"/relation/list?"+sp.headsend+"&header[token]="+sp.player.getToken()+"&code="+equmentnum;
 							  handlernet("gettoucher",sendurl,"删除成功,正在更新紧急联系人");
 						  }else if(type.equals("gettoucher")){
 							  toucherarr=person.getJSONArray("list");
 							  toucherlist.clear();
							  for(int i=0;i<toucherarr.length();i++){
								 JSONObject toucherjson=toucherarr.getJSONObject(i);
								  Obj_toucher toucher=new Obj_toucher();
								  toucher.id=toucherjson.getString("id");
								  toucher.username=toucherjson.getString("name");
								  toucher.phonenum=toucherjson.getString("mobile");
								  toucherlist.add(toucher);
							  }
							 
								inittouchuser();
						  }
 					  }else if(type.equals("getequmentinfo")){
 						  String sendurl=context.getString(R.string.service_url)+"/relation/list?"+sp.headsend+"&header[token]="+sp.player.getToken()+"&code="+equmentnum;
  						  handlernet("gettoucher",sendurl,"正在获取紧急联系人");
 					  }else{
 						 Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
 						 // A failed refresh still leaves the screen, after showing the server
 						 // message.
 						 if(type.equals("reflushequment")){
 							mainface.fqkeyback();
 						 }
 					  }
 					  
 					  
 				   }catch(Exception e){
 					   
 				   }
 			}
 			@Override
 			public void handlererror() {
 			}
 		});
 	}
    /**
     * 列表选择
     */
    private void showlist(String[] selitemarr){
    	  // Builds one tappable row per non-empty entry and shows them in a dialog. The result
    	  // goes straight into sex and sexlabel.
    	  View vp=View.inflate(context, R.layout.picker_listview,null);
    	  LinearLayout pickerlist =(LinearLayout)vp.findViewById(R.id.picker_listview);
		  for(int i=0;i<selitemarr.length;i++){
			  // Empty or null entries are skipped, but the remaining rows keep their original
			  // index as their tag, so the mapping into the array stays correct.
			  if(selitemarr[i]!=null&&!selitemarr[i].equals("")){
		    	   LinearLayout item=(LinearLayout) ((PublicActivity) context).getLayoutInflater().inflate(R.layout.item_sel, null);
		           TextView itemtxt=(TextView)item.findViewById(R.id.item_sel_txt);
		           itemtxt.setText(selitemarr[i]);
		           item.setTag(i);
		           item.setOnClickListener(new View.OnClickListener(){
		        		 @Override
		        		 public void onClick(View v) {
		        			String tag=String.valueOf(v.getTag());
		        			int key=Integer.parseInt(tag);
		        			// The tag indexes sexarr, not selitemarr. The only caller passes
		        			// sexarr, so labels and stored values line up.
		        			sex=sexarr[key];
		        			sexlabel.setText(sex);
		        			ad.dismiss();
		        		 }
		        	 });
			           pickerlist.addView(item);
			  }
		  }
		  // Stored in the field so that a row's click handler can dismiss the dialog.
		  ad=new AlertDialog.Builder(context)
		  .setTitle("请选择性别")
		  .setView(vp)
		  .show();
    }
	@Override
	public void onClick(View v) {
        if(v==brithday){
        	 View vp=View.inflate(context, R.layout.picker_day,null);
        	 calendar =(DatePicker)vp.findViewById(R.id.seltimepicker);
        	  ad=new AlertDialog.Builder(context)
			  .setTitle("选择日期")
			  .setView(vp)
			  .setPositiveButton("设置",  new DialogInterface.OnClickListener()  {  
		                public void onClick(DialogInterface dialog, int whichButton)  {    
		                    /** 
		                     * 此处执行选择完时间后的操作 
		                     */
		                	String monthstr=String.valueOf(calendar.getMonth()+1);
		            		// DatePicker months are zero-based, so one is added. Values below 9
		            		// become single digits after that and get a leading zero; for example
		            		// month 3 becomes "04", while month 9 becomes "10".
		            		if(calendar.getMonth()<9){
		            			monthstr="0"+monthstr;
		            		}
		            		String daystr=String.valueOf(calendar.getDayOfMonth());
		            		// Pads days 1 to 9, so day 5 becomes "05".
		            		if(calendar.getDayOfMonth()<10){
		            			daystr="0"+daystr;
		            		}
		            		String timestr=calendar.getYear()+"-"+monthstr+"-"+daystr;
		            		seltime=Utils.getStringToDate(calendar.getYear()+"年"+monthstr+"月"+daystr+"日");
		                	// The dashed label text is what the save request later sends as the
		                	// birthday.
		                	brithdaylabel.setText(timestr);
		                    
		                }})
				  .setNegativeButton("取消", null)
				  .show();
        }else if(v==sexbtn){
        	showlist(sexarr);
        }else if(v==surebtn){
        	//保存
        	username=usernametxt.getText().toString();
        	// Strips the unit suffixes that the focus listeners may have added, so only the number
        	// is sent.
        	userheight=userheighttxt.getText().toString();
        	userheight=userheight.replace("cm", "");
        	userweight=userweighttxt.getText().toString();
        	userweight=userweight.replace("kg", "");
        	useroldill=useroldilltxt.getText().toString();
        	userphone=userphonetxt.getText().toString();
        	nicheng=nichengtxt.getText().toString();
        	// Only name and height are required. Weight, phone, history and nickname may be sent
        	// empty.
        	if(username.equals("")){
        		Toast.makeText(context, "请输入姓名", Toast.LENGTH_SHORT).show();
        	}else if(userheight.equals("")){
        		Toast.makeText(context, "请输入身高", Toast.LENGTH_SHORT).show();
        	}else{
            	try {
            		String actiontype="addequment";
            		String actionurl="/user/bound?";
            		// The mode in pararr[0] chooses the endpoint and the reply type:
            		// "myequmentinfo" edits an existing binding; anything else binds a new one.
            		if(sp.pararr[0].equals("myequmentinfo")){
               		 actiontype="editequment";
               		 actionurl="/user/editBound?";
            		}
					// User-typed values are URL-encoded as UTF-8. The birthday is taken as
					// displayed in the label, and the code and user id are inserted as they are.
					String sendurl=context.getString(R.string.service_url)+actionurl+sp.headsend+
							"&code="+equmentnum+"&nickname="+URLEncoder.encode(nicheng,"utf-8")+"&name="+URLEncoder.encode(username,"utf-8")+
							"&height="+URLEncoder.encode(userheight,"utf-8")+"&weight="+URLEncoder.encode(userweight,"utf-8")+"&mobile="+URLEncoder.encode(userphone,"utf-8")+"&casehistory="+URLEncoder.encode(useroldill,"utf-8")+
							"&birthday="+brithdaylabel.getText().toString()+
							"&userid="+sp.player.getUserid()+
							"&gender="+URLEncoder.encode(sex,"utf-8")+
							"&header[token]="+sp.player.getToken();//向服务器发送的命令
					//发送网络请求
					handlernet(actiontype,sendurl,"正在提交信息");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
        	}
        	
        }else if(v==addtouchbtn){
        		LinearLayout view=(LinearLayout) ((PublicActivity) context).getLayoutInflater().inflate(R.layout.alert_addtoucher, null);
        		  final EditText nametxt=(EditText) view.findViewById(R.id.addtoucher_name);
        		  final EditText phonetxt=(EditText) view.findViewById(R.id.addtoucher_phone);
        		  // This local dialog shadows the ad field. Its reply is parsed inline instead of
        		  // in handlernet, and on success it hands over to handlernet("gettoucher") to
        		  // reload the list.
        		  AlertDialog ad=new AlertDialog.Builder(context).setTitle("添加联系人")
                          .setIcon(android.R.drawable.ic_dialog_info)
                          .setView(view)
                          .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialog, int which) {
                            	  try {
                            		  HandlerNet net=new HandlerNet(context.getString(R.string.service_url)+"/relation/add?"+sp.headsend+"&header[token]="+sp.player.getToken()+"&code="+equmentnum+
                                      		  "&name="+URLEncoder.encode(nametxt.getText().toString(),"utf-8")+"&mobile="+URLEncoder.encode(phonetxt.getText().toString(),"utf-8"),context,"正在提交信息");
                            		  net.setcomlistener(new OnComPlate(){
                            				@Override
                            				public void complate(
                            						Object result) {
                            					try {
                            						JSONTokener jsonParser = new JSONTokener(result.toString());
                            						JSONObject person = (JSONObject) jsonParser.nextValue();
                            						// Same success convention as handlernet. Failures
                            						// show the server message, parse errors show a
                            						// generic toast, and transport errors show a
                            						// system-error toast.
                            						int code=person.getInt("success");
                            						String message=person.getString("message");
                            						System.out.println(message);
                            						if(code==1){
                            							String sendurl=context.getString(R.string.service_url)+"/relation/list?"+sp.headsend+"&header[token]="+sp.player.getToken()+"&code="+equmentnum;//向服务器发送的命令
                        								handlernet("gettoucher",sendurl,"添加成功,正在更新紧急联系人");
                            						}else{
                            							Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                            						}
                            					}catch(Exception e){
                            						Toast.makeText(context, "未知错误", Toast.LENGTH_SHORT).show();
                            					}
                            				}
                            				@Override
                            				public void handlererror() {
                            					Toast.makeText(context, "系统错误", Toast.LENGTH_SHORT).show();
                            				}
                                  
                            			});
									} catch (UnsupportedEncodingException e) {
										e.printStackTrace();
									}
                            	  
                                  // 点击"确认"后的操作
                              }
                          })
                        .create();
                  ad.show();
            
        }else if(v==avatarview){
        	((PublicActivity) context).handleravatar(9);
        }else{
   		    // Any clicked view not matched above is treated as a contact delete icon, whose tag is
   		    // its row index from inittouchuser.
   		    final String tag=String.valueOf(v.getTag());
		    final int key=Integer.parseInt(tag);
		    AlertDialog.Builder builder = new AlertDialog.Builder(context);   
		    builder.setTitle("删除联系人");   
		    builder.setMessage("是否确定删除？").setPositiveButton("删除", new DialogInterface.OnClickListener() {  
		         public void onClick(DialogInterface dialog, int which) {
		        	    // The contact is looked up when the user confirms, using the index the row
		        	    // had when the list was last built.
		        	    Obj_toucher obj=toucherlist.get(key);
		        	 	String sendurl=context.getString(R.string.service_url)+"/relation/del?"+sp.headsend+"&header[token]="+sp.player.getToken()+"&code="+equmentnum+"&id="+obj.id;//向服务器发送的命令
						//发送网络请求
						handlernet("deltoucher",sendurl,"正在删除紧急联系人");
		         }
		    }).setNegativeButton("取消", null).show();
        }
	}
	 public void handlerphoto(Bitmap pic) {
		 	if(pic!=null){
			 // A corner radius of half the width draws the bitmap as a circle when it is square.
			 // The image is shown before the upload finishes.
			 avatar.setImageBitmap(Utils.toRoundCorner(pic,pic.getWidth()/2));
		 	}
			// The bitmap is saved to a file first because the uploader sends a file path under the
			// form field "avatar", with the token and device code as extra parameters.
			String filepath=Utils.savePic(pic, context);
			UploadAvatar uploadUtil = UploadAvatar.getInstance();
		    uploadUtil.setOnUploadProcessListener(this);
		    try {

					Map<String, String> params =  new HashMap<String, String>();
					params.put("header[auth_key]", "YOUR_AUTH_KEY");
					params.put("header[token]", sp.player.getToken());
					params.put("code", equmentnum);
					uploadUtil.uploadFile(filepath,"avatar", context.getString(R.string.service_url)+"/user/codeAvatar", params);
					
			
	            // The dialog is created only when none is showing. onUploadDone and onError
	            // dismiss it and null it, so the next upload can show a fresh one.
	            if (mProgressDialog == null) {
	                mProgressDialog =new ProgressDialog(context);
	                mProgressDialog.setCancelable(false);
	                mProgressDialog.setMessage("正在上传头像");
	                mProgressDialog.show();
	            }
		    } catch (Exception e) {
		            e.printStackTrace();
		    }
	}
	    
	    /**
	     * Message codes: 1 carries a downloaded Bitmap from ReceiveThread, 2 carries the upload
	     * reply JSON, and 0 signals an upload error. A Handler built without a Looper binds to the
	     * thread that created this object, so the view updates run there.
	     */
	    public Handler avatarhandler = new Handler()
		  {
		    @Override
		    public void handleMessage(Message msg)
		    {
		      // A null bitmap from a failed download is ignored, and the current image stays.
		      if (msg.what == 1){
		    	  Bitmap avatarbitmap=(Bitmap) msg.obj;
		    	  if(avatarbitmap!=null)
		    	  avatar.setImageBitmap(Utils.toRoundCorner(avatarbitmap, avatarbitmap.getWidth()/2));
		    	   }else if(msg.what==2){
		    		
		    		   try {
			   		        JSONTokener jsonParser = new JSONTokener((String)msg.obj);
			   				JSONObject person = (JSONObject) jsonParser.nextValue();
			   				int code=person.getInt("success");
			   				String message=person.getString("message");
			   				if(code==1){
			   				  // The server's stored copy is downloaded again, so the view shows
			   				  // the avatar at the URL the server returned.
			   				  String avatarurl=person.getString("avatar");
			   				  System.out.println("uploadavatar==="+avatarurl);
			   				  Toast.makeText(context, "上传头像成功", Toast.LENGTH_SHORT).show();
			   				  ReceiveThread rt=new ReceiveThread(avatarurl);
			   		          rt.start();
			   				}else{
			   				 Toast.makeText(context, "上传头像失败", Toast.LENGTH_SHORT).show();
			   				}
			   			}
			   			catch (Exception e) {
			   			}
		    	   }else if(msg.what==0){
		    		   Toast.makeText(context, "上传头像失败", Toast.LENGTH_SHORT).show();
	    	   }
		  }};

	@Override
	public void onUploadDone(int responseCode, String result) {
		  
		    // The dialog is dismissed before the result is posted, and the reply is then parsed in
		    // avatarhandler under code 2.
		    if (mProgressDialog != null) {
		        mProgressDialog.dismiss();
		        mProgressDialog = null;
		    }
		     // Hands the result to avatarhandler instead of touching views here, so the parsing
		     // and the toasts run on the handler's thread.
		     Message msg = Message.obtain();
		     msg.what = 2;  
		     msg.arg1 = responseCode;  
		     msg.obj = result;
		     avatarhandler.sendMessage(msg);
		  
		
	}

	@Override
	public void onUploadProcess(int uploadSize) {
		// Progress is only logged; the dialog shows no percentage.
		System.out.println("uploadSize===="+uploadSize);
	}

	@Override
	public void onError(int responseCode) {
		// Same cleanup as onUploadDone, then code 0 makes the handler show the failure toast.
		if (mProgressDialog != null) {
	        mProgressDialog.dismiss();
	        mProgressDialog = null;
	    }
		
		  Message msg = Message.obtain();
		  msg.what = 0;  
		  avatarhandler.sendMessage(msg);
		
	}
	
	/**
	 * Downloads one bitmap off the handler's thread and posts it as message 1, even when the
	 * download returned null.
	 */
	private class ReceiveThread extends Thread{
  	  String url="";
  	  ReceiveThread(String _url){
  		  url=_url;
  	  }
  	  @Override
		public void run(){
  		   Bitmap bitmap=Utils.getBitMap(url);
  		   Message msg=new Message();
  		   msg.what=1;
  		   msg.obj=bitmap;
  		   avatarhandler.sendMessage(msg);
  	  }
	}

}
