/*
 * Sends one file and a set of text fields to a URL as a multipart/form-data POST, and reports
 * progress and the outcome to a listener. getInstance returns one shared object. uploadFile
 * captures the listener set at that moment and starts a thread that builds the body, streams the
 * file and reads the reply. Each callback is posted through a handler on the main looper, and
 * nothing is posted when the captured listener is null.
 */
package com.raltenex.ring.common;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

/**
 * 上传头像: 用 multipart/form-data 把一个文件和若干表单字段 POST 到服务器。
 * The upload runs on its own thread; every callback of the listener arrives on the main thread.
 * A reply with HTTP 200 goes to onUploadDone(200, body); another HTTP code goes to onError(code);
 * a missing file or a failed connection goes to onError(-1).
 */
public class UploadAvatar {

	private static UploadAvatar uploadUtil;
	/**
	 * Generated once per process and used by every upload.
	 */
	private static final String BOUNDARY = UUID.randomUUID().toString(); // 边界标识
	private static final String PREFIX = "--";
	private static final String LINE_END = "\r\n";
	private static final String CHARSET = "UTF-8";
	// 本地的错误(文件不存在, 连接失败)
	private static final int UPLOAD_FAIL_CODE = -1;

	private OnUploadProcessListener onUploadProcessListener;
	/**
	 * Bound to the main looper, so posted callbacks run on the UI thread whichever thread created
	 * this object.
	 */
	private Handler mainhandler = new Handler(Looper.getMainLooper());

	private UploadAvatar() {
	}

	/**
	 * 单例模式获取上传工具类
	 */
	public static UploadAvatar getInstance() {
		if (null == uploadUtil) {
			uploadUtil = new UploadAvatar();
		}
		return uploadUtil;
	}

	public void setOnUploadProcessListener(OnUploadProcessListener onUploadProcessListener) {
		this.onUploadProcessListener = onUploadProcessListener;
	}

	/**
	 * 上传文件
	 * 
	 * @param filePath 本地文件的路径
	 * @param fileKey 服务器上文件的参数名
	 * @param RequestURL 服务器接口URL
	 * @param param 其他的表单字段
	 */
	public void uploadFile(final String filePath, final String fileKey, final String RequestURL,
			final Map<String, String> param) {
		// The listener set now gets this upload's callbacks, even if another one is set later.
		final OnUploadProcessListener listener = onUploadProcessListener;
		new Thread(new Runnable() {
			@Override
			public void run() {
				toUploadFile(filePath, fileKey, RequestURL, param, listener);
			}
		}).start();
	}

