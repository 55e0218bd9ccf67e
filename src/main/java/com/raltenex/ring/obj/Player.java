/*
 * Holds one user's state in memory: identifiers and credentials such as userid, userkey, token,
 * openid and code, display fields such as nickname, avatar URL with its decoded Bitmap and
 * birthday, plus several integer counters and point scores. Most state is private behind plain
 * getters and setters that do no validation or conversion. The four userinfo_ fields are public
 * and are read or written directly. Every default is non-null except avatorbit, so a fresh
 * instance shows zeros, empty strings and an empty adarr.
 */
package com.raltenex.ring.obj;

import android.graphics.Bitmap;

public class Player {
	private String emailphone = "";
	/**
	 * A new Player reports "admin" until setnickname is called; both nickname accessors are
	 * spelled with a lower-case n.
	 */
	private String nickname = "admin";
	private int userid = 0;
	private String userkey="";
	private String sysid="";
	private String avator="";
	/**
	 * The default is a literal display string, not a parsed date, and setBrithday accepts any
	 * text.
	 */
	private String brithday="1971年1月1日";
	/**
	 * Stays null until setAvatorbit is called, so callers must handle a missing Bitmap.
	 */
	private Bitmap avatorbit=null;
	private String token="";
	private String code="";
	private boolean new_user=false;
	private int alert_count=0;
	private int position_count=0;
	private int rest_point=0;
	private int activity_point=0;
	private int posture_point=0;
	private int sleep_point=0;
	private String[] adarr=new String[0];
	private String openid="";
	public String userinfo_name="";
	public String userinfo_phone="";
	public String userinfo_gender="";
	public String userinfo_address="";
	public String getOpenid() {
		return openid;
	}
	public void setOpenid(String openid) {
		this.openid = openid;
	}
	public Bitmap getAvatorbit() {
		return avatorbit;
	}
	public void setAvatorbit(Bitmap avatorbit) {
		this.avatorbit = avatorbit;
	}
	public String getBrithday() {
		return brithday;
	}
	public void setBrithday(String brithday) {
		this.brithday = brithday;
	}
	public String getAvator() {
		return avator;
	}
	public void setAvator(String avator) {
		this.avator = avator;
	}

	public String getEmailphone() {
		return emailphone;
	}
	public void setEmailphone(String emailphone) {
		this.emailphone = emailphone;
	}
	public String getnickname() {
		return nickname;
	}
	public void setnickname(String nickname) {
		this.nickname = nickname;
	}

	public int getUserid() {
		return userid;
	}
	public void setUserid(int userid) {
		this.userid = userid;
	}
	public String getUserkey() {
		return userkey;
	}
	public void setUserkey(String userkey) {
		this.userkey = userkey;
	}
	public String getSysid() {
		return sysid;
	}
	public void setSysid(String sysid) {
		this.sysid = sysid;
	}
	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public boolean isNew_user() {
		return new_user;
	}
	public void setNew_user(boolean new_user) {
		this.new_user = new_user;
	}
	public int getAlert_count() {
		return alert_count;
	}
	public void setAlert_count(int alert_count) {
		this.alert_count = alert_count;
	}
	public int getPosition_count() {
		return position_count;
	}
	public void setPosition_count(int position_count) {
		this.position_count = position_count;
	}
	public int getRest_point() {
		return rest_point;
	}
	public void setRest_point(int rest_point) {
		this.rest_point = rest_point;
	}
	public int getActivity_point() {
		return activity_point;
	}
	public void setActivity_point(int activity_point) {
		this.activity_point = activity_point;
	}
	public int getPosture_point() {
		return posture_point;
	}
	public void setPosture_point(int posture_point) {
		this.posture_point = posture_point;
	}
	public int getSleep_point() {
		return sleep_point;
	}
	public void setSleep_point(int sleep_point) {
		this.sleep_point = sleep_point;
	}
	/**
	 * setAdarr stores the caller's array reference and getAdarr returns that same array, so
	 * changes made through either side are visible to the other.
	 */
	public String[] getAdarr() {
		return adarr;
	}
	public void setAdarr(String[] adarr) {
		this.adarr = adarr;
	}
	
}
