/*
 * Mutable clock entry record: text fields default to empty, numeric fields to zero.
 */
package com.raltenex.ring.obj;

public class Obj_clock {
	public int id=0;
	public String timestr="";
	public String daystr="";
	public String infostr="";
	public int type=0;
	public int repeat=0;
}
