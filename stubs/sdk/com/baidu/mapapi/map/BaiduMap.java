// Stand-in for the Baidu map SDK's BaiduMap: draws nothing; it keeps what it is given (map type,
// my-location flag and data, overlays, the status it was moved to) and exposes it through getters.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BaiduMap {
	public static final int MAP_TYPE_NORMAL = 1;

	private int mapType = MAP_TYPE_NORMAL;
	private boolean myLocationEnabled = false;
	private MyLocationData locationData;
	private MapStatusUpdate mapStatus;
	private final List<OverlayOptions> overlays = new ArrayList<OverlayOptions>();

	BaiduMap() {
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public void setMyLocationData(MyLocationData data) {
		locationData = data;
	}

	public void addOverlay(OverlayOptions options) {
		if (options != null)
			overlays.add(options);
	}

	public void animateMapStatus(MapStatusUpdate update) {
		if (update == null)
			return;
		mapStatus = update;
	}

	// Getters for tests (not part of the SDK's surface used by the app).

	public int getMapType() {
		return mapType;
	}

	public boolean isMyLocationEnabled() {
		return myLocationEnabled;
	}

	public MyLocationData getLocationData() {
		return locationData;
	}

	public List<OverlayOptions> getOverlays() {
		return Collections.unmodifiableList(overlays);
	}

	public MapStatusUpdate getMapStatus() {
		return mapStatus;
	}

	public LatLng getCenter() {
		return mapStatus == null ? null : mapStatus.getTarget();
	}
}
