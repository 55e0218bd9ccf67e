package com.raltenex.ring.chat;

/**
 * One chat message, a row of HandlerInfoSql's chattable and of ChatMsgViewAdapter's list.
 * ismine: the user's own message (right) or the wearer's (left). filepath: for a voice clip
 * (".amr") the server's URL until it is downloaded, then the local file. islocal: filepath is a
 * local file. iscom: no download is running (cleared while a tap downloads the clip).
 * isread: 0 shows the unread mark.
 */
public class MsgObj {
	private int id = 0;
	private String codenum = "";
	private int userid = 0;
	private String name = "";
	private String date = "";
	private String text = "";
	private int time = 0;
	private String filepath = "";
	private boolean iscom = true;
	private boolean islocal = false;
	private int isread = 0;
	private boolean ismine = false;
	private ChatMsgViewAdapter.ViewHolder cellview = null;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getCodenum() {
		return codenum;
	}

	public void setCodenum(String codenum) {
		this.codenum = codenum;
	}

	public int getUserid() {
		return userid;
	}

	public void setUserid(int userid) {
		this.userid = userid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public int getTime() {
		return time;
	}

	public void setTime(int time) {
		this.time = time;
	}

	public String getFilepath() {
		return filepath;
	}

	public void setFilepath(String filepath) {
		this.filepath = filepath;
	}

	public boolean isIscom() {
		return iscom;
	}

	public void setIscom(boolean iscom) {
		this.iscom = iscom;
	}

	public boolean isIslocal() {
		return islocal;
	}

	public void setIslocal(boolean islocal) {
		this.islocal = islocal;
	}

	public int getIsread() {
		return isread;
	}

	public void setIsread(int isread) {
		this.isread = isread;
	}

	public boolean isIsmine() {
		return ismine;
	}

	public void setIsmine(boolean ismine) {
		this.ismine = ismine;
	}

	public ChatMsgViewAdapter.ViewHolder getCellview() {
		return cellview;
	}

	public void setCellview(ChatMsgViewAdapter.ViewHolder cellview) {
		this.cellview = cellview;
	}
}
