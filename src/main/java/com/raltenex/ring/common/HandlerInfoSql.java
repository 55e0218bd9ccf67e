/*
 * Keeps chat messages in table chattable of the SQLite file ringinfo.db under data_path. Each
 * method opens the database, creates the table if it is missing, does one operation and closes it
 * again, so no connection is held and any method may be called first. setchat inserts a full row
 * and updatechat rewrites only the download and read fields by id. getchatlist runs SQL given by
 * the caller and maps the rows back to MsgObj, and cleanchat deletes every row.
 */
package com.raltenex.ring.common;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.raltenex.ring.chat.MsgObj;

import java.io.File;
import java.util.ArrayList;

public class HandlerInfoSql {
	/**
	 * Appended straight to data_path, so data_path must end with a separator; "/data/ring/" gives
	 * "/data/ring/ringinfo.db".
	 */
	private String infodatabase = "ringinfo.db";
	private String data_path = "";

	/**
	 * Creates the directory, with any parents, so that the database file can be opened there
	 * later.
	 */
	public HandlerInfoSql(String _datepath) {
		data_path = _datepath;
		File file = new File(data_path);
		if (!file.exists()) {
			file.mkdirs();
		}
	}

	public void cleanchat() {
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(data_path
				+ infodatabase, null);

		db.execSQL("create table if not exists chattable( "
				+ "id integer, "
				+ "codenum varchar, " + "userid integer, " + "sendname varchar, "
				+ "date varchar, " + "text varchar, " + "time integer, "
				+ "filepath varchar, " + "iscom integer, " + "islocal integer, "
				+ "isread integer, "
				+ "ismine integer)");

		// With no where clause, every row is deleted and the table is kept.
		db.delete("chattable", null, null);

		db.close();
	}

	public void setchat(MsgObj obj) {
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(data_path
				+ infodatabase, null);

		db.execSQL("create table if not exists chattable( "
				+ "id integer, "
				+ "codenum varchar, " + "userid integer, " + "sendname varchar, "
				+ "date varchar, " + "text varchar, " + "time integer, "
				+ "filepath varchar, " + "iscom integer, " + "islocal integer, "
				+ "isread integer, "
				+ "ismine integer)");

		ContentValues values = new ContentValues();

		values.put("id", obj.getId());
		values.put("codenum", obj.getCodenum());
		values.put("userid", obj.getUserid());
		values.put("sendname", obj.getName());
		values.put("date", obj.getDate());
		values.put("text", obj.getText());
		values.put("time", obj.getTime());
		values.put("filepath", obj.getFilepath());
		// Booleans are stored as 1 or 0; isread is stored as the int it already is.
		values.put("iscom", obj.isIscom() ? 1 : 0);
		values.put("islocal", obj.isIslocal() ? 1 : 0);
		values.put("isread", obj.getIsread());
		values.put("ismine", obj.isIsmine() ? 1 : 0);
		// The table has no key on id, so inserting the same id twice gives two rows, and
		// updatechat then changes both.
		db.insert("chattable", "id", values);

		db.close();
	}

	public void updatechat(MsgObj obj) {
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(data_path
				+ infodatabase, null);

		db.execSQL("create table if not exists chattable( "
				+ "id integer, "
				+ "codenum varchar, " + "userid integer, " + "sendname varchar, "
				+ "date varchar, " + "text varchar, " + "time integer, "
				+ "filepath varchar, " + "iscom integer, " + "islocal integer, "
				+ "isread integer, "
				+ "ismine integer)");

		ContentValues values = new ContentValues();

		values.put("filepath", obj.getFilepath());
		values.put("iscom", obj.isIscom() ? 1 : 0);
		values.put("islocal", obj.isIslocal() ? 1 : 0);
		values.put("isread", obj.getIsread());

		// Matches every row whose id equals the message's id; the other columns keep their stored
		// values.
		db.update("chattable", values, "id=?",
				new String[] { String.valueOf(obj.getId()) });

		db.close();
	}

	/**
	 * strarr binds the ? placeholders in sql, and the query must return chattable's columns by
	 * their names, since each column is looked up by name below.
	 */
	public ArrayList<MsgObj> getchatlist(String sql, String[] strarr) {
		ArrayList<MsgObj> list = new ArrayList<MsgObj>();

		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(data_path
				+ infodatabase, null);

		db.execSQL("create table if not exists chattable( "
				+ "id integer, "
				+ "codenum varchar, " + "userid integer, " + "sendname varchar, "
				+ "date varchar, " + "text varchar, " + "time integer, "
				+ "filepath varchar, " + "iscom integer, " + "islocal integer, "
				+ "isread integer, "
				+ "ismine integer)");

		Cursor cur = db.rawQuery(sql, strarr);

		int indexname = cur.getColumnIndex("sendname");
		int indexid = cur.getColumnIndex("id");
		int indexdate = cur.getColumnIndex("date");
		int indextext = cur.getColumnIndex("text");
		int indextime = cur.getColumnIndex("time");
		int indexfilepath = cur.getColumnIndex("filepath");
		int indexiscom = cur.getColumnIndex("iscom");
		int indexislocal = cur.getColumnIndex("islocal");
		int indexismine = cur.getColumnIndex("ismine");
		int indexcdnum = cur.getColumnIndex("codenum");
		int indexuserid = cur.getColumnIndex("userid");
		int indexisread = cur.getColumnIndex("isread");

		// On an empty result, isAfterLast is already true, so the loop is skipped and an empty
		// list is returned.
		cur.moveToFirst();

		while (!cur.isAfterLast()) {
			MsgObj obj = new MsgObj();
			obj.setId(cur.getInt(indexid));
			obj.setCodenum(cur.getString(indexcdnum));
			obj.setUserid(cur.getInt(indexuserid));
			obj.setName(cur.getString(indexname));
			obj.setDate(cur.getString(indexdate));
			obj.setText(cur.getString(indextext));
			obj.setTime(cur.getInt(indextime));
			obj.setFilepath(cur.getString(indexfilepath));
			// Only a stored 1 counts as true; any other value reads as false.
			obj.setIscom(cur.getInt(indexiscom) == 1);
			obj.setIslocal(cur.getInt(indexislocal) == 1);
			obj.setIsmine(cur.getInt(indexismine) == 1);
			obj.setIsread(cur.getInt(indexisread));

			list.add(obj);
			cur.moveToNext();
		}
		cur.close();
		db.close();
		return list;
	}

}
