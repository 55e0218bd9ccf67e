/*
 * An adapter for the user's bound devices. Every row except the last shows one device with a
 * masked code, a swipe-out unbind area, and an avatar; ReceiveThread downloads the avatar and
 * delivers it through handler. The last row is a fixed add-device entry. Downloaded avatars are
 * cached in each Obj_equment's avatarbit, while avatararr maps positions to their current
 * ImageView. A confirmed unbind sends a HandlerNet request; on success it clears avatararr and
 * calls Mine_myequment.handlernet without editing listItems itself.
 */
package com.raltenex.ring.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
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
import com.raltenex.ring.mainface.Mine_myequment;
import com.raltenex.ring.module.SliderView;
import com.raltenex.ring.obj.Obj_equment;

import java.util.ArrayList;

import org.json.JSONObject;
import org.json.JSONTokener;

public class MyequmentAd extends BaseAdapter implements View.OnClickListener {
	/**
	 * The last element is rendered as the add row, not as a device.
	 */
	private ArrayList<Obj_equment> listItems = new ArrayList<Obj_equment>();//数据

	private ArrayList<ImageView> avatararr = new ArrayList<ImageView>();
	private Context context;
	private SourcePanel sp;
	private LayoutInflater mInflater;
	private Mine_myequment myequment;
	public MyequmentAd(Mine_myequment _myequment, Context _context,
			ArrayList<Obj_equment> _listItems, SourcePanel _sp) {
		this.listItems = _listItems;
		this.context = _context;
		this.myequment = _myequment;
		this.sp = _sp;
		// context must be a PublicActivity for this cast to succeed.
		mInflater = ((PublicActivity) context).getLayoutInflater();
	}
	/**
	 * Only swaps the reference; callers must call notifyDataSetChanged themselves.
	 */
	public void setListItem(ArrayList<Obj_equment> _listItems){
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
		// convertView is ignored. Each call inflates a new layout and SliderView, so the row kind
		// always matches the position.
		View itemView;
		if (position != listItems.size() - 1) {
			itemView = mInflater.inflate(R.layout.item_equmentlist,null);
		} else {
			itemView = mInflater.inflate(R.layout.item_add, null);
		}
		SliderView slideView = new SliderView(context);
		slideView.setContentView(itemView);

		// The last element is read here too, though only device rows use its fields.
		final Obj_equment po = listItems.get(position);
		slideView.shrink();

		if (position != listItems.size() - 1) {
			ImageView avatar = (ImageView) slideView.findViewById(R.id.item_avatar);
			TextView nametxt = (TextView) slideView.findViewById(R.id.item_name);
			TextView codetxt = (TextView) slideView.findViewById(R.id.item_equmentcode);
			ViewGroup deleteHolder = (ViewGroup) slideView.findViewById(R.id.holder);
			((TextView) deleteHolder.findViewById(R.id.delete)).setText("解除绑定");
			
			nametxt.setText(po.username);
			// Shows *** followed by the code from index 3 on, so "AB1234567" becomes "***1234567".
			// A code shorter than 3 characters throws StringIndexOutOfBoundsException.
			codetxt.setText("设备号："+"***"+po.equmentnum.substring(3));
			deleteHolder.setTag(position);
			deleteHolder.setOnClickListener(this);


			// avatararr holds each row's latest ImageView at the row's position. The handler uses
			// arg1 to index both avatararr and listItems, so the two indexes line up.
			while (avatararr.size() <= position)
				avatararr.add(null);
			avatararr.set(position, avatar);
			// While avatarbit is null and avatar is non-empty, each getView call for this row
			// starts another download thread.
			if (po.avatarbit == null) {
				if (!po.avatar.equals("")){
					ReceiveThread rt = new ReceiveThread(po.avatar, position);
					rt.start();
				}
			} else {
				// Passes half the bitmap width, so a 120 px wide avatar gets 60.
				avatar.setImageBitmap(Utils.toRoundCorner(po.avatarbit, po.avatarbit.getWidth() / 2));
			}

		} else {
			ViewGroup deleteHolder = (ViewGroup) slideView.findViewById(R.id.holder);
			// The add row hides the delete area, so no unbind action is wired for it.
			deleteHolder.setVisibility(View.GONE);

			TextView addlabel = (TextView) slideView.findViewById(R.id.addlabel);
			addlabel.setText("绑定设备");
		}
		return slideView;
	}

	/**
	 * Handles results from ReceiveThread. The Handler is bound to the thread that created the
	 * adapter, so image updates run there. Null bitmaps are ignored, and so is a download that
	 * ends after an unbind cleared avatararr.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				Bitmap bitmap = (Bitmap) msg.obj;
				if (bitmap != null && msg.arg1 < avatararr.size() && avatararr.get(msg.arg1) != null) {
					// Caching into avatarbit lets later getView calls set the image without
					// downloading it again.
					listItems.get(msg.arg1).avatarbit = bitmap;
					avatararr.get(msg.arg1).setImageBitmap(Utils.toRoundCorner(bitmap,bitmap.getWidth() / 2));
				}
			}
		}
	};

	/**
	 * Captures url and index when created, and reports its result to this adapter's handler.
	 */
	private class ReceiveThread extends Thread {
		String url = "";
		int index = 0;
		ReceiveThread(String _url, int _index) {
			url = _url;
			index = _index;
		}

		public void run() {
			// The blocking download runs here, off the thread that owns handler.
			Bitmap bitmap = Utils.getBitMap(url);

			Message msg = new Message();
			msg.what = 1;
			msg.arg1 = index;
			msg.obj = bitmap;
			handler.sendMessage(msg);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.holder:
			String tag = String.valueOf(v.getTag());
			// The position is parsed back from the tag that getView set.
			final int key = Integer.parseInt(tag);
			 AlertDialog.Builder builder=new AlertDialog.Builder(context);  
			    builder.setTitle("警告");  
			    builder.setMessage("是否确定解除绑定？"); 
			    builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The unbind request names the device by its equmentnum, joined with
						// headsend and the player token.
						HandlerNet net = new HandlerNet(context.getString(R.string.service_url)+"/user/delBound?"+sp.headsend+ "&header[token]="+sp.player.getToken()+"&code="+ listItems.get(key).equmentnum, context,"正在解除绑定");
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
									if(code==1){
										Toast.makeText(context,"删除设备成功", Toast.LENGTH_SHORT).show();
										avatararr.clear();
										// listItems is not changed here; any change to the rows
										// depends on myequment.handlernet.
										myequment.handlernet();
									}else{
										Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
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
