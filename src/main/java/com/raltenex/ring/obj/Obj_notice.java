/*
 * Mutable notice record with type, time and text, all defaulting to empty.
 */
package com.raltenex.ring.obj;

public class Obj_notice {
	public String type="";
	public String time="";
	public String notice="";
}
