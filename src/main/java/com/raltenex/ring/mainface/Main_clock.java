/*
 * Shows the reminder list of the selected device on a sliding list and opens the add, edit and
 * settings pages through MainFace. The constructor binds the views and wires the row click. Only
 * when a device is bound and selected does it attach the button listeners and call initlistview,
 * which fetches the list and rebuilds the adapter from the JSON reply. Row clicks and the add
 * button pass their data to the add page through sp.pararr before calling turnto.
 */
package com.raltenex.ring.mainface;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.raltenex.ring.Interface.OnComPlate;
import com.raltenex.ring.R;
import com.raltenex.ring.adapter.DellistAd;
import com.raltenex.ring.common.HandlerNet;
import com.raltenex.ring.common.SourcePanel;
import com.raltenex.ring.common.Utils;
import com.raltenex.ring.module.SilderListView;
import com.raltenex.ring.obj.Obj_clock;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Main_clock implements View.OnClickListener{
 	private Context context;
	private LinearLayout setting,addbtn;
	private SilderListView listview;
	private ArrayList<Obj_clock> clocklist=new ArrayList<Obj_clock>();
	private SourcePanel sp;
	private Intent intent=new Intent(); 
  	private View v;
	private MainFace mainface;
  	private DellistAd listAdapter;
	private AlertDialog ad;
	private String type="";
	public Main_clock(MainFace _mainface,Context _context,SourcePanel _sp,View _v){
  		this.v=_v;
  		this.context=_context;
  		this.sp=_sp;
 		this.mainface=_mainface;
		setting=(LinearLayout)v.findViewById(R.id.notice_setting);  
		addbtn=(LinearLayout)v.findViewById(R.id.notice_add);  
		listview=(SilderListView)v.findViewById(R.id.locallistview);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Obj_clock obj=clocklist.get(position);
  				// The edit payload has seven slots: mode, date, repeat, type, content, id and
  				// time. daystr and timestr hold seconds and are multiplied by 1000 to get
  				// milliseconds, so a timestr of "60" becomes 60000.
  				sp.pararr=new String[]{"edit",Utils.getDateToString(Long.parseLong(obj.daystr)*1000,"yyyy-MM-dd"),
						String.valueOf(obj.repeat),String.valueOf(obj.type),obj.infostr,String.valueOf(obj.id),Utils.getDateToString(Long.parseLong(obj.timestr)*1000,"HH:mm")};
 				mainface.turnto(R.layout.notice_add);
			}
		});
		// With no bound device, or no device chosen, only a toast is shown; the buttons stay inert
		// and nothing is loaded.
		if(sp.equmentlist.isEmpty()){
			Toast.makeText(context, "您尚未绑定任何设备", Toast.LENGTH_SHORT).show();
 		}else{
			if(sp.currentequmentobj==null){
				Toast.makeText(context, "请重新选择设备", Toast.LENGTH_SHORT).show();
			}else{
				setting.setOnClickListener(this);
				addbtn.setOnClickListener(this);
				initlistview();
			}
		}
  	}
   	public void initlistview(){
 		// The old rows are dropped and the adapter notified at once, so the list shows empty until
 		// the reply arrives. sp.currentequmentobj must be non-null, because its equmentnum goes
 		// into the URL.
 		clocklist.clear();
 		if(listAdapter!=null){
 			listAdapter.notifyDataSetChanged();
 		}
		HandlerNet  net=new HandlerNet(context.getString(R.string.service_url)
  				+"/remind/list?"+sp.headsend+"&header[token]="+sp.player.getToken()+"&code="+sp.currentequmentobj.equmentnum, context,"正在获取关爱提醒");
 		net.setcomlistener(new OnComPlate() {
			@Override
			public void complate(Object result) {
				try{
		  			JSONTokener jsonParser = new JSONTokener(result.toString());
					JSONObject person = (JSONObject) jsonParser.nextValue();
					int code =person.getInt("success");
 					String message=person.getString("message");
					// On success every item in list becomes an Obj_clock and a new DellistAd is
					// set; a parse error anywhere is swallowed without any message.
					if(code==1){
						JSONArray alertarr=person.getJSONArray("list");
 						for(int i=0;i<alertarr.length();i++){
							JSONObject alertobj=alertarr.getJSONObject(i);
							Obj_clock obj=new Obj_clock();
							obj.id=alertobj.getInt("id");
							obj.infostr=alertobj.getString("content");
							obj.type=alertobj.getInt("type");
							obj.repeat=alertobj.getInt("repeat");
							obj.daystr=alertobj.getString("date");
							obj.timestr=alertobj.getString("time");
							clocklist.add(obj);
						} 
						listAdapter=new DellistAd(sp,context,clocklist);
						listview.setAdapter(listAdapter);
					}else{
						Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
					}
				}catch (Exception e) { }
			}

  			// A network failure is ignored, and the list stays cleared.
  			@Override
			public void handlererror() {
			}
		});
	}
  
	@Override
	public void onClick(View v) {
		if(v==setting){
			mainface.turnto(R.layout.notice_settting);
		}else if(v==addbtn){
			// The add page gets a one-slot payload, which sets it apart from the seven-slot edit
			// payload.
			sp.pararr=new String[]{"add"};
			mainface.turnto(R.layout.notice_add);
		}
 	}
}
