/*
 * Builds the home tab around a day ring for the date in sp.datestr. When a device is bound,
 * reflushdate requests that day's info; the callback in handlernet parses segments of the form
 * type|start-end|state into _RestArr, colorarr and anglearr, the location list into TrackersArr,
 * and the point and step strings into sp. It then requests alert and voice counts and calls
 * initview to rebuild the ring. The draggable hand reads _RestArr, while HomeResume and onClick
 * read colorarr and TrackersArr, so all of them see only the last successful response. A failed or
 * malformed response clears the status text and the ring through uinitView.
 */
package com.raltenex.ring.mainface;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.raltenex.ring.Interface.OnComPlate;
import com.raltenex.ring.PublicActivity;
import com.raltenex.ring.R;
import com.raltenex.ring.common.HandlerNet;
import com.raltenex.ring.common.SourcePanel;
import com.raltenex.ring.common.Utils;
import com.raltenex.ring.module.MyClockView;
import com.raltenex.ring.module.RingView;

import java.util.ArrayList;

import org.json.JSONObject;
import org.json.JSONTokener;

//首页Tab
public class Main_home implements View.OnClickListener {
	
	private MainFace mainface;
	private Context context;
	private TextView titletxt;
	private TextView statustxt;
	private RelativeLayout ringview;
	private SourcePanel sp;
	private RingView ring;
	private MyClockView myClockView;
	private ImageView locate;
	private ImageView tracker;
	/**
	 * Raw ring segments kept after parsing so the hand listener can map a time of day back to a
	 * state label.
	 */
	private String[] _RestArr = {};
	private String[] TrackersArr = {};
	private ArrayList<Integer> colorarr = new ArrayList<Integer>();
	private ArrayList<Integer> anglearr = new ArrayList<Integer>();
	private int startangle = 0;
	private int nStartTime = 0;
	private int nEndTime = 0;
	private String seltime = "";
	
	
	public Main_home(TextView _titletxt, MainFace _mainface, Context _context, SourcePanel _sp, View _v) {
		context = _context;
		titletxt = _titletxt;
		mainface = _mainface;
		sp = _sp;
		titletxt.setText(sp.datetitle);
		statustxt = (TextView) _v.findViewById(R.id.home_status);
		ringview = (RelativeLayout) _v.findViewById(R.id.main_chatring);
		locate = (ImageView) _v.findViewById(R.id.locate);
		locate.setOnClickListener(this);
		tracker = (ImageView) _v.findViewById(R.id.tracker);
		tracker.setOnClickListener(this);
		// Without a bound device no request is sent, so the arrays stay empty and the tracker and
		// locate buttons do nothing.
		if (sp.currentequmentobj == null) {
			Toast.makeText(context, "您尚未绑定任何设备", Toast.LENGTH_SHORT).show();
		} else {
			reflushdate();
		}
	}
	
	//刷新当前数据
	public void reflushdate() {
		// The date is captured here so the follow-up count request in the callback uses the same
		// date as this request.
		seltime = sp.datestr;
		handlernet("initdate",
				context.getString(R.string.service_url)
						+ "/day/DayInfo?"
						+ sp.headsend
						+ "&header[token]="
						+ sp.player.getToken()
						+ "&date="
						+ seltime
						+ "&code="
						+ sp.currentequmentobj.equmentnum,
				"正在更新信息");
	}
	
	private void uinitView() {
		Log.d("ck","uinitview");
		statustxt.setText("");
		ringview.removeAllViews();
	}
	
