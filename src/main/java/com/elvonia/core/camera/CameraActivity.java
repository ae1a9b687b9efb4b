/*
 * Captures one photo with the legacy Camera API and saves it to the "file_path" intent extra, or
 * to a default path when that extra is absent. The activity finishes with RESULT_OK when the write
 * succeeds and RESULT_CANCELED otherwise. The camera is opened when the preview surface is
 * created, sized to the surface when it changes, and released in onPause. takePicture, triggered
 * from a view, writes the image bytes. Pausing before any file exists at the path cancels the
 * activity.
 */
package com.elvonia.core.camera;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.elvonia.core.ResourceIds;
import com.elvonia.download2.Constants;
import com.elvonia.download2.FileManager;
import com.elvonia.download2.Logger;
import com.elvonia.h.files.LoggerHolder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CameraActivity extends Activity implements View.OnTouchListener {
	Camera camera = null;
	String filePath;
	/**
	 * Makes sure the surface callback is registered once, even though onResume runs every time the
	 * activity returns.
	 */
	private boolean surfaceCallbackAdded = false;
	private static Logger logger = LoggerHolder.getLogger().getLogger();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(ResourceIds.LayoutRes.camera_activity);

		filePath = getIntent().getStringExtra("file_path");
		if (filePath == null) {
			filePath = Constants.Paths.DEFAULT_IMAGE_PATH;
		}
		logger.info("image file path -" + filePath);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (camera != null) {
			camera.release();
			camera = null;
		}
		// Leaving the screen before capture cancels the activity, unless a file already exists at
		// the same path.
		if (!FileManager.fileExists(filePath)) {
			setResult(RESULT_CANCELED);
			finish();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// After a pause, the camera is opened again only through surfaceCreated on the callback
		// already registered.
		if (surfaceCallbackAdded) {
			return;
		}
		surfaceCallbackAdded = true;
		final SurfaceView surface = (SurfaceView) findViewById(ResourceIds.IdRes.camera_surface);
		SurfaceHolder surfaceHolder = surface.getHolder();

		surfaceHolder.addCallback(new SurfaceHolder.Callback() {
			public void surfaceCreated(SurfaceHolder holder) {
				camera = Camera.open();
				try {
					camera.setPreviewDisplay(holder);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// Asks for a preview the size of the surface. If the device rejects that size, the
			// camera is released, reopened and previewed with its default parameters.
			public void surfaceChanged(SurfaceHolder holder, int format,
					int width, int height) {
				try {
					Camera.Parameters parameters = camera.getParameters();
					parameters.setPreviewSize(width, height);
					camera.setParameters(parameters);
					camera.startPreview();
				} catch (Exception e) {
					logger.error("camera service set parameters failed"
							+ e.getLocalizedMessage());
					// reopen the camera and start the preview without custom parameters
					camera.stopPreview();
					camera.release();
					camera = null;
					camera = Camera.open();
					try {
						camera.setPreviewDisplay(holder);
						camera.startPreview();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			}

			// Only stops the preview; the camera itself is released in onPause.
			public void surfaceDestroyed(SurfaceHolder holder) {
				if (camera != null)
					camera.stopPreview();
			}
		});
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		return false;
	}

	/**
	 * Does nothing while the camera is null. Disabling the view blocks a second capture until the
	 * callback re-enables it.
	 */
	public void takePicture(final View view) {
		if (camera != null) {
			view.setEnabled(false);
			camera.takePicture(null, null, new Camera.PictureCallback() {
				@Override
				public void onPictureTaken(byte[] data, Camera camera) {
					boolean saved = false;
					try {
						File file = new File(filePath);
						logger.info(" image taken " + filePath);
						// When the file is missing, its parent directory is created from the text
						// before the last "/". For example, "/sdcard/app/img.jpg" gives
						// "/sdcard/app".
						if (!file.exists()) {
							file = new File(filePath.substring(0,
									filePath.lastIndexOf("/")));
							if (file.mkdirs()) {
								logger.info("file directory created"
										+ file.getAbsolutePath());
							}
						}
						FileOutputStream fos = new FileOutputStream(filePath);
						try {
							fos.write(data);
							fos.flush();
						} finally {
							fos.close();
						}
						saved = true;
					} catch (FileNotFoundException e) {
						logger.error(e.getLocalizedMessage());
					} catch (IOException e) {
						logger.error(e.getLocalizedMessage());
					} finally {
						view.setEnabled(true);
						setResult(saved ? RESULT_OK : RESULT_CANCELED);
						finish();
					}
				}
			});
		}
	}
}
