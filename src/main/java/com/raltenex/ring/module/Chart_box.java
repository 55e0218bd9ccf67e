/*
 * Draws a bar chart of the values in datearr. Under each bar goes the third dash-separated part of
 * the matching datestrarr entry, and above it the value. datestrarr needs at least as many entries
 * as datearr. Bars are scaled so the largest reaches 70 px from the top.
 */
package com.raltenex.ring.module;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.raltenex.ring.R;
import com.raltenex.ring.common.Utils;

import java.util.ArrayList;

public class Chart_box extends View {
	
	private Context context;

	public ArrayList<Integer> datearr = new ArrayList<Integer>();
	public ArrayList<String> datestrarr = new ArrayList<String>();

	private int ScrWidth, ScrHeight;

	private Paint PaintText = null;
	private Paint paintbox = null;
	
	private int startx=70;
	
	private int boxwidth=0;
	
	private double per=0;
	
	public Chart_box(Context _context) {
		super(_context);
		
		context=_context;
		
		paintbox = new Paint();
		paintbox.setColor(context.getResources().getColor(R.color.color_green26bba8));
		paintbox.setStyle(Paint.Style.FILL);

        PaintText = new Paint();
        PaintText.setColor(context.getResources().getColor(R.color.color_black30));

        PaintText.setTextSize(22);


	}


	@Override
	public void onDraw(Canvas canvas) {

		ScrHeight = this.getHeight();
		ScrWidth = this.getWidth();

		// The width between the two 70 px margins is split into 13 slots, and each bar takes one
		// slot followed by a gap slot, so seven bars fit. With width 790, boxwidth is 50 and bar 1
		// spans 170 to 220.
		boxwidth = (ScrWidth-(startx*2)) / 13;
		

		canvas.drawText("活动趋势", (ScrWidth - Utils.dip2px(context, 50)) / 2, 30,
				PaintText);

		int max=0;
		for (int i = 0; i < datearr.size(); i++) {
			 if(datearr.get(i)>max){
				 max=datearr.get(i);
			 }
			 canvas.drawText(datestrarr.get(i).split("-")[2], startx+(boxwidth/2)+(boxwidth*2)*i - 10 , ScrHeight-10,
					PaintText);
		}
		
		per=(double) (ScrHeight-100)/max;

		for (int i = 0; i < datearr.size(); i++) {
			
			double h=(double) datearr.get(i)*per;
			
			canvas.drawRect(startx +(boxwidth*2)* i, ScrHeight-30-(int) h, startx+boxwidth+(boxwidth*2)*i,  ScrHeight-30, paintbox);
			//数字
			int cha=0;
			if(datearr.get(i)>9999){
				cha=Utils.dip2px(context,20);
			}else if(datearr.get(i)>999){
				cha=Utils.dip2px(context,15);
			}else if(datearr.get(i)>99){
				cha=Utils.dip2px(context,10);
			}else if(datearr.get(i)>9){
				cha=Utils.dip2px(context,7);
			}
			
			canvas.drawText(Integer.toString(datearr.get(i)), startx +(boxwidth/2)+ (boxwidth*2)* i-cha ,  ScrHeight-40-(int) h,
						PaintText);
		}
		
	}

	 
}