	private void toUploadFile(String filePath, String fileKey, String RequestURL,
			Map<String, String> param, OnUploadProcessListener listener) {
		// A null path, or a path that is not a regular file, fails with -1 before any connection
		// is made.
		File file = (filePath == null) ? null : new File(filePath);
		if (file == null || !file.isFile()) {
			sendError(listener, UPLOAD_FAIL_CODE);
			return;
		}
		HttpURLConnection conn = null;
		FileInputStream fis = null;
		try {
			// 表单字段
			StringBuilder sb = new StringBuilder();
			if (param != null) {
				for (Map.Entry<String, String> entry : param.entrySet()) {
					// For the field code=ABC this part reads: --boundary, CRLF, the
					// Content-Disposition line, the Content-Type line, an empty line, then ABC and
					// CRLF.
					sb.append(PREFIX).append(BOUNDARY).append(LINE_END);
					sb.append("Content-Disposition: form-data; name=\"").append(entry.getKey())
							.append("\"").append(LINE_END);
					sb.append("Content-Type: text/plain; charset=").append(CHARSET).append(LINE_END);
					sb.append(LINE_END);
					// A null value is sent as an empty field.
					sb.append(entry.getValue() == null ? "" : entry.getValue());
					sb.append(LINE_END);
				}
			}
			// 文件的头
			sb.append(PREFIX).append(BOUNDARY).append(LINE_END);
			sb.append("Content-Disposition: form-data; name=\"").append(fileKey)
					.append("\"; filename=\"").append(file.getName()).append("\"").append(LINE_END);
			sb.append("Content-Type: application/octet-stream").append(LINE_END);
			sb.append(LINE_END);
			// Encoded before connecting because its byte length is needed for the fixed length;
			// UTF-8 counts non-ASCII values correctly.
			byte[] head = sb.toString().getBytes(CHARSET);
			// The leading CRLF ends the file part; the boundary followed by "--" ends the body.
			// With a 36-character UUID it is 44 bytes.
			byte[] end = (LINE_END + PREFIX + BOUNDARY + PREFIX + LINE_END).getBytes(CHARSET);

			URL url = new URL(RequestURL);
			conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(20000);
			conn.setConnectTimeout(10000);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Charset", CHARSET);
			conn.setRequestProperty("Connection", "keep-alive");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			// The declared length must equal the bytes written: for example a 300-byte head, a
			// 5000-byte file and the 44-byte end give 5344. It also lets the body stream without
			// being buffered in memory.
			conn.setFixedLengthStreamingMode(head.length + file.length() + end.length);

			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			dos.write(head);
			fis = new FileInputStream(file);
			byte[] bytes = new byte[4096];
			int len = 0;
			int curLen = 0;
			while ((len = fis.read(bytes)) != -1) {
				dos.write(bytes, 0, len);
				curLen += len;
				// Progress counts file bytes only, one post per chunk of up to 4096 bytes: a
				// 10000-byte file reports 4096, 8192, then 10000.
				sendProcess(listener, curLen);
			}
			fis.close();
			// Set to null so the finally block does not close it a second time.
			fis = null;
			dos.write(end);
			dos.flush();
			dos.close();

			// Blocks until the server answers or the 20-second read timeout ends.
			int res = conn.getResponseCode();
			// Only a 200 reply has its body read; any other status is passed to onError as it is.
			if (res == HttpURLConnection.HTTP_OK) {
				InputStream input = conn.getInputStream();
				BufferedReader in = new BufferedReader(new InputStreamReader(input, CHARSET));
				StringBuilder result = new StringBuilder();
				char[] buffer = new char[1024];
				int count = 0;
				while ((count = in.read(buffer)) != -1) {
					result.append(buffer, 0, count);
				}
				in.close();
				sendDone(listener, res, result.toString());
			} else {
				sendError(listener, res);
			}
		} catch (Exception e) {
			// Any exception, including a connect or read timeout, is reported as -1.
			e.printStackTrace();
			sendError(listener, UPLOAD_FAIL_CODE);
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (Exception e) {
			}
			if (conn != null) {
				// The connection is dropped on every path, success or failure.
				conn.disconnect();
			}
		}
	}

	private void sendDone(final OnUploadProcessListener listener, final int code, final String body) {
		if (listener == null) {
			return;
		}
		mainhandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onUploadDone(code, body);
			}
		});
	}

	private void sendProcess(final OnUploadProcessListener listener, final int size) {
		if (listener == null) {
			return;
		}
		mainhandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onUploadProcess(size);
			}
		});
	}

	private void sendError(final OnUploadProcessListener listener, final int code) {
		if (listener == null) {
			return;
		}
		mainhandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onError(code);
			}
		});
	}

	/**
	 * 上传的状态回调, 都在主线程里调用
	 */
	public interface OnUploadProcessListener {
		/**
		 * 上传完成, responseCode 是 HTTP 的状态码(200), message 是服务器返回的内容
		 */
		void onUploadDone(int responseCode, String message);

		/**
		 * 上传中, 已经上传的字节数
		 */
		void onUploadProcess(int uploadSize);

		/**
		 * 上传失败, HTTP 的状态码, 本地的错误是 -1
		 */
		void onError(int responseCode);
	}
}
