/*
 * Mutable order record; every field, including price and counts, is a String defaulting to empty.
 */
package com.raltenex.ring.obj;

public class Obj_order {
	public String id="";
	public String logistics_id="";
	public String status="";
	public String ordername="";
	public String price="";
	public String counts="";
	public String logistics_pay="";
}
