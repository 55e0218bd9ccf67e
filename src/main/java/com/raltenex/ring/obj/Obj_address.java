/*
 * Mutable address record whose String fields all default to empty rather than null.
 */
package com.raltenex.ring.obj;

public class Obj_address {
	public String id="";
	public String username="";
	public String mobile="";
	public String status="";
	public String info="";
}
