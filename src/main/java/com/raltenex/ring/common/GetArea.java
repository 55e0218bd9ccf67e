/*
 * Gets the device's position from a location client, which starts when the object is built and
 * repeats every reflushtimes. It uses the high-accuracy mode when a network is connected and
 * device sensors otherwise, and gives coordinates in bd09ll. Each fix goes to MyLocationListener,
 * which passes only some results to the OnGetArea callback. Fixes that come before setOnGetArea is
 * called are dropped, and stoplocation ends the updates.
 */
package com.raltenex.ring.common;

import android.content.Context;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

public class GetArea {

    private Context context;

    public LocationClient mLocationClient;
    public MyLocationListener mMyLocationListener;

    private OnGetArea ongetarea = null;

    public GetArea(Context _context, int reflushtimes) {
        context = _context;
        Toast.makeText(context, "正在定位", Toast.LENGTH_SHORT).show();
        mLocationClient = new LocationClient(context);
        mMyLocationListener = new MyLocationListener();
        mLocationClient.registerLocationListener(mMyLocationListener);

        LocationClientOption option = new LocationClientOption();
        if (Utils.isNetworkConnected(context)) {
            option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 设置定位模式
        } else {
            option.setLocationMode(LocationClientOption.LocationMode.Device_Sensors);
        }
        option.setCoorType("bd09ll");// 设置返回的定位结果坐标系
        option.setScanSpan(reflushtimes);// 设置发起定位请求的间隔
        option.setOpenGps(true);// 设置是否使用gps
        mLocationClient.setLocOption(option);

        option.setIsNeedAddress(true);// 设置是否需要地址信息
        mLocationClient.start();
    }

    public void setOnGetArea(OnGetArea _ongetarea) {
        ongetarea = _ongetarea;
    }

    public void stoplocation() {
        if (mLocationClient != null)
            mLocationClient.stop();
    }

    public class MyLocationListener implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            int code = location.getLocType();

            System.out.println(code + "<<<<----------code====" + location.getLongitude());

            // Only GPS fixes, network fixes and result type 63 are passed on.
            if (code == BDLocation.TypeGpsLocation
                    || code == BDLocation.TypeNetWorkLocation
                    || code == 63) {
                // Both coordinates must be strictly positive, so a fix at 0.0 latitude or at a
                // negative longitude never reaches the callback.
                if (location.getLatitude() > 0.000)
                    if (location.getLongitude() > 0.000)
                        if (ongetarea != null)
                            ongetarea.oncomple(location);
            }
        }
    }

    public interface OnGetArea {
        public void oncomple(BDLocation location);
    }
}
