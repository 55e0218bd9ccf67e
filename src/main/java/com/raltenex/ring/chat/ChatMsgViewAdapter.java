/*
 * Binds a list of chat messages to list rows and plays their voice clips. Each row uses the
 * right-hand layout for the user's own messages and the left-hand layout for the rest, and shows
 * either text or, for a path containing ".amr", a voice icon with its duration. Tapping a voice
 * row plays the local file, or starts a ReceiveThread that downloads it. Background threads post
 * their results to `handler`, which saves the message's new state through HandlerInfoSql, caches
 * avatar bitmaps in SourcePanel and refreshes the list. One MediaPlayer and one mplayTask at a
 * time play and animate a clip, and stop() releases them.
 */
package com.raltenex.ring.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.raltenex.ring.R;
import com.raltenex.ring.common.HandlerInfoSql;
import com.raltenex.ring.common.SourcePanel;
import com.raltenex.ring.common.Utils;

import java.io.File;
import java.util.List;

public class ChatMsgViewAdapter extends BaseAdapter {
	private static final String TAG = ChatMsgViewAdapter.class
			.getSimpleName();

	/**
	 * View type values returned by getItemViewType: 0 for the user's own messages (isIsmine true)
	 * and 1 for all others; they must stay below getViewTypeCount(), which is 2.
	 */
	public static interface IMsgViewType {
		int IMVT_COM_MSG = 0;
		int IMVT_TO_MSG = 1;
	}

	private List<MsgObj> coll;
	private Context ctx;
	private HandlerInfoSql his;

	private LayoutInflater mInflater;
	private SourcePanel sp;

	/**
	 * Shared by every row, so starting one clip stops whichever clip was playing.
	 */
	private MediaPlayer mMediaPlayer = new MediaPlayer();

	public ChatMsgViewAdapter(HandlerInfoSql _his, Context context,
			List<MsgObj> coll, SourcePanel _sp) {
		this.ctx = context;
		this.his = _his;
		this.coll = coll;
		this.sp = _sp;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return coll.size();
	}

