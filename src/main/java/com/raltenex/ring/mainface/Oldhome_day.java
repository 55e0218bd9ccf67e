/*
 * Fills a one-day summary view from the JSON reply stored in sp.pararr[1], but only when
 * sp.pararr[0] is "oldhome_cday". In each tN/tNs pair of labels, tN shows element 0 and tNs
 * element 1 of the matching array. Only the pairs 1, 2, 5 and 8 are filled, with total_activity,
 * step_count, liveness and static_count. The content.daycontent text fills info.
 */
package com.raltenex.ring.mainface;

import android.content.Context;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.raltenex.ring.R;
import com.raltenex.ring.common.SourcePanel;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Oldhome_day {
	private String jsonstr = "";
	private TextView t1;
	private TextView t1s;
	private TextView t2;
	private TextView t2s;
	private TextView t3;
	private TextView t3s;
	private TextView t4;
	private TextView t4s;
	private TextView t5;
	private TextView t5s;
	private TextView t6;
	private TextView t6s;
	private TextView t7;
	private TextView t7s;
	private TextView t8;
	private TextView t8s;
	private TextView t9;
	private TextView t9s;
	private TextView info;
	/**
	 * "#.00" always shows two decimals but drops a leading zero: 1.5 shows as "1.50" and 0.5 as
	 * ".50".
	 */
	private DecimalFormat df = new DecimalFormat("#.00");
	public Oldhome_day(MainFace _mainface,Context _context, SourcePanel _sp, View _v){
		//初始化界面上控件 填充数据内容
		info = (TextView) _v.findViewById(R.id.oldhome_cday_info);
		t1 = (TextView) _v.findViewById(R.id.t_1);
		t1s = (TextView) _v.findViewById(R.id.t_1s);
		t2 = (TextView) _v.findViewById(R.id.t_2);
		t2s = (TextView) _v.findViewById(R.id.t_2s);
		t3 = (TextView) _v.findViewById(R.id.t_3);
		t3s = (TextView) _v.findViewById(R.id.t_3s);
		t4 = (TextView) _v.findViewById(R.id.t_4);
		t4s = (TextView) _v.findViewById(R.id.t_4s);
		t5 = (TextView) _v.findViewById(R.id.t_5);
		t5s = (TextView) _v.findViewById(R.id.t_5s);
		t6 = (TextView) _v.findViewById(R.id.t_6);
		t6s = (TextView) _v.findViewById(R.id.t_6s);
		t7 = (TextView) _v.findViewById(R.id.t_7);
		t7s = (TextView) _v.findViewById(R.id.t_7s);
		t8 = (TextView) _v.findViewById(R.id.t_8);
		t8s = (TextView) _v.findViewById(R.id.t_8s);
		t9 = (TextView) _v.findViewById(R.id.t_9);
		t9s = (TextView) _v.findViewById(R.id.t_9s);
		
		// With any other pararr[0], the labels keep their layout text.
		if(_sp.pararr[0].equals("oldhome_cday")){
			try {
				JSONTokener jsonParser = new JSONTokener(_sp.pararr[1]);
				JSONObject person = (JSONObject) jsonParser.nextValue();
				JSONObject msg = person.getJSONObject("message");
				// Each array needs at least two entries. A missing key or short array throws, the
				// labels set before that point keep their new text, and a toast is shown.
				JSONArray lenarr = msg.getJSONArray("total_activity");
				JSONArray steparr = msg.getJSONArray("step_count");
				JSONArray activityarr = msg.getJSONArray("liveness");
				JSONArray longarr = msg.getJSONArray("static_count");
				// total_activity is treated as minutes and divided by 60: "90" gives 1.5, shown as
				// "1.50小时".
				double hourfm = Double.parseDouble(lenarr.getString(0))/60;
				double hourfms = Double.parseDouble(lenarr.getString(1))/60;
				t1.setText(df.format(hourfm) + "小时");
				t1s.setText(df.format(hourfms)+ "小时");
				t2.setText(steparr.getString(0)+ "步");
				t2s.setText(steparr.getString(1)+ "步");
				t5.setText(activityarr.getString(0)+ "次");
				t5s.setText(activityarr.getString(1)+ "次");
				t8.setText(longarr.getString(0)+ "次");
				t8s.setText(longarr.getString(1)+ "次");
				JSONObject nearjson = person.getJSONObject("content");
				// An empty daycontent shows the no-data text instead of a blank label.
				if(!nearjson.getString("daycontent").equals("")){
					info.setText(nearjson.getString("daycontent"));
				}else{
					info.setText("暂无数据");
				}
			} catch (Exception ex) {
				Toast.makeText(_context, "未知错误", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
}
