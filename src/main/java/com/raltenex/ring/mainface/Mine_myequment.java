/*
 * Lists the user's devices. handlernet fetches the followed devices, copies them from
 * sp.equmentlist into a local list and appends one blank Obj_equment as the last row, which acts
 * as the add entry. Tapping that row opens MipcaActivityCapture for a result with request code
 * 100. Tapping any other row stores that device's details in sp.pararr and switches MainFace to
 * the device info layout. On success codes 1 and 0 the list is rebuilt with a fresh adapter.
 */
package com.raltenex.ring.mainface;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.raltenex.ring.Interface.OnComPlate;
import com.raltenex.ring.MipcaActivityCapture;
import com.raltenex.ring.PublicActivity;
import com.raltenex.ring.R;
import com.raltenex.ring.adapter.MyequmentAd;
import com.raltenex.ring.common.HandlerNet;
import com.raltenex.ring.common.SourcePanel;
import com.raltenex.ring.module.SilderListView;
import com.raltenex.ring.obj.Obj_equment;

import java.util.ArrayList;

import org.json.JSONObject;
import org.json.JSONTokener;

public class Mine_myequment {
	private MainFace mainface;
	private View v;
	private Context context;
	private SourcePanel sp;
	private SilderListView listview;
	private MyequmentAd listAdapter;
	/**
	 * After a load handled with code 1 or 0, holds the devices from sp.equmentlist plus one
	 * trailing placeholder, so its size is the device count plus one.
	 */
	private ArrayList<Obj_equment> equmentlist=new ArrayList<Obj_equment>();
	public Mine_myequment(MainFace mainface,Context context, SourcePanel sp, View v) {
		this.v = v;
		this.context = context;
		this.sp = sp;
		this.mainface=mainface;
		listview=(SilderListView) v.findViewById(R.id.myequmentlistview);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The placeholder is always last, so size()-1 picks it. Before the first load the
				// list is empty and there are no rows to tap.
				if(position==equmentlist.size()-1){
					//添加,打开二维码
					Intent intent = new Intent();
					intent.setClass(context,MipcaActivityCapture.class);
		            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		            ((PublicActivity) context).startActivityForResult(intent,100);
					return;
				}
				//详细页面
				sp.pararr=new String[]{"myequmentinfo",equmentlist.get(position).equmentnum,equmentlist.get(position).username,equmentlist.get(position).avatar};
				mainface.turnto(R.layout.mine_myequment_info);
			}});
		handlernet();
	}
	
	public void handlernet() {
		// The request URL carries sp.headsend and the player's token as query parameters.
		HandlerNet net = new HandlerNet(context.getString(R.string.service_url)
				+ "/userFollow/myFollow?" + sp.headsend + "&header[token]="
				+ sp.player.getToken(), context, "正在获取设备");
		net.setcomlistener(new OnComPlate() {
			@Override
			public void handlererror() {
			}
			@Override
			public void complate(Object result) {
				try {
					JSONTokener jsonParser = new JSONTokener(
							result.toString());
					JSONObject person = (JSONObject) jsonParser.nextValue();
					// Code 1 means a device list and code 0 means none; any other code leaves the
					// list as it was.
					int code = person.getInt("success");
					String message = person.getString("message");
					System.out.println(message);
					if (code == 1) {
						//显示有数据
						sp.handlerequmentlist(person.getJSONArray("myFollow"));
						equmentlist.clear();
						for(int i=0;i<sp.equmentlist.size();i++){
							equmentlist.add(sp.equmentlist.get(i));
						}
						Obj_equment addobj=new Obj_equment();
						equmentlist.add(addobj);
						Log.d("ck", equmentlist.toString());
						listAdapter=new MyequmentAd(Mine_myequment.this, context, equmentlist,sp);
						listview.setAdapter(listAdapter);
					}else{
						if(code==0){
							// With no devices, the shared list and current device are cleared as
							// well, leaving only the add row.
							sp.equmentlist.clear();
							sp.currentequmentobj=null;
							equmentlist.clear();
							Obj_equment addobj=new Obj_equment();
							equmentlist.add(addobj);
							listAdapter=new MyequmentAd(Mine_myequment.this, context, equmentlist,sp);
							listview.setAdapter(listAdapter);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					// getInt and getString throw when "success" or "message" is missing, and those
					// errors land here.
					Toast.makeText(context, "未知错误", Toast.LENGTH_SHORT).show();
				}
			}});
	}

}
