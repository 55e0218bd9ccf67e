/*
 * An Application subclass holding app-wide state shared across screens: the logged-in Player, the
 * user's device list with its current device, version info, and the header string prefixed to
 * login queries. handlerlogin parses the server's login JSON, fills the player and version fields,
 * and rebuilds the device list through handlerequmentlist. It then saves credentials to
 * SharedPreferences and opens PublicActivity with kind "main". handlerequmentlist keeps the
 * current device across reloads by matching ids.
 */
package com.raltenex.ring.common;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.raltenex.ring.PublicActivity;
import com.raltenex.ring.obj.Obj_bank;
import com.raltenex.ring.obj.Obj_equment;
import com.raltenex.ring.obj.Player;
import com.sina.weibo.sdk.auth.sso.SsoHandler;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/*用来传递数据,从该app打开的时候需要的数据*/
public class SourcePanel extends Application
{

	public LinearLayout head;
	public Obj_equment currentequmentobj;
	private SharedPreferences logininfo;
	public String[] pararr=new String[]{};
	public SsoHandler mSsoHandler;
	public ArrayList<Integer> colorarr=new ArrayList<Integer>();
	public ArrayList<Obj_bank> banklist=new ArrayList<Obj_bank>();//排行榜的列表
	public long lasttime=0;//上次用户按下按钮,防止多次连续按下的时间
	
	
	public String pointstr="";
	//用于显示数据的测量
	public String sSteps="";
	public String sStepsFreq="";
	public String datestr="";
	public String datetitle="";
	public String photopath="";//拍照成功后返回保存图片的路径
	
	public ArrayList<Obj_equment> equmentlist=new ArrayList<Obj_equment>();
	public int currentface=0;//0:正面  1,反面
	public Player player=null;//当前登录人的对象
	public String versionname="1.0";//当前手机app的版本号
	public String sversion="";//服务器上最新的版本号
	public String appurl="";//需要更新的URL地址
	public String phonenum="";//手机号
	public String setpwphone="";//设置密码用的手机号
	public String token="";
	public String client_type="android";//类型
	public String device_id="0";
	/**
	 * Login_qq and Login_sina place this text right after "/user/login?" in their request URLs.
	 */
	public String headsend="header[auth_key]=YOUR_AUTH_KEY";
	
	/*登陆处理返回的数据*/
	public void handlerlogin(String result,Context context,String username,String password,boolean iswx,String from)
	{
		// Preferences live in a private file named after the package name with "info" appended.
		logininfo=context.getApplicationContext().getSharedPreferences(context.getPackageName()+"info", Context.MODE_PRIVATE);
		try
		{
			JSONTokener jsonParser = new JSONTokener(result);
			JSONObject person = (JSONObject) jsonParser.nextValue();
			// A missing key makes getInt or getString throw, which lands in the catch and shows
			// "未知错误". Fields already set before the failing key, such as player, keep their new
			// values.
			int code=person.getInt("success");
			String message=person.getString("message");
			if(code==1)
			{
				JSONObject versionjson=person.getJSONObject("apptype");
				JSONObject androidjson=versionjson.getJSONObject("android");
				sversion=androidjson.getString("version");
				appurl=androidjson.getString("url");
				if(!appurl.startsWith("http://")&&!appurl.startsWith("https://"))
					appurl="http://"+appurl;
				
				player=new Player();
				player.setToken(person.getString("token"));
				player.setnickname(person.getString("real_name"));
				player.setUserid(person.getInt("user_id"));
				player.setAvator(person.getString("avatar"));
				player.userinfo_address=person.getString("address");
				player.setSysid(from);
				
				JSONArray jsonarr=person.getJSONArray("user_info");	
				handlerequmentlist(jsonarr);
				
				SharedPreferences.Editor editor=logininfo.edit();
				// Empty strings are not written, so logins that pass "" keep whatever username and
				// password were saved earlier.
				if(!username.equals(""))
					editor.putString("username",username);
				if(!password.equals(""))
					editor.putString("password", password);
				editor.commit();
				
				// With iswx false, the context must be a PublicActivity. Any other context throws
				// ClassCastException after the commit, which ends in the "未知错误" toast. The current
				// screen is finished before the new main screen starts.
				if(!iswx)
					((PublicActivity)context).finish();
				
				Intent pintent=new Intent();
				pintent.putExtra("kind", "main");						
				pintent.setClass(context, PublicActivity.class);
				context.startActivity(pintent);
			}
			else
			{
				Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			}
		} 
		catch (Exception e1)
		{
			Toast.makeText(context, "未知错误", Toast.LENGTH_SHORT).show();
		} 
	}
	
	/*处理用户的设备列表*/
	public void handlerequmentlist(JSONArray arr)
	{
		try
		{
			// The list is rebuilt from scratch, and objects from the previous list are not reused.
			equmentlist.clear();
			boolean ishas=false;
			for(int i=0;i<arr.length();i++)
			{
				JSONObject objjson=arr.getJSONObject(i);
				Obj_equment obje=new Obj_equment();
				obje.id=objjson.getInt("id");
				obje.avatar=objjson.getString("avatar");
				obje.nickname=objjson.getString("name");
				obje.username=objjson.getString("nickname");
				obje.gender=objjson.getString("gender");
				
				String birthdaystr=objjson.getString("birthday");
				// A JSON null read with getString arrives as the text "null". That value and an
				// empty value both become "0". Any other value is read as a long, and a
				// non-numeric one throws, leaving the list partly filled.
				if(birthdaystr.equals("null")||birthdaystr==null||birthdaystr.equals(""))
				{
					obje.birthday="0";
				}
				else
				{
					obje.birthday=Long.toString(objjson.getLong("birthday"));
				}
				
				obje.weight=objjson.getString("weight");
				obje.height=objjson.getString("height");
				obje.mobile=objjson.getString("mobile");
				obje.casehistory=objjson.getString("casehistory");
				obje.equmentnum=objjson.getString("code");
				
				
				// With a current device of id 7 and entries [3, 7, 9], the entry with id 7
				// replaces it and is marked selected. With no current device and entries [3, 9],
				// entry 3 becomes current, and later entries are compared against id 3.
				if(currentequmentobj!=null)
				{
					if(currentequmentobj.id==objjson.getInt("id"))
					{
						currentequmentobj=obje;
						obje.isselect=true;
						ishas=true;
					}
				}
				else
				{
					currentequmentobj=obje;
					obje.isselect=true;
					ishas=true;
				}
				
				equmentlist.add(obje);
			}
			// The current device is gone: the list is read again with none current, so the first becomes current.
			if(!ishas)
			{
				currentequmentobj=null;
				// The second pass starts with no current device, so its first entry is always
				// taken and the recursion goes one level deep. An empty array leaves both the list
				// and currentequmentobj empty.
				if(arr.length()>0)
					handlerequmentlist(arr);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	
}
