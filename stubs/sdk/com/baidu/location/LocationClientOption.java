// Stand-in for the Baidu location SDK's LocationClientOption: the settings a LocationClient uses.
package com.baidu.location;

public class LocationClientOption {
	public enum LocationMode {
		// GPS and network.
		Hight_Accuracy,
		// GPS only.
		Device_Sensors
	}

	private LocationMode locationMode = LocationMode.Hight_Accuracy;
	private String coorType = "gcj02";
	private int scanSpan = 0;
	private boolean openGps = false;
	private boolean needAddress = false;

	public void setLocationMode(LocationMode mode) {
		locationMode = mode;
	}

	public LocationMode getLocationMode() {
		return locationMode;
	}

	// "bd09ll" gives Baidu coordinates; the stand-in LocationClient leaves any other type as the
	// device's WGS-84 position.
	public void setCoorType(String type) {
		coorType = type;
	}

	public String getCoorType() {
		return coorType;
	}

	// Milliseconds between fixes; under 1000 means a single fix.
	public void setScanSpan(int span) {
		scanSpan = span;
	}

	public int getScanSpan() {
		return scanSpan;
	}

	public void setOpenGps(boolean open) {
		openGps = open;
	}

	public boolean isOpenGps() {
		return openGps;
	}

	public void setIsNeedAddress(boolean need) {
		needAddress = need;
	}

	public boolean isNeedAddress() {
		return needAddress;
	}
}
