/*
 * Downloads one bitmap off the calling thread with Utils.getBitMap, then sends it to the given
 * Handler as a what=1 message, with arg1 holding the caller's index and obj the bitmap.
 */
package com.raltenex.ring.Interface;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.raltenex.ring.common.Utils;

public class FQReceiveThread extends Thread {
	String url = "";
	int index = 0;
	Handler handler;

	public FQReceiveThread(String _url, int _index,Handler _handler) {
		url = _url;
		index = _index;
		handler = _handler;
	}
	
	public void run() {
		System.out.println(url);
		Bitmap bitmap = Utils.getBitMap(url);
		Message msg = new Message();
		msg.what = 1;
		msg.arg1 = index;
		msg.obj = bitmap;
		handler.sendMessage(msg);
	}
}
