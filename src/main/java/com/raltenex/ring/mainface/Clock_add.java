/*
 * Drives the form that adds or edits a reminder for the selected device. The constructor fills the
 * form from sp.pararr in edit mode. The time dialog and the repeat list update the shared fields
 * date, time, st and reporttype, and the confirm button checks them and sends them through
 * HandlerNet. A non-repeating reminder (reporttype 0) needs st later than now, and this is checked
 * when a time is picked, when "不重复" is chosen and again on submit.
 */
package com.raltenex.ring.mainface;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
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

public class Clock_add implements View.OnClickListener{
	
	private View v;
	private Context context;
	private SourcePanel sp;
	private LinearLayout timebtn;
	private LinearLayout repartbtn;
	private TextView labeltime;
	private TextView labelrepart;
	private EditText content;
	private Button surebtn;
	/**
	 * The array index is the repeat code: it is stored in reporttype, sent as repeat= and used to
	 * look the label back up, so reordering the entries changes what the server receives.
	 */
	private String[] repartarr ={"不重复","按天重复","按周重复","按月重复","按年重复"};
	private AlertDialog ad;
	private DatePicker calendar;
	private TimePicker timepicker;
	private LinearLayout listview;
	private TextView labelinfo;
	/**
	 * st holds the chosen time as date value plus milliseconds. In edit mode it starts at the
	 * reminder's own date and time; otherwise it stays 0.0 until a time is picked in the dialog,
	 * so a non-repeating reminder counts as past until then.
	 */
	private double st = 0.0;
	private int reporttype = 0;
	private String diynoticeinfo="";
	/**
	 * Once picked in the dialog, date is yyyy-MM-dd and time is HH:mm; while either is empty,
	 * submit is blocked.
	 */
	private String date = "";
	private String time = "";
	private MainFace mainface;
	public Clock_add(MainFace _mainface, Context _context, SourcePanel _sp, View _v){
		v = _v;
		mainface = _mainface;
		context = _context;
		sp = _sp;
		timebtn = (LinearLayout) v.findViewById(R.id.clock_time);
		repartbtn = (LinearLayout) v.findViewById(R.id.clock_repart);
		labeltime = (TextView) v.findViewById(R.id.clock_time_label);
		labelrepart = (TextView) v.findViewById(R.id.clock_repart_label);
		content = (EditText) v.findViewById(R.id.clock_content);
		surebtn = (Button) v.findViewById(R.id.clock_handlerup);
		
		// Edit mode reads [1] date, [2] repeat index, [4] content, [5] reminder id for the edit
		// URL and [6] time. A repeat index outside 0 to 4 throws when the label is looked up.
		if(sp.pararr[0].equals("edit")){
			date = sp.pararr[1];
			time = sp.pararr[6];
			labeltime.setText(date + " " + time);
			// time needs a two-digit hour before the colon: "08:30" adds (8*3600 + 30*60)*1000 =
			// 30600000 ms to the date value. The largest sum, for 23:59, is 86340000 and fits in
			// an int.
			st = Utils.getStringToDate(date) + (Integer.parseInt(time.substring(0, 2))*3600+Integer.parseInt(time.substring(3))*60)*1000;
			reporttype = Integer.parseInt(sp.pararr[2]);
			labelrepart.setText(repartarr[reporttype]);
			content.setText(sp.pararr[4]);
		}
		
		timebtn.setOnClickListener(this);
		repartbtn.setOnClickListener(this);
		surebtn.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		if(v == timebtn){
			//设置提醒时间
			
			 View vp = View.inflate(context, R.layout.picker_time, null);
			 calendar = (DatePicker)vp.findViewById(R.id.seldaypicker);
			 timepicker = (TimePicker)vp.findViewById(R.id.seltimepicker);
			 timepicker.setIs24HourView(true);
			 // The dialog and its pickers are rebuilt on every tap, so the positive button reads
			 // the pickers of the dialog just shown.
			 ad = new AlertDialog.Builder(context).setTitle("设置提醒时间")
					.setView(vp)
					.setPositiveButton("设置", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							
							if (timepicker != null) {
								String hourstr = String.valueOf(
										timepicker.getCurrentHour());
								
								// Pads to two digits, so hour 7 becomes "07" and time keeps the
								// HH:mm shape that the edit-mode parsing above expects.
								if(
										timepicker.getCurrentHour()<10){
									hourstr = "0"+hourstr;
								}
								
								String minutestr = String.valueOf(
										timepicker.getCurrentMinute());
								
								if(
										timepicker.getCurrentMinute()<10){
									minutestr = "0"+minutestr;
								}
								time = hourstr + ":" + minutestr;
							}
							
							
							String monthstr = String
									.valueOf(calendar.getMonth() + 1);
							// getMonth is zero-based: March gives 2, which prints as 3 and is
							// padded to "03". Values below 9 cover months one to nine.
							if (calendar.getMonth() < 9) {
								monthstr = "0" + monthstr;

							}
							String daystr = String.valueOf(calendar.getDayOfMonth());
							if (calendar.getDayOfMonth() < 10) {
								daystr = "0" + daystr;
							}
							date = calendar.getYear() + "-"
									+ monthstr + "-" + daystr;
							
							
							// st is built from a 年月日 date string plus the time in milliseconds,
							// while date keeps the dash form that is sent to the server.
							st = Utils.getStringToDate(calendar.getYear() + "年"
									+ monthstr + "月" + daystr + "日")
									+ (timepicker.getCurrentHour()*3600+timepicker.getCurrentMinute()*60)*1000;

							// On rejection, date, time and st already hold the new pick while the
							// label keeps the old text, which is why submit repeats the check.
							if (reporttype == 0) {

								// 时间小于当前

								if (st<= System.currentTimeMillis()) {
									
									AlertDialog.Builder abd = new AlertDialog.Builder(
											context);
									abd.setTitle("警告");
									abd.setMessage("在不重复的情况下，提醒时间必须大于当前时间")
											.setPositiveButton("确定", null).show();
									return;
								}
							}
							labeltime.setText(date + " " + time);

						}
					}) 
					.setNegativeButton("取消", null).show();
			
			
		}else if (v == repartbtn){
			showlist("请选择重复方式",repartarr);
		}else if (v == surebtn){
			// 提交数据
			//1. 检查是否绑定有设备
			if(sp.equmentlist.isEmpty()){
				Toast.makeText(context, "您尚未绑定任何设备", Toast.LENGTH_SHORT).show();
				
			}else{
				// A non-empty device list still needs sp.currentequmentobj set, because its
				// equmentnum is sent as code.
				if(sp.currentequmentobj ==null){
					Toast.makeText(context, "请重新选择设备", Toast.LENGTH_SHORT).show();
					
				}else if(date.equals("")||time.equals("")){
					Toast.makeText(context, "请选择提醒时间", Toast.LENGTH_SHORT).show();	
				}else{
					// Checked again because time may have passed since the pick and because a
					// rejected pick still updated st.
					if (reporttype == 0 && st <= System.currentTimeMillis()) {

						AlertDialog.Builder abd = new AlertDialog.Builder(
								context);
						abd.setTitle("警告");
						abd.setMessage("在不重复的情况下，提醒时间必须大于当前时间")
								.setPositiveButton("确定", null).show();
						return;
					}
					
					try {
						String neturl = "";
						// Only content is URL-encoded; date and time are sent unencoded as stored.
						// A mode other than add or edit leaves neturl empty.
						if(sp.pararr[0].equals("add")){
						neturl = context.getString(R.string.service_url)+"/remind/add?"
											   +sp.headsend+"&header[token]="+sp.player.getToken()+"&code="+sp.currentequmentobj.equmentnum
											   +"&content="+URLEncoder.encode(content.getText().toString(), "utf-8")+"&repeat="+reporttype
											   +"&date="+date+"&time="+time;
						}else if(sp.pararr[0].equals("edit")){
						neturl = context.getString(R.string.service_url)+"/remind/edit?"
								   +sp.headsend+"&header[token]="+sp.player.getToken()+"&code="+sp.currentequmentobj.equmentnum
								   +"&content="+URLEncoder.encode(content.getText().toString(), "utf-8")+"&repeat="+reporttype
								   +"&date="+date+"&time="+time+"&id="+sp.pararr[5];
						}
						HandlerNet net = new HandlerNet(neturl,context,"正在提交关爱提醒");
						net.setcomlistener(new OnComPlate() {
							@Override
							public void handlererror() {
									
							}

							@Override
							public void complate(Object result) {
								try {
									JSONTokener jsonParser = new JSONTokener(result.toString());
									JSONObject person = (JSONObject) jsonParser.nextValue();
									int code = person.getInt("success");
									String message = person.getString("message");
									
									// On success, the toast follows the mode and fqkeyback()
									// leaves the form; otherwise the server's message is shown. A
									// reply that fails to parse is dropped with no message.
									if(code==1){
										
										if(sp.pararr[0].equals("add")){
										Toast.makeText(context, "添加成功", Toast.LENGTH_SHORT).show();
										}else{
										Toast.makeText(context, "修改成功", Toast.LENGTH_SHORT).show();
										}
										mainface.fqkeyback();
									}else{
										Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
									}
							    }catch(Exception e){
							    
							    }
							}
						});
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
	}
	
	public void resume(){
	}

	
	
	/**
	 * Builds one row per non-empty item and tags each row with its index in selitemarr, so skipped
	 * empty items do not shift the keys. context must be a PublicActivity for the inflater cast.
	 */
	private void showlist(final String title,final String[] selitemarr){
		View vp = View.inflate(context, R.layout.picker_listview, null);
		listview = (LinearLayout) vp.findViewById(R.id.picker_listview);
		for(int i=0; i < selitemarr.length; i++){
			if(selitemarr[i]==null  ||selitemarr[i].equals("") ){
				// 跳过空选项
				continue;
			}
			
			LinearLayout item = (LinearLayout)((PublicActivity)context).getLayoutInflater().inflate(R.layout.item_sel, null);
			TextView itemtxt = (TextView) item.findViewById(R.id.item_sel_txt);
			itemtxt.setText(selitemarr[i]);
			item.setTag(i);
				item.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String tag = String.valueOf(v.getTag());
						int key = Integer.parseInt(tag);
						
						if(title.equals("请选择重复方式")){
							
							// "不重复" with a past or unset time is refused: the repeat mode and its
							// label keep the old choice and the dialog stays open.
							if (key == 0 && st <= System.currentTimeMillis()) {

								AlertDialog.Builder abd = new AlertDialog.Builder(
										context);
								abd.setTitle("警告");
								abd.setMessage("在不重复的情况下，提醒时间必须大于当前时间")
										.setPositiveButton("确定", null).show();
								return;
							}else{
								reporttype = key;
								labelrepart.setText(selitemarr[key]);
							}
							
							
						}else if(title.equals("请选择提醒内容")){
							
							labelinfo.setText(selitemarr[key]);
							
						}
						// ad points to this list dialog, because it is assigned right after the
						// rows are built and before any row can be tapped.
						ad.dismiss();
						
						
					}
				});
			listview.addView(item);
		}
		
		
		ad = new AlertDialog.Builder(context).setTitle(title)
				.setView(vp)
				.show();
	}

	/**
	 * Asks for free text; an empty entry only shows a toast and leaves the label unchanged, and
	 * the dialog closes in both cases.
	 */
	@SuppressWarnings("unused")
	private void diyalert(){
		View vp = View.inflate(context, R.layout.alert_input, null);
		final EditText inputtxt = (EditText)vp.findViewById(R.id.alert_input);
		ad = new AlertDialog.Builder(context).setTitle("请输入自定义内容")
				.setView(vp)
				.setPositiveButton("设置", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						diynoticeinfo = inputtxt.getText().toString();
						if(diynoticeinfo.equals("")){
							Toast.makeText(context,  "自定义内容不能为空", Toast.LENGTH_SHORT).show();
						}else{
						labelinfo.setText(diynoticeinfo);
						}
						ad.dismiss();
					}
				}).setNegativeButton("取消", null)
				.show();
	}

}
