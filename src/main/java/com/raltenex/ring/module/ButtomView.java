/*
 * Builds a row of tab buttons from a list of TabbtnObj and reports taps to one
 * OnItemSelectListener. initTabBtn rebuilds the whole row on each call. The listener can be set
 * before or after, since it is looked up only when a tab is clicked.
 */
package com.raltenex.ring.module;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltenex.ring.Interface.OnItemSelectListener;
import com.raltenex.ring.R;
import com.raltenex.ring.obj.TabbtnObj;

import java.util.List;

public class ButtomView extends LinearLayout {

	private OnItemSelectListener listener;

	private Context context;

	public ButtomView(Context _context, AttributeSet attrs) {
		super(_context, attrs);
        context=_context;
	}

	public void initTabBtn(List<TabbtnObj> tablist){
		
		this.removeAllViews();
		for(int i=0;i<tablist.size();i++){
			TabbtnObj tbo= tablist.get(i);
			LinearLayout btn = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.btn_tab, null);
			ImageView btnlogo = (ImageView) btn.findViewById(R.id.rootbtnlogo);
			TextView btnlabel=(TextView) btn.findViewById(R.id.rootbtnlabel);
			TextView btnuplogo=(TextView) btn.findViewById(R.id.rootbtnrect);
			btnlabel.setText(tbo.getLabel());
			if(tbo.isIsupdate()){
				btnuplogo.setVisibility(View.VISIBLE);
			}
			// Weight 1 on every tab splits the row's width equally; for example, four tabs each
			// get a quarter.
			btn.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT,1.0f));
			// A zero background resource means none was given, so the icon and label keep the look
			// defined in the layout.
			if(tbo.getBtnbg()!=0){
				 btnlogo.setBackgroundResource(tbo.getBtnbg());
				 btnlabel.setTextColor(tbo.getLabelcolor());
			}
			
			// The tag is the tab's list index, which the listener can read from the clicked view
			// to tell which tab was tapped.
			btn.setTag(i);
			this.addView(btn);
			btn.setOnClickListener(
				new OnClickListener(){
					
					@Override
					public void onClick(View v) {
						if(listener!=null){
						   listener.OnSelect(v);
						}
						
					}
					
				}
				
			);
			
		}
	}
	public void setOnItemSelectListener(OnItemSelectListener _listener){
		   listener=_listener;
	}

}
