/*
 * Loads the user's orders once, from the constructor, and shows them in the list view through
 * MyorderAd. initdata sends the request through HandlerNet. On success code 1 it builds one
 * Obj_order per entry of the "order" array and then sets the adapter.
 */
package com.raltenex.ring.mainface;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.raltenex.ring.Interface.OnComPlate;
import com.raltenex.ring.R;
import com.raltenex.ring.adapter.MyorderAd;
import com.raltenex.ring.common.HandlerNet;
import com.raltenex.ring.common.SourcePanel;
import com.raltenex.ring.module.SilderListView;
import com.raltenex.ring.obj.Obj_order;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Mine_myorder {
	private View v;
	private Context context;
	private SourcePanel sp;
	private SilderListView listview;
	private MyorderAd listAdapter;
	private ArrayList<Obj_order> orderlist=new ArrayList<Obj_order>();
	public Mine_myorder(Context context,SourcePanel sp,View v){
		this.v=v;
		this.context=context;
		this.sp=sp;
		listview=(SilderListView) v.findViewById(R.id.myorderlistview);
		initdata("getorder",context.getString(R.string.service_url)+"/product/order?"+sp.headsend+"&header[token]="+sp.player.getToken(), "正在获取信息");
	}
	
	/**
	 * type selects what to do with a successful reply; only "getorder" is handled, so any other
	 * type does nothing on success.
	 */
	private void initdata(final String type,String neturl,String notice) {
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
					// The code is checked before "order" is read, so a failure reply needs only
					// "success" and "message".
					if (code == 1) {
						if(type.equals("getorder")){
							//解析订单列表
							JSONArray orderarr=person.getJSONArray("order");
							// Every field is read with getString, so a missing key throws. The
							// catch then shows "未知错误", and no adapter is set.
							for(int i=0;i<orderarr.length();i++){
								JSONObject orderjson=orderarr.getJSONObject(i);
								Obj_order obj=new Obj_order();
								obj.id=orderjson.getString("id");
								obj.logistics_id=orderjson.getString("logistics_id");
								obj.status=orderjson.getString("status");
								obj.ordername=orderjson.getString("name");
								obj.price=orderjson.getString("price");
								obj.counts=orderjson.getString("counts");
								obj.logistics_pay=orderjson.getString("logistics_pay");
								// Orders are appended without clearing, so the list would grow if
								// initdata ran again on the same object.
								orderlist.add(obj);
							}
							listAdapter=new MyorderAd(context, orderlist, sp);
							listview.setAdapter(listAdapter);
						}
					}else{
						// A failure code shows the server message. Network errors stay silent;
						// parse errors show "未知错误".
						Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, "未知错误", Toast.LENGTH_SHORT).show();
				}
			}});
	}

}
