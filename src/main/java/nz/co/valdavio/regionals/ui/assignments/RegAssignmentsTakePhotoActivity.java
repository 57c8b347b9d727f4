/*
 * Full-screen camera capture that returns two images to its caller: a small bitmap in the "data"
 * extra and the path of a larger PNG in "largeImagePath". The SurfaceHolder callbacks drive the
 * camera. surfaceCreated opens it and sets its display orientation. surfaceChanged chooses sizes
 * and starts the preview. surfaceDestroyed stops and releases it. mPreviewRunning is shared by
 * these callbacks and the capture button, so a picture is requested only while the preview is
 * live. A capture ends with RESULT_OK; any other exit keeps RESULT_CANCELED.
 */
package nz.co.valdavio.regionals.ui.assignments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Random;

import nz.co.valdavio.regionals.R;
import nz.co.valdavio.regionals.util.SmudgeAndroidHelper;

public class RegAssignmentsTakePhotoActivity extends Activity implements
		SurfaceHolder.Callback {

	private Camera mCamera;
	private boolean mPreviewRunning;
	private SurfaceView mSurfaceView;
	private SurfaceHolder mSurfaceHolder;
	private View mTakePhotoButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set first so that backing out or a failed save reports cancellation.
		setResult(Activity.RESULT_CANCELED);
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		// Window features must be requested before setContentView adds content, hence this order.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.reg_assignments_take_photo_activity);

		mSurfaceView = (SurfaceView) findViewById(R.id.surface_camera);
		mSurfaceHolder = mSurfaceView.getHolder();
		mSurfaceHolder.addCallback(this);
		// Push buffers are the surface type the camera preview needs on older Android releases.
		mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		mTakePhotoButton = findViewById(R.id.button);
		mTakePhotoButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {

					@Override
					public void onPictureTaken(byte[] data, Camera c) {

						// Half the screen width for the small image, and double the width capped
						// at 1200 for the large one. A 720-pixel screen gives 360 and 1200 (1440
						// capped); a 480-pixel screen gives 240 and 960.
						int width400 = SmudgeAndroidHelper
								.getScreenWidth(RegAssignmentsTakePhotoActivity.this) / 2;
						int width1200 = SmudgeAndroidHelper
								.getScreenWidth(RegAssignmentsTakePhotoActivity.this) * 2;
						
						if (width1200 > 1200)
							width1200 = 1200;
						
						Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0,
								data.length);

						// Each bitmap is recycled as soon as the next one exists, to keep peak
						// memory low. The rotation is always 90 degrees, whatever the device
						// rotation.
						Bitmap scaledImage1200 = SmudgeAndroidHelper.scaleDownBitmap(bitmap, width1200, width1200, RegAssignmentsTakePhotoActivity.this);
						bitmap.recycle();

						Bitmap scaledBitmapImage = SmudgeAndroidHelper.RotateBitmap(scaledImage1200, 90, RegAssignmentsTakePhotoActivity.this);
						scaledImage1200.recycle();
						
						//Scaled down
						Bitmap scaledBitmapImage400 = SmudgeAndroidHelper.scaleDownBitmap(scaledBitmapImage, width400, width400, RegAssignmentsTakePhotoActivity.this);

						// Write the large image to a temp file (in png format)
						String folderPath = SmudgeAndroidHelper.getAppdir(RegAssignmentsTakePhotoActivity.this)
								+ "tempImages/";
						// A random long names the file, with no extension; a negative value gives
						// a name starting with '-'.
						String fname = folderPath + (new Random().nextLong());
						File pictureFile = new File(fname);

						try {
							// The folder is created before the stream is opened, so the first
							// capture doesn't fail on a missing directory.
							SmudgeAndroidHelper.createPathIfNotExist(folderPath);
							FileOutputStream fos = new FileOutputStream(
									pictureFile);

							scaledBitmapImage.compress(
									Bitmap.CompressFormat.PNG, 100, fos);
							fos.close();
							scaledBitmapImage.recycle();
						} catch (IOException e) {
							// No large image to hand back, so the capture ends cancelled.
							finish();
							return;
						}

						Intent intent = new Intent();
						// The small bitmap travels inside the result intent; the large one goes
						// only by file path.
						intent.putExtra("data", scaledBitmapImage400);
						intent.putExtra("largeImagePath", fname);
						setResult(Activity.RESULT_OK, intent);
						finish();
					}
				};

				// takePicture stops the preview, so a second tap before the picture arrives is ignored.
				if (mPreviewRunning) {
					mPreviewRunning = false;
					mCamera.takePicture(null, null, pictureCallback);
				}
			}
		});
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

		// The preview is stopped before the camera parameters change and is restarted at the end.
		if (mPreviewRunning) {
			mCamera.stopPreview();
		}

		Camera.Parameters p = mCamera.getParameters();
		
		//Get preview and picture sizes
		List<Camera.Size> previewSizes = p.getSupportedPreviewSizes();
		List<Camera.Size> sizes = p.getSupportedPictureSizes();

		// For each supported picture size, takes the smaller of the width and height distances
		// from 1200. For example, 1280x960 scores 80 and 1600x1200 scores 0, so 1600x1200 wins.
		// Strict less-than keeps the earlier size on ties.
		int minSize = Integer.MAX_VALUE;
		
		//Find the closest size to our desired size of 1200
		int desiredSize = 1200;
		Camera.Size bestSize = null;

		for (Camera.Size size : sizes) {
			int dWidth = Math.abs(size.width - desiredSize);
			int dHeight = Math.abs(size.height - desiredSize);

			int min = Math.min(dWidth, dHeight);
			if (min< minSize){
				minSize = min;
				bestSize = size;
			}
		}
		
		// Uses the first listed preview size. Parameters are applied only when preview sizes are
		// reported; otherwise the preview starts with the camera's current settings.
		if (previewSizes != null && previewSizes.size() > 0) {
			Camera.Size size = previewSizes.get(0);
			p.setPreviewSize(size.width, size.height);
			p.setPictureSize(bestSize.width, bestSize.height);
			try {
				mCamera.setParameters(p);
				mCamera.setPreviewDisplay(holder);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// The preview is started and the flag is set even when applying the parameters threw an
		// IOException.
		mCamera.startPreview();
		mPreviewRunning = true;
	}

	public void surfaceCreated(SurfaceHolder holder) {

		// Camera.open() with no argument opens the first back-facing camera. A failed reconnect is
		// ignored.
		mCamera = Camera.open();
		try {
			mCamera.reconnect();
		} catch (Exception e) {
		}
		// The camera id argument is passed but not read by the method.
		setCameraDisplayOrientation(this, 0, mCamera);
	}

	/**
	 * Maps the display rotation to a preview rotation: 0 gives 90, 90 gives 0, 180 gives 270 and
	 * 270 gives 180. Any exception from setDisplayOrientation is ignored.
	 */
	public static void setCameraDisplayOrientation(Activity activity,
			int cameraId, android.hardware.Camera camera) {
		int rotation = activity.getWindowManager().getDefaultDisplay()
				.getRotation();
		int degrees = 0;
		switch (rotation) {
		case Surface.ROTATION_0:
			degrees = 90;
			break;
		case Surface.ROTATION_90:
			degrees = 0;
			break;
		case Surface.ROTATION_180:
			degrees = 270;
			break;
		case Surface.ROTATION_270:
			degrees = 180;
			break;
		}

		try {
			camera.setDisplayOrientation(degrees);
		} catch (Exception ex) {
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// Cleared first, so a capture tap arriving after this point does nothing.
		mPreviewRunning = false;
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.setPreviewCallback(null);
			// Releasing frees the camera for other apps; nulling the field lets a later
			// surfaceCreated open it again.
			mCamera.release();
			mCamera = null;
		}
	}
}
