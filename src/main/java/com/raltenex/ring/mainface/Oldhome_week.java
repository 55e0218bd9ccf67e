/*
 * Loads one week of data for the current device and date from /day/SdayRest, then draws it as two
 * charts. On a success reply, each element of the message array gives a step count to Chart_box, a
 * point value to Chart_area, and a dateline label to both charts. The new chart views are added to
 * the chart_line and chart_box containers. Without a current device, only a toast is shown and
 * nothing is requested.
 */
package com.raltenex.ring.mainface;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.raltenex.ring.Interface.OnComPlate;
import com.raltenex.ring.R;
import com.raltenex.ring.common.HandlerNet;
import com.raltenex.ring.common.SourcePanel;
import com.raltenex.ring.module.Chart_area;
import com.raltenex.ring.module.Chart_box;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Oldhome_week {
	private Chart_area area;
	private LinearLayout areaview;
	private Chart_box box;
	private LinearLayout boxview;
	private String seltime = "";
	private Context context;
	private SourcePanel sp;

	public Oldhome_week(MainFace _mainface, Context _context, SourcePanel _sp,
			View _v) {
		context = _context;
		areaview = (LinearLayout) _v.findViewById(R.id.chart_line);
		boxview = (LinearLayout) _v.findViewById(R.id.chart_box);
		sp = _sp;
		// When pararr[0] is not "oldhome_cweek", seltime stays "" and the request is sent with an
		// empty date.
		if (sp.pararr[0].equals("oldhome_cweek")) {
			seltime = sp.pararr[1];
		}
		if (sp.currentequmentobj == null) {
			Toast.makeText(context, "您尚未绑定任何设备", Toast.LENGTH_SHORT).show();
		} else {
			handlernet("initdate", context.getString(R.string.service_url)
					+ "/day/SdayRest?" + sp.headsend + "&header[token]="
					+ sp.player.getToken() + "&code=" + sp.currentequmentobj.equmentnum + "&date="
					+ seltime, "正在更新信息");
		}
	}

	private void handlernet(final String type, String url, final String notice) {
		HandlerNet net = new HandlerNet(url, context, notice);
		net.setcomlistener(new OnComPlate() {

			@Override
			public void complate(Object result) {
				try {
					JSONTokener jsonParser = new JSONTokener(result.toString());
					JSONObject person = (JSONObject) jsonParser.nextValue();
					int code = person.getInt("success");
					// A reply whose success is not 1 is dropped without any message, unlike parse
					// errors, which show a toast.
					if (code == 1) {
						if (type.equals("initdate")) {
							JSONArray dayinfo = person
									.getJSONArray("message");
							ArrayList<Integer> boxdatearr = new ArrayList<Integer>();
							ArrayList<Integer> linedatearr = new ArrayList<Integer>();
							ArrayList<String> datearr = new ArrayList<String>();
							// Each element needs an integer step_count and point and a string
							// dateline. If any is missing, the loop throws before any chart is
							// built. For example, three days produce three bars, three area points
							// and three labels.
							for (int i = 0;i<dayinfo.length();i++) {
								JSONObject dayjson = dayinfo.getJSONObject(i);
								boxdatearr.add(dayjson.getInt("step_count"));
								linedatearr.add(dayjson.getInt("point"));
								datearr.add(dayjson.getString("dateline"));
							}
							// Charts are added, not swapped, so each successful reply appends
							// another pair of views to the containers.
							area = new Chart_area(context);
							area.arrNumArea = linedatearr;
							area.datestrarr = datearr;
							areaview.addView(area);
							
							box = new Chart_box(context);
							box.datearr = boxdatearr;
							box.datestrarr = datearr;
							boxview.addView(box);
						}
					}
				} catch (Exception ex) {
					Toast.makeText(context, "未知错误", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void handlererror() {

			}

		});

	}

}
