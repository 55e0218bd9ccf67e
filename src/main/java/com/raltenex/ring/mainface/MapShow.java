/*
 * Shows positions from sp.pararr on the Baidu map in the view with id localbaidumap. Each pararr
 * entry is a "|"-separated record whose fields 1 and 2 are longitude and latitude. With two or
 * more entries the points are joined into a polyline. With exactly one, the point is shown as the
 * location marker with a circle whose radius is field 4. With none, the map stays blank. Every
 * point passes through gpsturntobaidu before drawing, and isFirstLoc makes the centring and circle
 * happen at most once per instance.
 */
package com.raltenex.ring.mainface;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.raltenex.ring.R;
import com.raltenex.ring.common.GetArea;
import com.raltenex.ring.common.SourcePanel;

import java.util.ArrayList;

public class MapShow {
	private View v;
	private Context context;
	private MapView baidumap;
	private SourcePanel sp;
	private BaiduMap mBaiduMap;
	/**
	 * Cleared by the first showlocal call, so later calls only move the location marker.
	 */
	private boolean isFirstLoc=true;
	/**
	 * Overwritten for each parsed record; after the multi-point loop they hold the last point's
	 * values.
	 */
	private double lon=0,lat=0;
	/**
	 * Set only in the single-record case; otherwise it stays 0, and showlocal then draws a
	 * zero-radius circle.
	 */
	private int radius=0;
	public MapShow(Context context,SourcePanel sp,View v){
		this.v=v;
		this.context=context;
		this.sp=sp;
		baidumap=(MapView) v.findViewById(R.id.localbaidumap);
		mBaiduMap = baidumap.getMap();  
		mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);  
        mBaiduMap.setMyLocationEnabled(true); //开启图层定位
    	if(sp.pararr.length==0){
    		return;
    	}
        if(sp.pararr.length>1){
        	ArrayList<LatLng> pointlist=new ArrayList<LatLng>();
        	for(int i=0;i<sp.pararr.length;i++){
        		// A record with fewer than three fields throws ArrayIndexOutOfBoundsException and
        		// a non-numeric field throws NumberFormatException, both out of the constructor.
        		String[] locateArr=sp.pararr[i].split("\\|");
        		lon=Double.parseDouble(locateArr[1]);
        		lat=Double.parseDouble(locateArr[2]);
        		BDLocation location=new BDLocation();
				location.setLatitude(lat);
				location.setLongitude(lon);
				pointlist.add(gpsturntobaidu(location));
        	}
        	onDrawView(pointlist);//地图层添加
        	return;
        }
		String[] locateArr=sp.pararr[0].split("\\|");
		lon=Double.parseDouble(locateArr[1]);
		lat=Double.parseDouble(locateArr[2]);
		// A single record needs at least five fields: "a|116.40|39.91|b|500" gives lon 116.40, lat
		// 39.91 and a circle of radius 500, with field 3 ignored.
		radius=Integer.parseInt(locateArr[4]);
		BDLocation bdobj=new BDLocation();
		bdobj.setLongitude(lon);
		bdobj.setLatitude(lat);
        showlocal(gpsturntobaidu(bdobj));

	}
	
	/**
	 * Draws pts as one polyline and pans to the first point. A polyline needs two points, so with
	 * fewer it asks GetArea for a location and shows that through showlocal instead.
	 */
	public void onDrawView(ArrayList<LatLng> pts){
		if(pts.size()<2){
			//点数不足时改用当前定位
			GetArea picgetarea=new GetArea(context, 5000);
			picgetarea.setOnGetArea(new GetArea.OnGetArea(){
				@Override
				public void oncomple(BDLocation location) {
					LatLng locationLatLng=new LatLng(location.getLatitude(), location.getLongitude());
					showlocal(locationLatLng);
					// Runs after the first result has been shown, so no further callbacks update
					// the marker.
					picgetarea.stoplocation();
				}
			});
			return;
		}
		OverlayOptions ooPolyline = new PolylineOptions().width(15).color(Color.argb(150, 127, 188, 51)).points(pts);
		mBaiduMap.addOverlay(ooPolyline);
		// Centres on the start of the path and leaves the zoom level unchanged.
		MapStatusUpdate u=MapStatusUpdateFactory.newLatLng(pts.get(0));
		mBaiduMap.animateMapStatus(u);
	}
	
	private void showlocal(LatLng location){
        // Accuracy 0 and direction 100 are fixed, so only the position comes from the argument.
        MyLocationData locData = new MyLocationData.Builder()  
        .accuracy(0)   
        .direction(100) // 方向信息，顺时针0-360  
        .latitude(location.latitude)  
        .longitude(location.longitude).build();  
        mBaiduMap.setMyLocationData(locData);
        //判断是否第一次，是的话显示附近圆
        if(isFirstLoc){
        	isFirstLoc=false;
            MapStatusUpdate u=MapStatusUpdateFactory.newLatLng(location);
            mBaiduMap.animateMapStatus(u);
            //添加圈
            OverlayOptions circleOption = new CircleOptions().center(location).radius(radius).fillColor(Color.argb(150, 127, 188, 51));
            mBaiduMap.addOverlay(circleOption);
        }
	}
	
	/**
	 * Converts a point from the SDK's COMMON coordinate type to the map's BD-09ll type, so input
	 * points are treated as COMMON. Only the latitude and longitude of the BDLocation are used.
	 */
	private LatLng gpsturntobaidu(BDLocation location) {
		// 获取传入的坐标类型, 目标坐标类型为： BD-09ll（百度经纬度坐标）
		CoordinateConverter converter = new CoordinateConverter();
		converter.from(CoordinateConverter.CoordType.COMMON);
		LatLng sourceLatLng = new LatLng(location.getLatitude(),
				location.getLongitude());
		converter.coord(sourceLatLng);
		return converter.convert();
	}
}
