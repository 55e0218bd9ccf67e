/*
 * Draws a trend chart. The y axis is labelled 0 to 100 in steps of 20, with one x label per entry
 * of datestrarr. Each value in arrNumArea gets a circle, the circles are joined by lines, and the
 * area under the line is shaded. Callers fill the two public lists, and every onDraw reads them
 * and recomputes all sizes from the current view size.
 */
package com.raltenex.ring.module;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import com.raltenex.ring.R;
import com.raltenex.ring.common.Utils;

import java.util.ArrayList;

public class Chart_area extends View {
	
	private Context context;

	public ArrayList<String> datestrarr = new ArrayList<String>();  //横排
	public ArrayList<Integer> arrNumArea = new ArrayList<Integer>();//竖排

	private int ScrWidth, ScrHeight;

    private Paint PaintText = null;
	private Paint paintredvalue = null;
	private Paint paintcircle = null;
	private Paint linepoint=null;
	private Paint paint = null;
    private Paint paintvalue=null;
	
	
	
	
	public Chart_area(Context _context) {
		super(_context);
		paint = new Paint();
		context=_context;

		paint.setColor(context.getResources().getColor(R.color.color_green26bba8));
		paint.setStyle(Paint.Style.FILL);  
		paint.setStrokeWidth(4);  
		

		paintcircle = new Paint();
		paintcircle.setColor(context.getResources().getColor(R.color.color_blue03b69f));
		paintcircle.setStyle(Paint.Style.FILL);
		paintcircle.setStrokeWidth(4);
		
		linepoint=new Paint();
		linepoint.setColor(context.getResources().getColor(R.color.color_blue03b69f));
		linepoint.setStyle(Paint.Style.STROKE);
		linepoint.setAntiAlias(true);

        PaintText = new Paint();
        PaintText.setColor(context.getResources().getColor(R.color.color_black30));

        PaintText.setTextSize(22);
        
        paintvalue=new Paint();
		paintvalue.setColor(context.getResources().getColor(R.color.color_white));
		paintvalue.setTextSize(Utils.dip2px(context,14));
		
		paintredvalue=new Paint();
		paintredvalue.setColor(context.getResources().getColor(R.color.color_red));
		paintredvalue.setTextSize(Utils.dip2px(context,14));

	}


	@Override
	public void onDraw(Canvas canvas) {

		ScrHeight = this.getHeight();
		ScrWidth = this.getWidth();

		canvas.drawText("作息趋势", (ScrWidth - Utils.dip2px(context,50)) / 2, 30,
				PaintText);
		
		
		
		
		paint.setTextSize(25);  
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setAlpha(50);


		// The height minus 80 is cut into five bands for the six y labels, and the width minus 100
		// into six column steps. starty is the text baseline 10 px above the bottom, and the zero
		// line sits 20 px above that.
		int hSpace = (ScrHeight - 80) / 5;
		int wSpace = (ScrWidth - 100) / 6;
		int starty=ScrHeight-10;

		
		// One band is 20 units, so per is pixels per unit. With height 580, hSpace is 100 and per
		// is 5, so a value of 60 sits at 570 - 20 - 300 = 250.
		double per=(double) (hSpace)/20;
		//Y水平刻度
		for (int i = 0; i < 6; i++) {
			canvas.drawText(Integer.toString(i*20), 20, starty - i * hSpace-20,
					PaintText);
		}

		//X垂直刻度
		for (int i = 0; i < datestrarr.size(); i++) {

			// Only the third dash-separated part of each date string is drawn, so every entry
			// needs at least two dashes.
			canvas.drawText(datestrarr.get(i).split("-")[2], i * wSpace + 60
					, starty, PaintText);

		}
		
		 // The path starts on the zero line at x 60, follows each point and drops back to the zero
		 // line under the last point, so filling it shades the area. With no values the path has
		 // no area and nothing is filled.
		 Path p = new Path();
		 p.moveTo(60, starty-20);
		 paint.setStyle(Paint.Style.FILL);
		 paint.setAlpha(50);
		 int oldx=0;
		 int oldy=0;
		 //画点
		 for (int i = 0; i < arrNumArea.size(); i++) {

			int startx=i * wSpace + 60;
			
			double pers=per*arrNumArea.get(i);
			
			int yPos=starty-20-(int) pers;
			
			p.lineTo(startx, yPos);
			
			if(i!=0){
			  canvas.drawLine(oldx, oldy, startx, yPos, linepoint);  
			}
			
			// 点
   			canvas.drawCircle(startx, yPos, Utils.dip2px(context, 10), paintcircle);
   			//数据显示  
   			if(arrNumArea.get(i)<60){
   				if(arrNumArea.get(i)<10){
   				 canvas.drawText(String.valueOf(arrNumArea.get(i)), startx-Utils.dip2px(context, 5), yPos+Utils.dip2px(context, 5), paintredvalue);
   				}else{
   				 canvas.drawText(String.valueOf(arrNumArea.get(i)), startx-Utils.dip2px(context, 10), yPos+Utils.dip2px(context, 5), paintredvalue);
   				}
   			}else{
   			 canvas.drawText(String.valueOf(arrNumArea.get(i)), startx-Utils.dip2px(context, 8), yPos+Utils.dip2px(context, 5), paintvalue);
   			}
   			
   			
			if(i==arrNumArea.size()-1){
			  
			  p.lineTo(startx, starty-20);

			}
			
			oldx=startx;
			oldy=yPos;
		 }
	
		canvas.drawPath(p, paint);
	}
	 
}