	//初始化页面
	private void initview() {
		String sDate = Utils.getDateToString(System.currentTimeMillis(), "yyyy-MM-dd");
		Log.d("ck",sDate + " " + sp.datestr + ":" + sDate.length() + " " + sp.datestr.length());
		ringview.removeAllViews();
		// Only when the shown date equals today's date as yyyy-MM-dd is the ring created in
		// real-time mode.
		if(sDate.equals(sp.datestr))
		{
			//true：显示实时状态
			 ring = new RingView(context, true);
		}
		else
		{
			//false：不显示实时状态
			ring = new RingView(context, false);
		}
		// startangle is never reassigned in this class, so it is always 0 here; the arrays and sp
		// strings come from the last successful initdate response.
		ring.setangle(colorarr, -90, anglearr, startangle, sp.pointstr, sp.sSteps, sp.sStepsFreq);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);   
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);  
        ringview.addView(ring, layoutParams);

		// 实况线初始化
        RelativeLayout.LayoutParams layoutParams_line = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);   
        layoutParams_line.addRule(RelativeLayout.CENTER_IN_PARENT); 
        myClockView = new MyClockView(context);
        myClockView.setOnAngleChangeListener(new MyClockView.OnAngleChangeListener() {
			@Override
			public void OnAngleChange(float angle) {
	            System.out.println("angle=" + angle);
	            // One second of a 24-hour day is 360/86400 = 1/240 degree, so a hand angle of 90
	            // degrees maps to roughly second 21600.
	            final float perangle = 360.0F / 24.0F / 3600.0F;
	            int selsecond = (int)Math.ceil(angle / perangle);  
	            if (_RestArr != null){  
	                for(int nIndex = 0; nIndex < _RestArr.length; nIndex ++){  
	                    String[] dayobjarr = _RestArr[nIndex].split("\\|");  
	                    String[] timeSpan = dayobjarr[1].split("-");  
	                    int stime = Integer.parseInt(timeSpan[0]);  
	                    int etime = Integer.parseInt(timeSpan[1]);  
	                    // Segments are half-open, start inclusive and end exclusive. If several
	                    // match, the last one wins; if none match, the status text keeps its
	                    // previous value.
	                    if (stime <= selsecond  && etime > selsecond){  
	                        Log.d("ck",stime + " " + etime + " " + dayobjarr[2]);  
	                        statustxt.setText(dayobjarr[2]);  
	                    }  
	                }  
	            } 
	        }
		});
		Bitmap minuteBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.mainhome_line);
		myClockView.init(minuteBitmap);
		// Children are added in order ring, hand, then dot, and later children in a RelativeLayout
		// draw on top, so the 28x28 dot sits over the hand's centre.
		ringview.addView(myClockView,layoutParams_line);
		
        // 实况点初始化 View
        RelativeLayout.LayoutParams layoutParams_circle = new RelativeLayout.LayoutParams(28, 28);   
        layoutParams_circle.addRule(RelativeLayout.CENTER_IN_PARENT);  
        ImageView imageView = new ImageView(context);   
        imageView.setAdjustViewBounds(true);  
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);  
        imageView.setBackgroundResource(R.drawable.mainhome_circle);
        ringview.addView(imageView,layoutParams_circle);         
	}
	
	// 获取并处理服务器消息
	private void handlernet(final String type, String url, String note) {
		final HandlerNet net = new HandlerNet(url, context, note);
		net.setcomlistener(new OnComPlate() {

			@Override
			public void complate(Object result) {
				try {
					JSONTokener jsonParser = new JSONTokener(result.toString());
					JSONObject person = (JSONObject) jsonParser.nextValue();
					int code = person.getInt("success");
					if (code == 1) {
						try
						{
							if (type.equals("initdate")) {
								String sDayInfo = person.getString("day_info");
								JSONObject jsDayInfo = new JSONObject(sDayInfo);
								//颜色解析
								String[] _colorarr = {"#B0E2FF","#FFDEAD","#FF8C00","#D3D3D3","#9BCD9B"};
								String[] _type = {"sleep","Dot","out","none","charge"};
								// Clearing keeps the shared palette at exactly the five colours
								// whose indexes match _type.
								sp.colorarr.clear();
								for(int c = 0;c < _colorarr.length;c++)
								{
									sp.colorarr.add(Color.parseColor(_colorarr[c]));
								}
								// Both lists are cleared so a refresh replaces the previous day's
								// segments instead of appending to them.
								colorarr.clear();
								anglearr.clear();
								//环图数据解析
								String[] _mask_temp = jsDayInfo.getString("mask1").split("#");
								// The text before the first '#' is dropped. An empty or '#'-free
								// mask1 splits into one element, which leaves an empty segment
								// array.
								String[] mask_temp = new String[_mask_temp.length -1];
								System.arraycopy(_mask_temp,1,mask_temp,0,_mask_temp.length -1);
								_RestArr = mask_temp;
								String sState = "";
								for (int nIndex = 0; nIndex < _RestArr.length; nIndex ++){
									String[] dayobjarr = _RestArr[nIndex].split("\\|");
									String sType = dayobjarr[0];
									String[] timeSpan = dayobjarr[1].split("-");
									nStartTime = Integer.parseInt(timeSpan[0]);
									nEndTime = Integer.parseInt(timeSpan[1]);
									sState = dayobjarr[2];
									// Each segment contributes its length, end minus start; for
									// example, 3600-7200 adds 3600. The lists stay index-aligned
									// with colorarr.
									anglearr.add(nEndTime - nStartTime);
									int itype;
									// _type and the palette share indexes. A type not in _type
									// leaves itype at 5, past the end of the palette, so get
									// throws and the catch around the loop clears the view.
									for(itype = 0;itype < _type.length;itype++)
									{
										if(_type[itype].equals(sType))
										{
											break;
										}
									}
									colorarr.add(sp.colorarr.get(itype));
								}
								// After the loop this holds the state of the last segment, or an
								// empty string when there are none.
								statustxt.setText(sState);
								//Tracker列表解析
								String[] _track_temp = jsDayInfo.getString("location").split("#");
								// Same layout as mask1: the leading element is dropped. For a
								// single-entry list, the one remaining entry is also the last one,
								// which is what locate uses.
								String[] track_temp = new String[_track_temp.length -1];
								System.arraycopy(_track_temp,1,track_temp,0,_track_temp.length -1);
								TrackersArr = track_temp;
								sp.pointstr = jsDayInfo.getString("point_today");
								//当日步数
								sp.sSteps = jsDayInfo.getString("step_sum");
								//当日步频数据
								sp.sStepsFreq = jsDayInfo.getString("step_freq");
								// The count request is issued only after a successful day-info
								// parse, and its reply comes back through this same callback under
								// the alartCount type.
								handlernet(
										"alartCount",
										context.getString(R.string.service_url)
												+ "/massege/count?"
												+ sp.headsend
												+ "&header[token]="
												+ sp.player.getToken()
												+ "&date="
												+ seltime
												+ "&code="
												+ sp.currentequmentobj.equmentnum,
										"更新信息");
								//初始化页面
								initview();
							} else if (type.equals("alartCount")) {
								// The counts go to the hosting activity's badge. If context is not
								// a PublicActivity, the cast throws and the inner catch runs
								// uinitView.
								int nAlartCount = person.getInt("alert");
								int nMsgCount = person
										.getInt("voice");
								((PublicActivity) context).shownum(
										nAlartCount, nMsgCount);
							}
						}
						catch(Exception e)
						{
							uinitView();
						}
					} else {
						uinitView();
					}
				} catch (Exception e) {
					uinitView();
				}
			}

			@Override
			public void handlererror() {}

		});
	}
	
	public void fqresume() {
		titletxt.setText(sp.datetitle);
	}
	
	public void HomeResume()
	{
		titletxt.setText(sp.datetitle);
		// The ring is rebuilt only if a previous response produced at least one segment; otherwise
		// the view is left as it is.
		if(colorarr.size() > 0)
		{
			initview();
		}
	}

	@Override
	public void onClick(View v) {
		if(v == tracker)
		{
			if(TrackersArr.length > 0)
			{
				sp.pararr = TrackersArr;
				mainface.turnto(R.layout.guanai_area);
			}
		}
		else if(v == locate)
		{
			if(TrackersArr.length > 0)
			{
				// Locate passes just the last tracker entry, while tracker passes the whole list;
				// both open the same area page.
				sp.pararr = new String[]{TrackersArr[TrackersArr.length - 1]};
				mainface.turnto(R.layout.guanai_area);
			}
		}
	}
}