	@Override
	public Object getItem(int position) {
		return coll.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public int getItemViewType(int position) {
		MsgObj entity = coll.get(position);
		return entity.isIsmine() ? IMsgViewType.IMVT_COM_MSG
				: IMsgViewType.IMVT_TO_MSG;
	}

	public int getViewTypeCount() {
		return 2;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		final MsgObj entity = coll.get(position);
		ViewHolder viewHolder = new ViewHolder();
		View view = null;
		if (!entity.isIsmine()) {
			view = mInflater.inflate(R.layout.chatting_item_msg_text_left,
					null);
		} else {
			view = mInflater.inflate(R.layout.chatting_item_msg_text_right,
					null);

		}

		// Links the message to the holder bound here, so later playback and animation callbacks
		// draw on this row; each bind replaces the holder, so they reach the most recently bound
		// row.
		entity.setCellview(viewHolder);
		viewHolder.touchview = (LinearLayout) view.findViewById(R.id.tv_touch);
		viewHolder.tvContent = (TextView) view
				.findViewById(R.id.tv_chatcontent);
		viewHolder.tvTime = (TextView) view.findViewById(R.id.tv_time);

		viewHolder.tvDay = (TextView) view.findViewById(R.id.tv_daytxt);

		viewHolder.pro = (ProgressBar) view.findViewById(R.id.tv_pro);
		viewHolder.pro.setVisibility(View.GONE);

		viewHolder.avatar = (ImageView) view.findViewById(R.id.iv_userhead);

		viewHolder.isread = (LinearLayout) view.findViewById(R.id.unread);

		view.setTag(viewHolder);
		viewHolder.tvDay.setText(entity.getDate());
		// Voice messages are recognised only by ".amr" appearing anywhere in the file path; other
		// rows show their text and clear any icon and duration.
		if (entity.getFilepath().contains(".amr")) {
			viewHolder.tvContent.setText("");
			if (entity.isIsmine()) {
				viewHolder.tvContent.setCompoundDrawablesWithIntrinsicBounds(0,
						0, R.drawable.chatto_voice_playing_f3, 0);
			} else {
				viewHolder.tvContent.setCompoundDrawablesWithIntrinsicBounds(0,
						0, R.drawable.chatto_voice_playing_f3s, 0);
			}
			// Duration followed by two apostrophes, e.g. a time of 5 shows as "5''".
			viewHolder.tvTime.setText(entity.getTime() + "''");
			// The spinner shows only while a tap's download runs (iscom cleared) and the file is not local yet.
			if (entity.isIscom() || entity.isIslocal()) {
				viewHolder.pro.setVisibility(View.GONE);
			} else {
				viewHolder.pro.setVisibility(View.VISIBLE);
			}
		} else {
			viewHolder.tvContent.setText(entity.getText());
			viewHolder.tvContent.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					0, 0);
			viewHolder.tvTime.setText("");
		}

		// Only an isread of 0 shows the unread marker; any other value hides it.
		if (entity.getIsread() == 0) {
			viewHolder.isread.setVisibility(View.VISIBLE);
		} else {
			viewHolder.isread.setVisibility(View.GONE);
		}

		if (entity.isIsmine()) {
			// Uses the cached bitmap when there is one; otherwise, when the avatar path is
			// non-empty, a thread fetches it and posts what=2, so later binds find it cached.
			if (sp.player.getAvatorbit() != null) {
				viewHolder.avatar.setImageBitmap(Utils.toRoundCorner(
						sp.player.getAvatorbit(), 20));
			} else {
				if (!sp.player.getAvator().equals("")) {
					ReceiveThread thread = new ReceiveThread(null, sp.player
							.getAvator(), "");
					thread.start();
				}
			}
		} else {
			if (sp.currentequmentobj.avatarbit != null) {
				viewHolder.avatar.setImageBitmap(Utils.toRoundCorner(
						sp.currentequmentobj.avatarbit, 20));
			} else {
				if (!sp.currentequmentobj.avatar.equals("")) {
					ReceiveThread thread = new ReceiveThread(null, "",
							sp.currentequmentobj.avatar);
					thread.start();
				}
			}
		}

		viewHolder.touchview.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only voice rows react to a tap; text rows do nothing.
				boolean isamr = entity.getFilepath().contains(".amr");
				try {
					if (isamr) {
						if (entity.isIslocal()) {
							File f = new File(entity.getFilepath());
							if (f.exists()) {
								playMusic(entity);
							} else {
								Toast.makeText(ctx, "语音文件不存在",
										Toast.LENGTH_SHORT).show();
							}
						} else {
							// Refreshing before the thread starts redraws the row, so its spinner
							// is already showing while the file downloads.
							entity.setIscom(false);
							notifyDataSetChanged();

							ReceiveThread thread = new ReceiveThread(entity, "",
									"");
							thread.start();
						}
					}
				} catch (Exception e) {
				}

			}
		});
		return view;
	}

	/**
	 * The animation task of the clip now playing, or null before the first play; playMusic and
	 * stop() remove it from mHandler.
	 */
	private mplayTask move = null;
	/**
	 * Runs on the looper of the thread that built the adapter. what=1 is a finished voice
	 * download, what=2 the user's avatar and what=3 the device avatar; a null payload is ignored.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {

				MsgObj entity = (MsgObj) msg.obj;
				if (entity != null) {
					// The message is marked read and saved before playing; updatechat writes
					// filepath, iscom, islocal and isread for rows with this id, and playback
					// starts only if the downloaded file exists.
					entity.setIsread(1);
					his.updatechat(entity);
					notifyDataSetChanged();

					File f = new File(entity.getFilepath());
					if (f.exists()) {
						playMusic(entity);
					}
				}
			} else if (msg.what == 2) {
				Bitmap bitmap = (Bitmap) msg.obj;
				if (bitmap != null) {
					if (sp.player != null) {
						sp.player.setAvatorbit(bitmap);
						notifyDataSetChanged();
					}
				}
			} else if (msg.what == 3) {
				Bitmap bitmap = (Bitmap) msg.obj;
				if (bitmap != null) {
					if (sp.currentequmentobj != null) {
						sp.currentequmentobj.avatarbit = bitmap;
						notifyDataSetChanged();
					}
				}
			}
		}
	};

	/**
	 * Schedules the 300 ms animation frames.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Stops and resets the shared player so only one clip plays at a time, ends the previous clip's
	 * animation on its static last frame, then starts the frame animation.
	 */
	private void playMusic(final MsgObj _entity) {
		try {
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
			}
			// Puts the previous clip's row back on its static last frame before a new clip starts.
			if (move != null) {
				mHandler.removeCallbacks(move);
				move._entity.getCellview().tvContent.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						move._entity.isIsmine() ? R.drawable.chatto_voice_playing_f3
								: R.drawable.chatto_voice_playing_f3s, 0);
			}
			// reset returns the player to its idle state so it accepts a new data source; prepare
			// loads the file synchronously before start.
			mMediaPlayer.reset();
			mMediaPlayer.setDataSource(_entity.getFilepath());
			mMediaPlayer.prepare();
			mMediaPlayer.start();
			move = new mplayTask(_entity);
			mMediaPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							mHandler.removeCallbacks(move);
							if (_entity.isIsmine()) {
								_entity.getCellview().tvContent
										.setCompoundDrawablesWithIntrinsicBounds(
												0,
												0,
												R.drawable.chatto_voice_playing_f3,
												0);
							} else {
								_entity.getCellview().tvContent
										.setCompoundDrawablesWithIntrinsicBounds(
												0,
												0,
												R.drawable.chatto_voice_playing_f3s,
												0);
							}
						}
					});
			// The first frame change comes 300 ms after playback starts.
			mHandler.postDelayed(move, 300);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Ends the animation and releases the player; the chat screen calls it when it is destroyed.
	 */
	public void stop() {
		mHandler.removeCallbacks(move);
		mMediaPlayer.release();
	}

	/**
	 * Cycles the voice icon through three frames, using the own-message set or the other set
	 * according to isIsmine. With i starting at 0, successive runs show f2, f3, f1 (3 wraps to 0),
	 * f2, and so on.
	 */
	private class mplayTask implements Runnable {
		int i = 0;
		MsgObj _entity;
		int[] pmarr = new int[] { R.drawable.chatto_voice_playing_f1,
				R.drawable.chatto_voice_playing_f2,
				R.drawable.chatto_voice_playing_f3 };
		int[] pearr = new int[] { R.drawable.chatto_voice_playing_f1s,
				R.drawable.chatto_voice_playing_f2s,
				R.drawable.chatto_voice_playing_f3s };

		public mplayTask(MsgObj entity) {
			_entity = entity;
		}

		public void run() {
			if (_entity.isIsmine()) {
				i++;
				if (i > pmarr.length - 1) {
					i = 0;
				}
				_entity.getCellview().tvContent
						.setCompoundDrawablesWithIntrinsicBounds(0, 0,
								pmarr[i], 0);
			} else {
				i++;
				if (i > pearr.length - 1) {
					i = 0;
				}
				_entity.getCellview().tvContent
						.setCompoundDrawablesWithIntrinsicBounds(0, 0,
								pearr[i], 0);
			}
			// Reposts through the `move` field, so only the task of the current clip keeps running
			// once playMusic replaces it.
			mHandler.postDelayed(move, 300);
		}

	}

	static class ViewHolder {
		public TextView tvTime;
		public TextView tvDay;
		public TextView tvContent;
		public ImageView avatar;
		public ProgressBar pro;
		public LinearLayout touchview;
		public LinearLayout isread;
	}

	/**
	 * Does one of three jobs, chosen by its arguments: with a message it downloads the voice file;
	 * otherwise it loads the own avatar if that path is non-empty, or else the device avatar.
	 */
	private class ReceiveThread extends Thread {
		MsgObj entity;
		String mineavatar;
		String equmentavatar;

		ReceiveThread(MsgObj _entity, String _mineavatar, String _equmentavatar) {
			entity = _entity;
			mineavatar = _mineavatar;
			equmentavatar = _equmentavatar;
		}

		public void run() {
			Message msg = new Message();

			if (entity != null) {
				// Utils.getfile returns the local path, or an empty string when it gets none; then
				// no message is sent and the row keeps its spinner.
				String filename = Utils.getfile(entity.getFilepath());

				if (filename.equals("")) {
					msg.what = 0;
				} else {
					// Setting iscom and islocal hides the spinner on the next bind and makes later
					// taps play the file directly.
					entity.setFilepath(filename);
					entity.setIscom(true);
					entity.setIslocal(true);
					msg.what = 1;
					msg.obj = entity;
					handler.sendMessage(msg);
				}
			} else {
				if (!mineavatar.equals("")) {
					// Utils.getBitMap may yield null; the handler ignores a null bitmap.
					Bitmap bitmap = Utils.getBitMap(mineavatar);
					msg.what = 2;
					msg.obj = bitmap;
					handler.sendMessage(msg);
				} else if (!equmentavatar.equals("")) {
					Bitmap bitmap = Utils.getBitMap(equmentavatar);
					msg.what = 3;
					msg.obj = bitmap;
					handler.sendMessage(msg);
				}
			}
		}
	}
}
