// Stand-in for the Baidu map SDK's PolylineOptions: keeps the width, colour and points it is given.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class PolylineOptions extends OverlayOptions {
	private int width = 5;
	private int color = 0xff000000;
	private List<LatLng> points = new ArrayList<LatLng>();

	public PolylineOptions width(int width) {
		this.width = width;
		return this;
	}

	public PolylineOptions color(int color) {
		this.color = color;
		return this;
	}

	public PolylineOptions points(List<LatLng> points) {
		// A line needs at least two points.
		if (points == null || points.size() < 2)
			throw new IllegalArgumentException("a polyline needs at least two points");
		this.points = new ArrayList<LatLng>(points);
		return this;
	}

	public int getWidth() {
		return width;
	}

	public int getColor() {
		return color;
	}

	public List<LatLng> getPoints() {
		return points;
	}
}
