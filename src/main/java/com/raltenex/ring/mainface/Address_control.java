/*
 * Drives the add-or-edit address form. The constructor reads the mode from sp.pararr, fills the
 * fields when editing and wires the confirm button. A click checks name, phone and address in that
 * order and stops at the first empty one with a toast. It then builds a request URL and hands it
 * to initdata, which sends it through HandlerNet and reads the JSON reply; on success it leaves
 * the form through mainface.fqkeyback().
 */
package com.raltenex.ring.mainface;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.raltenex.ring.Interface.OnComPlate;
import com.raltenex.ring.R;
import com.raltenex.ring.common.HandlerNet;
import com.raltenex.ring.common.SourcePanel;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;
import org.json.JSONTokener;

public class Address_control implements View.OnClickListener{
	
	
	private EditText username;
	private EditText phone;
	private EditText address;
	private CheckBox checkbtn;
	private Button surebtn;
	private View v;
	private Context context;
	private SourcePanel sp;
	private String[] arr;
	private MainFace mainface;
	
	public Address_control(MainFace _mainface , Context _context,SourcePanel _sp,View _v){
		v= _v;
		context = _context;
		sp = _sp;
		mainface = _mainface;
		// In edit mode pararr must hold at least 6 entries: [1] address id, [2] name, [3] phone,
		// [4] default flag, [5] address. A flag of "默认" checks the box.
		arr = sp.pararr;
		username =(EditText) v.findViewById(R.id.address_name);
		phone= (EditText) v.findViewById(R.id.address_phone);
		address = (EditText) v.findViewById(R.id.address_info);
		checkbtn =(CheckBox) v.findViewById(R.id.address_check);
		
		// Only the value "edit" prefills the form; any other mode leaves the fields as the layout
		// creates them.
		if(arr[0].equals("edit")){
			username.setText(arr[2]);
			phone.setText(arr[3]);
			address.setText(arr[5]);
			if(arr[4].equals("默认")){
				checkbtn.setChecked(true);
			}else{
				checkbtn.setChecked(false);
			}
		}
		surebtn= (Button) v.findViewById(R.id.address_surebtn);
		surebtn.setOnClickListener(this);
	}
	
	
	@Override
	public void onClick(View v) {
		// The checks compare the raw text with "", so a field holding only spaces passes.
		if(v== surebtn){
			if(username.getText().toString().equals("")){	
				Toast.makeText(context, "请输入姓名", Toast.LENGTH_SHORT).show();
			}else if(phone.getText().toString().equals("")){
				Toast.makeText(context, "请输入电话", Toast.LENGTH_SHORT).show();
			}else if(address.getText().toString().equals("")){
				Toast.makeText(context, "请输入地址", Toast.LENGTH_SHORT).show();
			}else{
				// add , edit
				
				if(arr[0].equals("add")){
					try {
						
						// Every user value is URL-encoded as UTF-8, so a space becomes + and an &
						// in the address becomes %26 instead of splitting the query. status is 1
						// when the default box is checked, else 0.
						String neturl = context.getString(R.string.service_url)+"/product/add?"+sp.headsend
								+"&header[token]="+sp.player.getToken()+"&name="
								+URLEncoder.encode(username.getText().toString(), "utf-8")+"&mobile="
								+URLEncoder.encode(phone.getText().toString(), "utf-8")+"&address="
								+URLEncoder.encode(address.getText().toString(), "utf-8")+"&status="
								+(checkbtn.isChecked()?1:0);
								initdata("add",neturl,"正在提交地址");
						
						
						
					} catch (UnsupportedEncodingException e) {
						// Java always supports UTF-8, so this catch only matters in theory; if it
						// ran, no request would be sent.
						e.printStackTrace();
					}
					
				
				}else{
					// Any mode other than "add" takes this branch, and arr[1] is sent as the id.
					try {
						
						// Builds the add branch's URL with the address id, so the server changes that
						// address; the type handed to initdata changes the success toast.
						String neturl = context.getString(R.string.service_url)+"/product/add?"+sp.headsend
								+"&header[token]="+sp.player.getToken()+"&id="+arr[1]+"&name="
								+URLEncoder.encode(username.getText().toString(), "utf-8")+"&mobile="
								+URLEncoder.encode(phone.getText().toString(), "utf-8")+"&address="
								+URLEncoder.encode(address.getText().toString(), "utf-8")+"&status="
								+(checkbtn.isChecked()?1:0);
						initdata("edit",neturl,"正在修改地址");
						
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}


	/**
	 * Creates a HandlerNet with the URL and the waiting notice, then attaches the listener that
	 * reads the reply; type only chooses which success toast is shown.
	 */
	private void initdata(final String type,String neturl ,String notice) {
		HandlerNet net = new HandlerNet(neturl, context, notice);
		net.setcomlistener(new OnComPlate() {
			@Override
			public void handlererror() {
				
			}

			@Override
			public void complate(Object result) {

				// A reply that is not a JSON object, or lacks success or message, lands in the
				// catch and shows "未知错误".
				try {
					JSONTokener jsonParser = new JSONTokener(result.toString());
					JSONObject person = (JSONObject) jsonParser.nextValue();
					// Only success equal to 1 counts as success; any other number shows the
					// server's message text as it is.
					int code = person.getInt("success");
					String message = person.getString("message");
					if (code == 1) {
						if(type.equals("add")){
						Toast.makeText(context, "提交成功",Toast.LENGTH_SHORT).show();
						}else{
							Toast.makeText(context, "修改成功",Toast.LENGTH_SHORT).show();
						}
						// The form is left only after a success, so a rejected submit keeps the
						// user's input on screen for another try.
						mainface.fqkeyback();
						
						
					} else {
						Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, "未知错误", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
	}
	
}
