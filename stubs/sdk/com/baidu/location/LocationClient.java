// Stand-in for the Baidu location SDK's LocationClient: hands on to Android's LocationManager.
// start() requests updates on the main looper (GPS when the option opens it or in Device_Sensors
// mode, network too in Hight_Accuracy mode); each Android fix becomes a BDLocation (converted to
// BD-09 when the option asks for "bd09ll", otherwise left as WGS-84) given to every registered
// listener; stop() removes the updates.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Unlike the Baidu SDK, which returns GCJ-02 coordinates for the default "gcj02" type, this stub
 * gives the device's WGS-84 position for every type but "bd09ll", and it takes fixes from
 * Android's providers on the main looper.
 */
public class LocationClient {
	private static final String TAG = "LocationClient";

	private final Context context;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started = false;

	private final LocationListener androidListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			deliver(location);
		}
	};

	public LocationClient(Context context) {
		this.context = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		if (listener != null && !listeners.contains(listener))
			listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		if (option != null)
			this.option = option;
	}

	public void start() {
		if (started)
			return;
		LocationManager lm = locationManager();
		if (lm == null)
			return;
		started = true;
		long minTime = Math.max(option.getScanSpan(), 0);
		boolean gps = option.isOpenGps() || option.getLocationMode() == LocationClientOption.LocationMode.Device_Sensors;
		boolean network = option.getLocationMode() == LocationClientOption.LocationMode.Hight_Accuracy;
		if (gps)
			request(lm, LocationManager.GPS_PROVIDER, minTime);
		if (network)
			request(lm, LocationManager.NETWORK_PROVIDER, minTime);
	}

	public void stop() {
		if (!started)
			return;
		started = false;
		LocationManager lm = locationManager();
		if (lm != null)
			lm.removeUpdates(androidListener);
	}

	public boolean isStarted() {
		return started;
	}

	private LocationManager locationManager() {
		return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	private void request(LocationManager lm, String provider, long minTime) {
		try {
			lm.requestLocationUpdates(provider, minTime, 0f, androidListener, Looper.getMainLooper());
		} catch (SecurityException e) {
			Log.w(TAG, "no permission for " + provider, e);
		} catch (IllegalArgumentException e) {
			Log.w(TAG, "no provider " + provider, e);
		}
	}

	private void deliver(Location location) {
		if (!started)
			return;
		BDLocation bd = toBDLocation(location);
		// A scan span under one second asks for a single fix.
		if (option.getScanSpan() < 1000)
			stop();
		for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners))
			l.onReceiveLocation(bd);
	}

	private BDLocation toBDLocation(Location location) {
		BDLocation bd = new BDLocation();
		double lat = location.getLatitude();
		double lng = location.getLongitude();
		if ("bd09ll".equalsIgnoreCase(option.getCoorType())) {
			LatLng converted = new CoordinateConverter()
					.from(CoordinateConverter.CoordType.GPS)
					.coord(new LatLng(lat, lng))
					.convert();
			lat = converted.latitude;
			lng = converted.longitude;
		}
		bd.setLatitude(lat);
		bd.setLongitude(lng);
		bd.setRadius(location.hasAccuracy() ? location.getAccuracy() : 0f);
		bd.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(location.getTime())));
		if (LocationManager.NETWORK_PROVIDER.equals(location.getProvider()))
			bd.setLocType(BDLocation.TypeNetWorkLocation);
		else
			bd.setLocType(BDLocation.TypeGpsLocation);
		return bd;
	}
}
