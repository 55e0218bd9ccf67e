/*
 * An adapter for Obj_order rows in SliderView cells, recycled through a ViewHolder. Each row shows
 * the order number, status, name, price and count, plus a summary line, and shows the logistics
 * button only when logistics_id is non-empty. Tapping the delete area asks for confirmation and
 * sends the order id through HandlerNet. On a success code it shows a toast, removes the order by
 * position, and refreshes the list.
 */
package com.raltenex.ring.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.raltenex.ring.Interface.OnComPlate;
import com.raltenex.ring.PublicActivity;
import com.raltenex.ring.R;
import com.raltenex.ring.common.HandlerNet;
import com.raltenex.ring.common.SourcePanel;
import com.raltenex.ring.module.SliderView;
import com.raltenex.ring.obj.Obj_order;

import java.util.ArrayList;

import org.json.JSONObject;
import org.json.JSONTokener;

public class MyorderAd extends BaseAdapter implements View.OnClickListener {
	private ArrayList<Obj_order> listItems = new ArrayList<Obj_order>();
	private Context context;
	private SourcePanel sp;
	private LayoutInflater mInflater;

	public MyorderAd(Context _context,
			ArrayList<Obj_order> _listItems, SourcePanel _sp) {
		this.listItems = _listItems;
		this.context = _context;
		this.sp = _sp;
		// context must be a PublicActivity for this cast to succeed.
		mInflater = ((PublicActivity) context).getLayoutInflater();
	}

	/**
	 * Only swaps the reference; callers must call notifyDataSetChanged themselves.
	 */
	public void setListItem(ArrayList<Obj_order> _listItems){
		this.listItems = _listItems;
		
	}
	public int getCount() {
		return listItems.size();
	}

	public boolean isEnabled(int position) {
		return true;
	}

	public Object getItem(int position) {
		return listItems.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Recycled views are rows this adapter returned, so the cast holds, and a new row stores
		// its ViewHolder as the tag.
		SliderView slideView = (SliderView) convertView;
		ViewHolder holder;
		if (slideView == null) {
			View itemView = mInflater.inflate(R.layout.item_order, null);
			// set view holder.
			slideView = new SliderView(context);
			slideView.setContentView(itemView);
			holder = new ViewHolder(slideView);
			slideView.setTag(holder);
		} else {
			holder = (ViewHolder) slideView.getTag();
		}
		if (listItems.isEmpty()) {
			slideView = null;
		} else {
			// position is always below getCount, so the modulo leaves it unchanged: with size 4,
			// position 2 gives 2.
			final int currentindex = position % listItems.size();
			final Obj_order po = listItems.get(currentindex);
			slideView.shrink();
			
			// The order number label shows logistics_id, while the delete request sends id.
			holder.ordernum.setText("订单号："+po.logistics_id);
			holder.orderstatus.setText(po.status);
			holder.ordername.setText(po.ordername);
			holder.ordermoney.setText("¥"+po.price);
			holder.ordershul.setText("x"+po.counts);
			// logistics_id must be non-null here, and an empty value hides the logistics button.
			if(po.logistics_id.equals("")){
				holder.wuliubtn.setVisibility(View.GONE);
			}else{
				holder.wuliubtn.setVisibility(View.VISIBLE);
			}
			// For example, counts 2, logistics_pay 10 and price 58 give 共2件商品  运费：¥10元  实付：¥58.
			holder.info.setText("共"+po.counts+"件商品  " + "运费："+"¥"+po.logistics_pay+"元  "+"实付："+"¥"+po.price);
			// The tag carries the row position, and onClick parses it back to find the item.
			holder.deleteHolder.setTag(position);
			holder.deleteHolder.setOnClickListener(this);
						
		}
		return slideView;
	}

	private static class ViewHolder {
		TextView ordernum,orderstatus,ordername,ordermoney,ordershul,info;
		Button wuliubtn;
		public ViewGroup deleteHolder;

		ViewHolder(View view) {
			ordernum = (TextView) view.findViewById(R.id.ordernum);
			orderstatus = (TextView) view.findViewById(R.id.orderstuts);
			ordername = (TextView) view.findViewById(R.id.ordername);
			ordermoney = (TextView) view.findViewById(R.id.ordermoney);
			ordershul = (TextView) view.findViewById(R.id.ordershul);
			wuliubtn = (Button) view.findViewById(R.id.orderwuliu);
			info = (TextView) view.findViewById(R.id.orderinfo);
			deleteHolder = (ViewGroup) view.findViewById(R.id.holder);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.holder:
			String tag = String.valueOf(v.getTag());
			final int key = Integer.parseInt(tag);
			 AlertDialog.Builder builder=new AlertDialog.Builder(context);  
			    builder.setTitle("警告");  
			    builder.setMessage("是否确定删除？"); 
			    builder.setPositiveButton("删除",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The delete request goes to /product/order with the item's id, after
						// headsend and the player token.
						HandlerNet net = new HandlerNet(context.getString(R.string.service_url)+"/product/order?"+sp.headsend+ "&header[token]="+sp.player.getToken()+ "&id="+listItems.get(key).id, context,
								"正在删除订单");
						net.setcomlistener(new OnComPlate() {
							@Override
							public void handlererror() {
							}

							@Override
							public void complate(Object resutl) {
								
								try {
									JSONTokener jsonParser = new JSONTokener(resutl.toString());
									JSONObject person = (JSONObject) jsonParser.nextValue();
									int code = person.getInt("success");
									String message = person.getString("message");
									// Only success==1 removes the order and refreshes the list;
									// any other code toasts the server message.
									if(code==1){
										Toast.makeText(context,"删除订单成功", 1000).show();
										listItems.remove(key);
										MyorderAd.this.notifyDataSetChanged();
									}else{
										Toast.makeText(context,message, 1000).show();
									}
								} catch (Exception e) {
								}
							}
						});
					}
					
				});
			    // A null listener makes Cancel simply dismiss the dialog.
			    builder.setNegativeButton("取消", null);  
			    builder.show(); 
			break;

		default:
			break;
		}
	}
}
