/*
 * Binds a device settings view, with an alert toggle, a reminder toggle and a save button, to the
 * settings service for the device currently selected in sp. On construction it reads the settings
 * with a "getset" request, and the JSON reply sets the two toggles. Save sends a "saveset" request
 * built from the toggle states and, on success, calls mainface.fqkeyback(). Both requests go
 * through initdata, which picks its reply handling from the type string.
 */
package com.raltenex.ring.mainface;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.raltenex.ring.Interface.OnComPlate;
import com.raltenex.ring.R;
import com.raltenex.ring.common.HandlerNet;
import com.raltenex.ring.common.SourcePanel;

import org.json.JSONObject;
import org.json.JSONTokener;

public class Clock_setting implements View.OnClickListener {

	private MainFace mainface;
	private Context context;
	private SourcePanel sp;
	private View v;
	private ToggleButton autobj, autonotice;
	private Button savebtn;

	public Clock_setting(MainFace _mainface, Context _context,
			SourcePanel _sp, View _v) {
		v = _v;
		mainface = _mainface;
		context = _context;
		sp = _sp;

		savebtn = (Button) v.findViewById(R.id.notice_savebtn);
		savebtn.setOnClickListener(this);
		autobj = (ToggleButton)_v.findViewById(R.id.autobaojing);
		autonotice = (ToggleButton)_v.findViewById(R.id.autonotice);
		// An empty device list is checked before a null current device, so at most one toast
		// shows. In either case no request is made and the toggles keep their layout defaults.
		if (sp.equmentlist.isEmpty())
			Toast.makeText(context, "您尚未绑定任何设备", Toast.LENGTH_SHORT).show();
		else if (sp.currentequmentobj == null)
			Toast.makeText(context, "请重新选择设备", Toast.LENGTH_SHORT).show();
		else {
			initdata("getset", context.getString(R.string.service_url)
					+ "/setting/get?" + sp.headsend + "&header[token]="
					+ sp.player.getToken() + "&code="
					+ sp.currentequmentobj.equmentnum, "正在获取设置信息");
		}
	}

	@Override
	public void onClick(View v) {
		if (savebtn == v) {
			// no device selected, nothing to save
			if (sp.currentequmentobj == null) {
				Toast.makeText(context, "请重新选择设备", Toast.LENGTH_SHORT).show();
				return;
			}

			// Each toggle maps to 1 when checked and -1 otherwise. For example, reminder on and
			// alert off sends remind=1 and alert=-1. track is fixed at 1, and both wifi fields are
			// sent empty.
			initdata("saveset", context.getString(R.string.service_url)
					+ "/setting/set?" + sp.headsend + "&header[token]="
					+ sp.player.getToken() + "&code="
					+ sp.currentequmentobj.equmentnum + "&remind="+(autonotice.isChecked()?1:-1)+"&track=1&wifi=&wifipass="+"&alert="+(autobj.isChecked()?1:-1),
					"正在保存设置信息");
		}
	}

	/**
	 * "getset" fills the toggles and "saveset" confirms and navigates back. Any other type is
	 * parsed but changes nothing. A failed reply shows the matching failure toast, and
	 * handlererror does nothing.
	 */
	private void initdata(final String type, String neturl, String notice) {
		HandlerNet net = new HandlerNet(neturl, context, notice);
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
					int code = person.getInt("success");
					String message = person.getString("message");
					if (code == 1) {
						if (type.equals("getset")) {
							// remind is optional and leaves its toggle unchanged when absent.
							// alert is read with getInt, so a reply without it throws into the
							// catch and the alert toggle keeps its state.
							if(person.has("remind")){
								autonotice.setChecked(person.getInt("remind")==1);
							}
							autobj.setChecked(person.getInt("alert") == 1);
						} else if (type.equals("saveset")) {
							Toast.makeText(context, "保存成功", Toast.LENGTH_SHORT)
									.show();
							mainface.fqkeyback();
						}
					} else {
						if (type.equals("getset")) {
							Toast.makeText(context, "获取设置失败",
									Toast.LENGTH_SHORT).show();
						} else if (type.equals("saveset")) {
							Toast.makeText(context, "保存设置失败",
									Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
				}
			}
		});
	}

}
