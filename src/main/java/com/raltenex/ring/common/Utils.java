package com.raltenex.ring.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 公用的小工具: 下载图片和文件, 日期转换, 圆角图片, 网络和手机号检测, 版本比较, 保存图片。
 * The download methods block, so they are called from worker threads.
 */
public class Utils {

	// 语音文件的保存目录, 在应用自己的外部存储目录下, 不需要Context
	private static final String VOICE_DIR = "/Android/data/com.raltenex.ring/files/voice/";

	// 日期文字的两种格式, getStringToDate 依次试
	private static final String[] DATE_PATTERNS = { "yyyy-MM-dd", "yyyy年MM月dd日" };

	/**
	 * 下载图片。An empty url, a failed request or data that is not an image gives null.
	 */
	public static Bitmap getBitMap(String url) {
		if (url == null || url.length() == 0) {
			return null;
		}
		HttpURLConnection conn = null;
		InputStream is = null;
		try {
			conn = connect(url, 10000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			is = conn.getInputStream();
			return BitmapFactory.decodeStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (Exception e) {
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * 下载文件(语音)到本地, 返回本地文件的路径。The local file keeps the name the url ends with
	 * (so a ".amr" clip stays ".amr"). Any failure gives "" and leaves no partial file.
	 */
	public static String getfile(String url) {
		if (url == null || url.length() == 0) {
			return "";
		}
		String name = url;
		if (name.indexOf("?") >= 0) {
			name = name.substring(0, name.indexOf("?"));
		}
		name = name.substring(name.lastIndexOf("/") + 1);
		if (name.length() == 0) {
			name = String.valueOf(System.currentTimeMillis());
		}
		File dir = new File(Environment.getExternalStorageDirectory() + VOICE_DIR);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File file = new File(dir, name);
		boolean ok = false;
		HttpURLConnection conn = null;
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			conn = connect(url, 20000);
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				is = conn.getInputStream();
				fos = new FileOutputStream(file);
				byte[] buffer = new byte[4096];
				int len = 0;
				while ((len = is.read(buffer)) != -1) {
					fos.write(buffer, 0, len);
				}
				fos.flush();
				ok = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			ok = false;
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (Exception e) {
				ok = false;
			}
			try {
				if (is != null) {
					is.close();
				}
			} catch (Exception e) {
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
		if (!ok) {
			if (fos != null) {
				file.delete();
			}
			return "";
		}
		return file.getAbsolutePath();
	}

	// 打开一个GET连接, 下载图片和文件共用
	private static HttpURLConnection connect(String url, int readTimeout) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(readTimeout);
		conn.setDoInput(true);
		conn.connect();
		return conn;
	}

	/**
	 * 时间戳(毫秒)转成文字, 例如 ("yyyy-MM-dd") 得到 "2015-03-05"。
	 */
	public static String getDateToString(long time, String pattern) {
		SimpleDateFormat sf = new SimpleDateFormat(pattern);
		return sf.format(new Date(time));
	}

	/**
	 * 日期文字转成时间戳(毫秒, 当天本地时间零点)。Reads "yyyy-MM-dd" and "yyyy年MM月dd日";
	 * anything else (null, empty, a number of seconds) gives 0.
	 */
	public static long getStringToDate(String time) {
		if (time == null || time.length() == 0) {
			return 0;
		}
		for (int i = 0; i < DATE_PATTERNS.length; i++) {
			try {
				SimpleDateFormat sf = new SimpleDateFormat(DATE_PATTERNS[i]);
				Date date = sf.parse(time);
				return date.getTime();
			} catch (Exception e) {
			}
		}
		return 0;
	}

	/**
	 * 圆角图片。A radius of half the width makes a square bitmap round. A null bitmap gives null.
	 */
	public static Bitmap toRoundCorner(Bitmap bitmap, int pixels) {
		if (bitmap == null) {
			return null;
		}
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		final float roundPx = pixels;
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(Color.BLACK);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/**
	 * dp 转成 px, 四舍五入。
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * 检测网络是否连接。
	 */
	public static boolean isNetworkConnected(Context context) {
		if (context == null) {
			return false;
		}
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * 检测手机号: 大陆手机号, 11位数字, 1开头, 第二位是3到9。
	 */
	public static boolean isphonenum(String phone) {
		if (phone == null) {
			return false;
		}
		return phone.matches("^1[3-9]\\d{9}$");
	}

	/**
	 * 比较两个版本号: 按点分段, 逐段比数字, 缺的段算0。例如 "1.10" 比 "1.9" 新, "1.0.1" 比 "1.0" 新,
	 * "1.0" 和 "1" 相同。返回正数表示 a 较新, 0 表示相同, 负数表示 b 较新。
	 */
	public static int compareversion(String a, String b) {
		String[] aarr = a.split("\\.");
		String[] barr = b.split("\\.");
		for (int i = 0; i < aarr.length || i < barr.length; i++) {
			int an = i < aarr.length ? Integer.parseInt(aarr[i].trim()) : 0;
			int bn = i < barr.length ? Integer.parseInt(barr[i].trim()) : 0;
			if (an != bn) {
				return an > bn ? 1 : -1;
			}
		}
		return 0;
	}

	/**
	 * 把图片存成PNG, 返回文件的路径。The file goes in the app's files folder under "avatar".
	 * A null bitmap, or a failed write, gives "" (an upload of "" then reports an error).
	 */
	public static String savePic(Bitmap bitmap, Context context) {
		if (bitmap == null || context == null) {
			return "";
		}
		File dir = new File(context.getFilesDir(), "avatar");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File file = new File(dir, System.currentTimeMillis() + ".png");
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.flush();
			return file.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
			file.delete();
			return "";
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 图片转成PNG的字节数组(微信分享的缩略图)。needRecycle recycles the bitmap afterwards.
	 * A null bitmap gives null.
	 */
	public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
		if (bmp == null) {
			return null;
		}
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (needRecycle) {
			bmp.recycle();
		}
		byte[] result = output.toByteArray();
		try {
			output.close();
		} catch (Exception e) {
		}
		return result;
	}
}
