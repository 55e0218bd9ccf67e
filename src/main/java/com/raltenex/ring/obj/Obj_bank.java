/*
 * Mutable bank record; strings default to empty and status to false.
 */
package com.raltenex.ring.obj;

public class Obj_bank {
	public String code="";
	public String bankname="";
	public String bank="";
	public String username="";
	public boolean status=false;	
}
