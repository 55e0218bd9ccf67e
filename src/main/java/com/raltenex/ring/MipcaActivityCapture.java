/*
 * Scans a QR code from the camera preview and returns its text to the calling page. The preview
 * surface may be created before or after the camera opens, so hasSurface and displayset let
 * whichever comes second attach the surface. Frames are asked for one at a time with a one-shot
 * callback that is set again after each failed decode. isdone stops all further work once a code
 * has been read.
 */
package com.raltenex.ring;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.List;

/**
 * 扫描设备的二维码。Each camera preview frame (NV21) is decoded with zxing; the first QR code read
 * goes back to the caller as the "result" extra with RESULT_OK. Back closes the page with no
 * result. The camera is released whenever the page is paused.
 */
public class MipcaActivityCapture extends Activity implements View.OnClickListener,
		SurfaceHolder.Callback, Camera.PreviewCallback {

	/**
	 * Matched in onRequestPermissionsResult.
	 */
	private static final int REQUEST_CAMERA = 1;

	private TextView backbtn, helpbtn;
	private SurfaceView preview;
	private SurfaceHolder holder;
	private boolean hasSurface = false;// 预览的Surface是否已经建好
	private boolean displayset = false;// 是否已经把Surface交给相机
	/**
	 * The permission dialog pauses and resumes the page, and each resume calls opencamera again;
	 * this flag keeps a denied answer from raising the dialog again on every resume.
	 */
	private boolean askedpermission = false;
	private boolean isdone = false;// 已经扫到了

	private Camera camera;
	private int previewwidth = 0, previewheight = 0;
	private QRCodeReader reader = new QRCodeReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture);
		backbtn = (TextView) findViewById(R.id.capture_back);
		helpbtn = (TextView) findViewById(R.id.capture_help);
		preview = (SurfaceView) findViewById(R.id.capture_preview);
		backbtn.setOnClickListener(this);
		helpbtn.setOnClickListener(this);
		holder = preview.getHolder();
		holder.addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		opencamera();
	}

	@Override
	protected void onPause() {
		closecamera();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		closecamera();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		if (v == backbtn) {
			setResult(RESULT_CANCELED);
			finish();
		} else if (v == helpbtn) {
			// 怎样获取二维码
			Intent intent = new Intent();
			intent.setClass(MipcaActivityCapture.this, MineHelpActivity.class);
			startActivity(intent);
		}
	}

	// 打开相机, 开始预览
	private void opencamera() {
		// Nothing to do when the camera is already open or a code has already been read.
		if (camera != null || isdone) {
			return;
		}
		try {
			camera = Camera.open();
		} catch (Exception e) {
			e.printStackTrace();
			camera = null;
		}
		if (camera == null) {
			// Without the camera permission open() fails; it is asked for once, and the page
			// resumes (and opens the camera) after the answer.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
					&& checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				if (!askedpermission) {
					askedpermission = true;
					requestPermissions(new String[] { Manifest.permission.CAMERA }, REQUEST_CAMERA);
				}
			} else {
				Toast.makeText(this, "无法打开摄像头", Toast.LENGTH_SHORT).show();
			}
			return;
		}
		try {
			Camera.Parameters parameters = camera.getParameters();
			List<String> focusModes = parameters.getSupportedFocusModes();
			if (focusModes != null
					&& focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				camera.setParameters(parameters);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// The frame size is kept for decode, which reads each frame with these dimensions.
			Camera.Size size = camera.getParameters().getPreviewSize();
			previewwidth = size.width;
			previewheight = size.height;
			camera.setDisplayOrientation(getdisplayorientation());
			// With no surface yet, surfaceCreated attaches it later.
			if (hasSurface) {
				camera.setPreviewDisplay(holder);
				displayset = true;
			}
			// Only the next frame is delivered; onPreviewFrame sets the callback again when that
			// frame holds no code.
			camera.setOneShotPreviewCallback(this);
			camera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
			// A half-set-up camera is released so it is not held after the failure.
			closecamera();
			Toast.makeText(this, "无法打开摄像头", Toast.LENGTH_SHORT).show();
		}
	}

	// 释放相机
	private void closecamera() {
		if (camera != null) {
			try {
				camera.setPreviewCallback(null);
				camera.stopPreview();
			} catch (Exception e) {
			}
			camera.release();
			camera = null;
		}
		// Cleared so the next opencamera attaches the surface again.
		displayset = false;
	}

	/**
	 * The angle that turns the back camera's picture upright on the screen as it is held now.
	 */
	private int getdisplayorientation() {
		int degrees = 0;
		switch (getWindowManager().getDefaultDisplay().getRotation()) {
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;
		default:
			break;
		}
		int orientation = 90;// 大多数手机后置摄像头的方向
		try {
			Camera.CameraInfo info = new Camera.CameraInfo();
			for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
				Camera.getCameraInfo(i, info);
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
					orientation = info.orientation;
					break;
				}
			}
		} catch (Exception e) {
		}
		// Example with the back sensor at 90: screen rotation 0 gives 90, rotation 90 gives
		// (90-90+360)%360 = 0, and rotation 270 gives (90-270+360)%360 = 180.
		return (orientation - degrees + 360) % 360;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		// A frame can still arrive after a code was read or after the camera was closed; it is
		// ignored.
		if (isdone || camera == null) {
			return;
		}
		String text = decode(data);
		if (text != null && text.length() > 0) {
			// Set before finish so that later frames and a later resume do nothing.
			isdone = true;
			Intent resultIntent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("result", text);
			resultIntent.putExtras(bundle);
			setResult(RESULT_OK, resultIntent);
			finish();
		} else {
			// 没有扫到, 等下一帧
			camera.setOneShotPreviewCallback(this);
		}
	}

	// 解码一帧NV21的预览图, 没有二维码时返回null
	private String decode(byte[] data) {
		// An NV21 frame starts with its luminance plane of width*height bytes, which is all zxing
		// reads here; a 640x480 preview needs at least 307200 bytes.
		if (data == null || previewwidth <= 0 || previewheight <= 0
				|| data.length < previewwidth * previewheight) {
			return null;
		}
		try {
			// The whole frame is the crop area, and it is not mirrored.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewwidth,
					previewheight, 0, 0, previewwidth, previewheight, false);
			BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
			// decode throws when the frame holds no readable code; the catch turns that into null.
			Result result = reader.decode(bitmap);
			return result.getText();
		} catch (Exception e) {
			return null;
		} finally {
			// The reader is reused for every frame, so its state is cleared after each attempt,
			// whether or not it succeeded.
			reader.reset();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == REQUEST_CAMERA) {
			// An empty result array, as after an interrupted request, counts as a denial.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				opencamera();
			} else {
				Toast.makeText(this, "没有相机权限，无法扫描二维码", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder _holder) {
		hasSurface = true;
		// The preview may already run without a surface; the surface can then be set once.
		if (camera != null && !displayset) {
			try {
				camera.setPreviewDisplay(_holder);
				displayset = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder _holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder _holder) {
		// Afterwards opencamera no longer attaches the surface; the next surfaceCreated does.
		hasSurface = false;
	}
}
