/*
 * Shows the alert list for the notice tab. The constructor clears the list and, only when a device
 * is bound, requests the alerts. Each alert object inflates an item_notice row with its type,
 * formatted time and a sentence built from the name, code, position and type. A non-success reply
 * shows the server's message; any parsing exception silently stops adding rows, and rows already
 * added stay.
 */
package com.raltenex.ring.mainface;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.raltenex.ring.Interface.OnComPlate;
import com.raltenex.ring.PublicActivity;
import com.raltenex.ring.R;
import com.raltenex.ring.common.HandlerNet;
import com.raltenex.ring.common.SourcePanel;
import com.raltenex.ring.common.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

//提醒栏目
public class Main_notice implements View.OnClickListener {
	private Context context;
	private TextView tab0;
	private TextView tab1;
	private LinearLayout listview;
	private SourcePanel sp;
	private View v;
	
	public Main_notice(Context _context, SourcePanel _sp, View _v)
	{
		v = _v;
		context = _context;
		sp = _sp;
		listview = (LinearLayout)v.findViewById(R.id.notice_listview);
		ShowData();
	}
	//初始化列表
	private void ShowData() {
		listview.removeAllViews();
		if (sp.currentequmentobj == null) {
			Toast.makeText(context, "您尚未绑定任何设备",
					Toast.LENGTH_SHORT).show();
		} else {
			initdata(
					"person_msg",
					context.getString(R.string.service_url)
							+ "/massege/alert?"
							+ sp.headsend
							+ "&header[token]="
							+ sp.player.getToken());
		}
	}
	
	//添加提醒项
	private void initdata(final String type, String neturl) {
		HandlerNet net = new HandlerNet(neturl,context,"正在获取信息");
		net.setcomlistener(new OnComPlate() {

			@Override
			public void complate(Object result) {
				try {
					JSONTokener jsonParser = new JSONTokener(result.toString());
					JSONObject person = (JSONObject) jsonParser.nextValue();
					int code = person.getInt("success");
					// message is read before code is checked, so a reply without it throws and
					// shows no rows even on success.
					String message = person.getString("message");
					if (code == 1) {
						JSONArray alertarr = person.getJSONArray("alert");
						for(int i=0;i<alertarr.length();i++)
						{
							JSONObject alertobj = alertarr.getJSONObject(i);
							LinearLayout item = (LinearLayout)((PublicActivity)context).getLayoutInflater().inflate(R.layout.item_notice, null);
							TextView type = (TextView) item.findViewById(R.id.itemnotice_type);
							TextView time = (TextView) item.findViewById(R.id.itemnotice_time);
							TextView info = (TextView) item.findViewById(R.id.itemnotice_info);
							type.setText(alertobj.getString("type"));
							// dateline is in seconds and is multiplied to milliseconds; for
							// example, 60 becomes 60000.
							time.setText(Utils.getDateToString(alertobj.getLong("dateline")*1000,"yyyy/MM/dd HH:mm:ss"));
							info.setText(alertobj.getString("name") + "(" + alertobj.getString("code") + ")" + "在" +  alertobj.getString("position") + "发生" + alertobj.getString("type"));
							// The tag records the row's index in the alert array; no click
							// listener is set on the rows.
							item.setTag(i);
							listview.addView(item);
						}

					} else {
						Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {}
			}

			@Override
			public void handlererror() {
				
			}

		});
	}

	@Override
	public void onClick(View v) {
	}

}
