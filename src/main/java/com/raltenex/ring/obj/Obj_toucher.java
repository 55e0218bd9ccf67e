/*
 * Mutable toucher record: id, username and phonenum, each defaulting to empty.
 */
package com.raltenex.ring.obj;

public class Obj_toucher {
	public String id="";
	public String username="";
	public String phonenum="";
}
