/*
 * Mutable record for one equment entry, holding profile strings, numeric ids, an optional decoded
 * avatar Bitmap and a selection flag.
 */
package com.raltenex.ring.obj;

import android.graphics.Bitmap;

public class Obj_equment {
	public String equmentnum="";
	public String username="";
	public String nickname="";
	public int id=0;
	public int userid=0;
	public String avatar="";
	public Bitmap avatarbit=null;
	public String gender="";
	public String birthday="";
	public String weight="";
	public String height="";
	public String mobile="";
	public String casehistory="";
	public boolean isselect=false;
}
