// Stand-in for the Baidu map SDK's OverlayOptions: the common type of things drawn on the map.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
}
