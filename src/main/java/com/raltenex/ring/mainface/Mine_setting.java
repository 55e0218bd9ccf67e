/*
 * Keeps the cb1 and cb2 checkboxes as an either-or pair: cb1 starts checked, and each listener
 * sets the other box to the opposite state, so unchecking one checks the other.
 */
package com.raltenex.ring.mainface;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.raltenex.ring.R;
import com.raltenex.ring.common.SourcePanel;

public class Mine_setting {
	private Context context;
	private View v;
	private SourcePanel sp;
	public Mine_setting(Context _context, SourcePanel _sp, View _v) {
		v = _v;
		context = _context;
		sp = _sp;
		
		btn1 = (CheckBox) _v.findViewById(R.id.cb1);
		// Checked before the listeners are attached, so cb2 is not cleared here and keeps its
		// layout state.
		btn1.setChecked(true);
		btn2 = (CheckBox) _v.findViewById(R.id.cb2);
		
		btn1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					btn2.setChecked(false);
				}else{
					btn2.setChecked(true);
				}
			}
		});
		
		btn2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					btn1.setChecked(false);
				}else{
					btn1.setChecked(true);
				}
			}
		});
	}
	private CheckBox btn1;
	private CheckBox btn2;

}
