/*
 * A list adapter for Obj_clock reminders, shown as swipeable SliderView rows. getView recycles
 * rows through a ViewHolder and tags each delete area with its position. onClick reads that tag,
 * asks for confirmation, and sends a delete request through HandlerNet. The list is held by
 * reference to the caller's object, so a successful response removes the item from that same list
 * and then refreshes the view.
 */
package com.raltenex.ring.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.raltenex.ring.Interface.OnComPlate;
import com.raltenex.ring.PublicActivity;
import com.raltenex.ring.R;
import com.raltenex.ring.common.HandlerNet;
import com.raltenex.ring.common.SourcePanel;
import com.raltenex.ring.common.Utils;
import com.raltenex.ring.module.SliderView;
import com.raltenex.ring.obj.Obj_clock;

import java.util.ArrayList;

import org.json.JSONObject;
import org.json.JSONTokener;

public class DellistAd extends BaseAdapter implements View.OnClickListener {

	
	private ArrayList<Obj_clock> listItems;
	private Context context;
	private LayoutInflater mInflater;
	public ArrayList<ImageView> logoArr = new ArrayList<ImageView>();
	private SourcePanel sp;
	
	
	public DellistAd(SourcePanel _sp,Context _context,
			ArrayList<Obj_clock> _listItems) {
		this.listItems = _listItems;
		this.context = _context;
		this.sp=_sp;
		// context must be a PublicActivity, because the constructor casts it to get its
		// LayoutInflater.
		mInflater = ((PublicActivity) context).getLayoutInflater();
	}
	/**
	 * Only swaps the reference, so callers must call notifyDataSetChanged afterwards for the list
	 * to redraw.
	 */
	public void setListItem(ArrayList<Obj_clock> _listItems){
		this.listItems = _listItems;
		
	}
	public int getCount() {
		return listItems.size();
	}
	@Override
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
		// Recycled views are rows this adapter returned, so the cast holds. A new row wraps
		// item_clock in a SliderView and keeps its ViewHolder as the tag.
		SliderView slideView = (SliderView) convertView;
		 ViewHolder holder;
	     if (slideView == null) {
	        View itemView = mInflater.inflate(R.layout.item_clock, null);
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
	            // position is always below getCount, so the modulo leaves it unchanged: with size
	            // 5, position 3 gives 3.
	            final int currentindex = position % listItems.size();
	            final Obj_clock po = listItems.get(currentindex);
	            slideView.shrink();
	            
	            // daystr and timestr are parsed as longs and multiplied by 1000 before formatting,
	            // so "90" becomes 90000. A non-numeric value throws NumberFormatException here.
	            holder.daytxt.setText(Utils.getDateToString(
						Long.parseLong(po.daystr) * 1000, "yyyy-MM-dd"));
	            holder.timetxt.setText(Utils.getDateToString(
						Long.parseLong(po.timestr) * 1000, "HH:mm"));
	            holder.infotxt.setText(po.infostr);
	            // The tag carries the row position, and onClick parses it back to find the item.
	            holder.deleteHolder.setTag(position);
	            holder.deleteHolder.setOnClickListener(this);
	        }
		return slideView;
	}

	private static class ViewHolder {
		public TextView daytxt, timetxt, infotxt;
		public ViewGroup deleteHolder;

		ViewHolder(View view) {
			daytxt = (TextView) view.findViewById(R.id.item_clock_day);
			timetxt = (TextView) view.findViewById(R.id.item_clock_time);
			infotxt = (TextView) view.findViewById(R.id.item_clock_info);
			deleteHolder = (ViewGroup) view.findViewById(R.id.holder);
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.holder:
			String tag = String.valueOf(v.getTag());
			// key is fixed when the dialog opens, and it is reused after the response arrives to
			// index listItems.
			final int key = Integer.parseInt(tag);
			 AlertDialog.Builder builder=new AlertDialog.Builder(context);  
			    builder.setTitle("警告");  
			    builder.setMessage("是否确定删除？"); 
			    builder.setPositiveButton("删除",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The query is built by concatenation from SourcePanel's headsend, the
						// player token, the current device number and the item id.
						HandlerNet net = new HandlerNet(context.getString(R.string.service_url)+"/remind/del?"+sp.headsend+ "&header[token]="+sp.player.getToken()+ "&code="+ sp.currentequmentobj.equmentnum+"&id="+listItems.get(key).id, context,
								"正在删除关爱提醒");
						net.setcomlistener(new OnComPlate() {
							// Nothing happens here on error, so the list stays as it was.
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
									// Only success==1 removes the item locally and refreshes the
									// list. Other codes show the server message, and parse errors
									// show "未知错误".
									if(code==1){
										// remove(int) removes by index, so key must still point at
										// the same item when the response arrives.
										listItems.remove(key);
										DellistAd.this.notifyDataSetChanged();
									}else{
										Toast.makeText(context,message, Toast.LENGTH_SHORT).show();
									}
								} catch (Exception e) {
									Toast.makeText(context, "未知错误", Toast.LENGTH_SHORT).show();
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
