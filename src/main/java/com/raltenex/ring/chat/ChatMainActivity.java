/*
 * Voice chat with the wearer of the selected device. On open, the messages stored for that device
 * are listed, then the server's clips are fetched, any not yet saved are stored, and the list is
 * read again. Holding the button records an AMR clip. Releasing it measures the clip and uploads
 * it through UploadAvatar. onUploadDone passes the reply to handler, which stores the clip as the
 * user's own message. mRecorder is non-null only while recording; voicepath, sendpath and sendtime
 * carry the current clip from one step to the next.
 */
package com.raltenex.ring.chat;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.raltenex.ring.Interface.OnComPlate;
import com.raltenex.ring.R;
import com.raltenex.ring.common.HandlerInfoSql;
import com.raltenex.ring.common.HandlerNet;
import com.raltenex.ring.common.SourcePanel;
import com.raltenex.ring.common.UploadAvatar;
import com.raltenex.ring.common.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

//语音聊天(与当前设备的佩戴者)
public class ChatMainActivity extends Activity implements View.OnClickListener,
		View.OnTouchListener, UploadAvatar.OnUploadProcessListener {
	private SourcePanel sp;
	private HandlerInfoSql his;
	private TextView titleTxt;
	private TextView backbtn;
	private ListView listview;
	private Button recordbtn;
	private ChatMsgViewAdapter adapter;
	private ArrayList<MsgObj> msglist = new ArrayList<MsgObj>();
	private ProgressDialog mProgressDialog;
	// 数据库和录音文件所在的目录,与Main_mine相同
	private String dbfilename = "";
	private MediaRecorder mRecorder = null;
	private long recordstart = 0;
	// 正在录音(或刚录完)的文件: 目录 + 时间戳 + ".amr"
	public String voicepath = "";
	// 正在上传的语音的时长(秒)和文件
	private int sendtime = 0;
	private String sendpath = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_main);
		sp = (SourcePanel) getApplication();
		// With the usual data directory "/data" this is /data/data/<package>/databases/, which
		// holds both the database and the recordings.
		dbfilename = "/data" + Environment.getDataDirectory().getAbsolutePath() + "/" + getPackageName() + "/databases/";
		his = new HandlerInfoSql(dbfilename);

		titleTxt = (TextView) findViewById(R.id.zuonu_hometxt);
		backbtn = (TextView) findViewById(R.id.head_backbtn);
		backbtn.setVisibility(View.VISIBLE);
		backbtn.setOnClickListener(this);
		listview = (ListView) findViewById(R.id.chat_listview);
		recordbtn = (Button) findViewById(R.id.chat_recordbtn);
		recordbtn.setOnTouchListener(this);

		// The adapter shares msglist, so showlist refills this same list object and notifies the
		// adapter rather than replacing it.
		adapter = new ChatMsgViewAdapter(his, this, msglist, sp);
		listview.setAdapter(adapter);

		// With no device or no user, no list is read and nothing is fetched; startrecord checks
		// the same condition again.
		if (sp.currentequmentobj == null || sp.player == null) {
			titleTxt.setText("语音聊天");
			Toast.makeText(this, "您尚未绑定任何设备", Toast.LENGTH_SHORT).show();
		} else {
			titleTxt.setText(sp.currentequmentobj.username);
			showlist();
			initdata();
		}
	}

	//从数据库读取当前设备的消息,时间早的在前
	private void showlist() {
		msglist.clear();
		if (sp.currentequmentobj != null) {
			// Dates are "yyyy-MM-dd HH:mm:ss" text, which sorts in time order; rowid keeps
			// insertion order for messages stamped in the same second.
			msglist.addAll(his.getchatlist(
					"select * from chattable where codenum=? order by date asc, rowid asc",
					new String[] { sp.currentequmentobj.equmentnum }));
		}
		adapter.notifyDataSetChanged();
		if (msglist.size() > 0) {
			// Scrolls to the newest message at the bottom.
			listview.setSelection(msglist.size() - 1);
		}
	}

	//获取设备的语音,保存尚未保存的
	private void initdata() {
		// Kept in a final local so the callback stores clips under the device the fetch was made
		// for.
		final String code = sp.currentequmentobj.equmentnum;
		HandlerNet net = new HandlerNet(getString(R.string.service_url)
				+ "/massege/voice?" + sp.headsend + "&header[token]="
				+ sp.player.getToken() + "&code=" + code, this, "正在获取语音");
		// The error callback does nothing, so after a failed fetch the list stays as first read.
		net.setcomlistener(new OnComPlate() {

			@Override
			public void complate(Object result) {
				try {
					JSONTokener jsonParser = new JSONTokener(result.toString());
					JSONObject person = (JSONObject) jsonParser.nextValue();
					int success = person.getInt("success");
					String message = person.getString("message");
					if (success == 1) {
						JSONArray voicearr = person.getJSONArray("list");
						for (int i = 0; i < voicearr.length(); i++) {
							JSONObject voiceobj = voicearr.getJSONObject(i);
							int id = voiceobj.getInt("id");
							// 已保存的语音不再保存
							if (his.getchatlist(
									"select * from chattable where codenum=? and id=? and ismine=0",
									new String[] { code, String.valueOf(id) }).size() > 0) {
								continue;
							}
							MsgObj obj = new MsgObj();
							obj.setId(id);
							obj.setCodenum(code);
							obj.setUserid(sp.currentequmentobj.userid);
							obj.setName(voiceobj.getString("name"));
							// dateline is in seconds; times 1000 gives milliseconds, for example
							// 1425520000 becomes 1425520000000.
							obj.setDate(Utils.getDateToString(voiceobj.getLong("dateline") * 1000, "yyyy-MM-dd HH:mm:ss"));
							obj.setText("");
							obj.setTime(voiceobj.getInt("time"));
							// 未下载时为语音的地址,点击后下载
							obj.setFilepath(voiceobj.getString("voice"));
							obj.setIscom(true);
							obj.setIslocal(false);
							obj.setIsread(0);
							obj.setIsmine(false);
							his.setchat(obj);
						}
					} else {
						Toast.makeText(ChatMainActivity.this, message, Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Runs even after a server error or a parse failure, so clips saved before the
				// failure still appear.
				showlist();
			}

			@Override
			public void handlererror() {

			}

		});
	}

	@Override
	public void onClick(View v) {
		if (v == backbtn) {
			finish();
		}
	}

	//按住说话,松开发送
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (v != recordbtn) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startrecord();
			break;
		case MotionEvent.ACTION_UP:
			stoprecord(true);
			break;
		case MotionEvent.ACTION_CANCEL:
			stoprecord(false);
			break;
		}
		// Consuming the down event is what lets the same view receive the later UP or CANCEL.
		return true;
	}

	//开始录音
	private void startrecord() {
		if (sp.currentequmentobj == null || sp.player == null) {
			Toast.makeText(this, "您尚未绑定任何设备", Toast.LENGTH_SHORT).show();
			return;
		}
		// A second press while a recording runs is ignored.
		if (mRecorder != null) {
			return;
		}
		// The current time in milliseconds names the clip, in the same directory as the database.
		voicepath = dbfilename + System.currentTimeMillis() + ".amr";
		mRecorder = new MediaRecorder();
		try {
			// MediaRecorder needs this order: source, format, encoder, output file, prepare, then
			// start.
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mRecorder.setOutputFile(voicepath);
			mRecorder.prepare();
			mRecorder.start();
			// The start time is kept as a fallback for the clip length.
			recordstart = SystemClock.uptimeMillis();
			recordbtn.setText("松开 发送");
		} catch (Exception e) {
			e.printStackTrace();
			mRecorder.release();
			mRecorder = null;
			// Failure without the record permission asks for it; the user then presses again to
			// record.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
					&& checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, 1);
				Toast.makeText(this, "请允许录音权限", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, "录音失败", Toast.LENGTH_SHORT).show();
			}
		}
	}

	//结束录音,send为true时发送
	private void stoprecord(boolean send) {
		if (mRecorder == null) {
			return;
		}
		recordbtn.setText("按住 说话");
		// Measured before stop, so the time spent stopping is not counted.
		long elapsed = SystemClock.uptimeMillis() - recordstart;
		try {
			// stop() throws when almost nothing was recorded; that case is caught here, and the
			// empty-file check below then rejects the clip.
			mRecorder.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
		mRecorder.release();
		mRecorder = null;

		File f = new File(voicepath);
		if (!send) {
			// A cancelled touch, or leaving the page, discards the clip.
			f.delete();
			return;
		}
		if (!f.exists() || f.length() == 0) {
			Toast.makeText(this, "录音失败", Toast.LENGTH_SHORT).show();
			return;
		}
		// 时长以文件内容为准,读不出时用按住的时间,不足一秒按一秒
		long ms = amrlength(f);
		if (ms <= 0) {
			ms = elapsed;
		}
		// Rounds up to whole seconds: 2340 ms gives (2340+999)/1000 = 3. A clip of unknown length
		// held for 400 ms gives 1. A hold of 0 ms gives 0, which is raised to 1.
		int time = (int) ((ms + 999) / 1000);
		if (time < 1) {
			time = 1;
		}
		sendvoice(voicepath, time);
	}

	//AMR文件的时长(毫秒): 每帧20毫秒;不是AMR文件时返回0
	private long amrlength(File f) {
		int[] framesize = new int[] { 12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0 };
		FileInputStream in = null;
		try {
			in = new FileInputStream(f);
			// The whole file is read into memory; the loop repeats because a single read may
			// return fewer bytes than asked.
			byte[] data = new byte[(int) f.length()];
			int len = 0;
			int readcount;
			while (len < data.length && (readcount = in.read(data, len, data.length - len)) > 0) {
				len += readcount;
			}
			String head = "#!AMR\n";
			// ISO-8859-1 maps each byte to one character, so the header bytes compare exactly.
			if (len < head.length() || !new String(data, 0, head.length(), "ISO-8859-1").equals(head)) {
				return 0;
			}
			int pos = head.length();
			long frames = 0;
			while (pos < len) {
				// Bits 3 to 6 of each frame's first byte select an entry in framesize; the step is
				// that first byte plus the size found.
				pos += 1 + framesize[(data[pos] >> 3) & 0x0F];
				frames++;
			}
			// For example, 150 frames give 150 * 20 = 3000 ms.
			return frames * 20;
		} catch (Exception e) {
			return 0;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
			}
		}
	}

	//上传语音
	private void sendvoice(String path, int time) {
		// Kept for handler, because the reply arrives later through a callback.
		sendpath = path;
		sendtime = time;
		UploadAvatar uploadUtil = UploadAvatar.getInstance();
		uploadUtil.setOnUploadProcessListener(this);
		try {
			Map<String, String> params = new HashMap<String, String>();
			// The auth key is the text after the first "=" in sp.headsend; with no "=", indexOf
			// gives -1 and the whole string is sent.
			params.put("header[auth_key]", sp.headsend.substring(sp.headsend.indexOf("=") + 1));
			params.put("header[token]", sp.player.getToken());
			params.put("code", sp.currentequmentobj.equmentnum);
			params.put("time", String.valueOf(time));
			// Returns at once; the upload runs on its own thread and reports back through this
			// page's listener methods.
			uploadUtil.uploadFile(path, "voice", getString(R.string.service_url) + "/massege/sendVoice", params);
			// Only one dialog is shown at a time; onUploadDone or onError dismisses it.
			if (mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(this);
				mProgressDialog.setCancelable(false);
				mProgressDialog.setMessage("正在发送语音");
				mProgressDialog.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * what 1 carries the upload response text. On success the clip is stored as the user's own,
	 * local message and the list is read again.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				try {
					JSONTokener jsonParser = new JSONTokener((String) msg.obj);
					JSONObject person = (JSONObject) jsonParser.nextValue();
					int code = person.getInt("success");
					String mesg = person.getString("message");
					if (code == 1) {
						MsgObj obj = new MsgObj();
						// The id comes from the server reply. filepath is the local recording, so
						// islocal is true, and isread 1 shows no unread mark.
						obj.setId(person.getInt("id"));
						obj.setCodenum(sp.currentequmentobj.equmentnum);
						obj.setUserid(sp.player.getUserid());
						obj.setName(sp.player.getnickname());
						obj.setDate(Utils.getDateToString(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
						obj.setText("");
						obj.setTime(sendtime);
						obj.setFilepath(sendpath);
						obj.setIscom(true);
						obj.setIslocal(true);
						obj.setIsread(1);
						obj.setIsmine(true);
						his.setchat(obj);
						showlist();
					} else {
						Toast.makeText(ChatMainActivity.this, mesg, Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(ChatMainActivity.this, "语音发送失败", Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	@Override
	public void onUploadDone(int responseCode, String result) {
		// The reply text travels in obj; handler parses it and stores the message.
		Message msg = Message.obtain();
		msg.what = 1;
		msg.arg1 = responseCode;
		msg.obj = result;
		handler.sendMessage(msg);
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	@Override
	public void onUploadProcess(int uploadSize) {
		// Progress is only printed.
		System.out.println("uploadSize====" + uploadSize);
	}

	@Override
	public void onError(int responseCode) {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		Toast.makeText(this, "语音发送失败", Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 离开页面时丢弃正在录的语音
		stoprecord(false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 关闭页面时释放播放器
		adapter.stop();
	}
}
