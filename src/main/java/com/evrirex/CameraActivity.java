/*
 * Drives the camera screen for one image-processing task, calibration or stereo, chosen by the
 * TASK_TYPE extra. onResume opens the camera through CameraHandlerThread, creates and initialises
 * the task in ImageProcessManager from the stored settings, and registers a state callback.
 * onPause stops and releases the camera, and finishes the task unless processing was handed to
 * ProcessActivity. Each captured JPEG goes to the task for preprocessing; the callback then
 * refreshes the counters, tip text and buttons, and for stereo it starts processing once two
 * images are saved.
 */
package com.evrirex;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evrirex.common.SettingManager;
import com.evrirex.imgproc.ImageProcessManager;
import com.evrirex.imgproc.ImageProcessTaskExecutor;

import java.util.List;

public class CameraActivity extends Activity {

	public static final String TASK_TYPE = "com.evrirex.CameraActivity.TaskType";
	public static final int CALIB_TASK_KEY = 1;
	public static final int STEREO_TASK_KEY = 2;
	/**
	 * In calibration the process button stays disabled until the task reports at least this many
	 * accounted images.
	 */
	private static final int CALIB_MIN_PHOTOS_NUMBER = 12;

	private CameraPreview mCameraPreview;
	private CameraHandlerThread mCamera;
	private ImageProcessManager mImgProcessManag;
	private TextView mAddedImgCounter;
	private TextView mAccountedImgCounter;
	private ImageButton mPhotoBtn;
	private ImageButton mProcessBtn;
	private TextView mInteractiveTip;

	/**
	 * False while a capture is in flight, so repeated taps on the photo button cannot queue a
	 * second takePicture before the first JPEG arrives.
	 */
	private boolean mIsPictureTaken;
	/**
	 * Cleared by processImpl so that onPause leaves the task alive for ProcessActivity instead of
	 * finishing it.
	 */
	private boolean mNeedFinishProcess;
	int mTaskType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera);

		mCamera = new CameraHandlerThread();
		mCameraPreview = new CameraPreview(this, mCamera);
		FrameLayout frameLayout = findViewById(R.id.cam_preview);
		frameLayout.addView(mCameraPreview);

		mImgProcessManag = ImageProcessManager.getInstance();
		mAddedImgCounter = findViewById(R.id.added_img_counter);
		mAccountedImgCounter = findViewById(R.id.accounted_img_counter);
		mInteractiveTip = findViewById(R.id.interactive_tip);
		mProcessBtn = findViewById(R.id.process_btn);
		mPhotoBtn = findViewById(R.id.photo_btn);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Read in onResume, not onCreate; a missing extra means calibration.
		int taskType = getIntent().getIntExtra(TASK_TYPE, CALIB_TASK_KEY);
		mTaskType = taskType;

		// Reset on every resume, so the newly created task is finished on the next pause and the
		// photo button accepts a capture.
		mNeedFinishProcess = true;
		mIsPictureTaken = true;
		// openCamera blocks until the camera thread has tried to open the camera, so getParameters
		// right after it sees the result.
		mCamera.openCamera();
		Camera.Parameters camParams = mCamera.getParameters();
		// null when the camera could not be opened, e.g. while another app holds it.
		if (camParams == null) {
			finish();
			return;
		}
		if (taskType == CALIB_TASK_KEY) {
			mImgProcessManag.createCalibrationTask();

			SettingManager.CalibSettings calibSettings = SettingManager.getInstance().getCalibSetting();
			List<Camera.Size> supPixSizeList = camParams.getSupportedPictureSizes();
			Camera.Size picSize = camParams.getPictureSize();
			// Picks the largest supported size below the limit. For example, with a limit of 8,
			// 4000x3000 (about 11.44) is skipped and 3264x2448 (about 7.62) is chosen. If no size
			// fits, the camera's current picture size is kept.
			Camera.Size bestPicSize = CameraHelpers.getBestPictureSize(supPixSizeList, calibSettings.maxImageSizeInMB);
			if (bestPicSize != null)
				picSize = bestPicSize;
			// The same size is passed to calibParams, so the task's image dimensions match the
			// JPEGs the camera will deliver.
			camParams.setPictureSize(picSize.width, picSize.height);

			ImageProcessManager.CalibInputParams calibParams = new ImageProcessManager.CalibInputParams();
			calibParams.imgHeight = picSize.height;
			calibParams.imgWidth = picSize.width;
			calibParams.boardRows = calibSettings.boardRows;
			calibParams.boardCols = calibSettings.boardCols;
			calibParams.tempDir = SettingManager.getInstance().getTempDirectory();
			mImgProcessManag.getTask().init(calibParams);
		} else if (taskType == STEREO_TASK_KEY) {
			mImgProcessManag.createStereoTask();

			SettingManager.StereoSettings stereoSettings = SettingManager.getInstance().getStereoSettings();
			// Stereo takes its picture size from the stored settings, and the same width and
			// height are given to the task.
			camParams.setPictureSize(stereoSettings.imgWidth, stereoSettings.imgHeight);
			ImageProcessManager.StereoInputParams stereoParams = new ImageProcessManager.StereoInputParams();
			stereoParams.imgHeight = stereoSettings.imgHeight;
			stereoParams.imgWidth = stereoSettings.imgWidth;
			stereoParams.K = stereoSettings.K.clone();
			stereoParams.distCoeff = stereoSettings.distCoeff.clone();
			stereoParams.tempDir = SettingManager.getInstance().getTempDirectory();
			mImgProcessManag.getTask().init(stereoParams);
		}
		// The callback is set before the manual run below, so every later state change of the task
		// also updates the UI.
		mImgProcessManag.getTask().setStateChangedCb(mImgProcessTaskStateChange);
		// Posted to the camera thread, so it takes effect there after the picture size chosen
		// above has been written into camParams.
		mCamera.setParameters(camParams);
		// Run once directly so the counters, tip and buttons reflect the fresh task without
		// waiting for a state change.
		mImgProcessTaskStateChange.run();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Both camera calls block until the camera thread has done them; only then is the callback
		// detached, so the task no longer touches this activity's views.
		mCamera.stopPreview();
		mCamera.releaseCamera();
		if (mImgProcessManag.getTask() != null) {
			mImgProcessManag.getTask().setStateChangedCb(null);
		}
		if (mNeedFinishProcess) {
			mImgProcessManag.finishTask();
		}
	}

	/**
	 * Ignored while a capture is pending.
	 */
	public void takePhoto(View v) {
		if (mIsPictureTaken) {
			mIsPictureTaken = false;
			mCamera.takePicture(null, null, mCapturedIt);
		}
	}

	public void process(View v) {
		processImpl();
	}

	/**
	 * Runs on the camera thread, where Camera.open was called. Preprocessing is posted to the UI
	 * thread, and preview is restarted directly on the camera thread. The flag is cleared by a
	 * second UI post queued after the preprocessing post, so a new photo can only be requested
	 * once that preprocessing has run.
	 */
	private Camera.PictureCallback mCapturedIt = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					doPreProcessImage(data);
				}
			});
			mCamera.startPreviewDirect();

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					markPictureTaken();
				}
			});
		}
	};

	/**
	 * Called directly from onResume and as the task's state callback; it reads the task from
	 * ImageProcessManager on every call.
	 */
	private Runnable mImgProcessTaskStateChange = new Runnable() {
		@Override
		public void run() {
			ImageProcessTaskExecutor.State state = mImgProcessManag.getTask().getState();
			int savedImageN = mImgProcessManag.getTask().getSavedImageN();
			int accountedImageN = mImgProcessManag.getTask().getAccountedImageN();

			mAddedImgCounter.setText(String.valueOf(savedImageN));
			mAccountedImgCounter.setText(String.valueOf(accountedImageN));

			if (state == ImageProcessTaskExecutor.State.STOPPED) {
				mPhotoBtn.setEnabled(false);
				mProcessBtn.setVisibility(View.GONE);
				mInteractiveTip.setText(R.string.notready_interactive_tip);
			} else {
				mPhotoBtn.setEnabled(true);

				if (mTaskType == CALIB_TASK_KEY) {
					mInteractiveTip.setText(R.string.calib_interactive_tip);

					mProcessBtn.setVisibility(View.VISIBLE);
					// For example, 11 accounted images keep the button disabled, and the 12th
					// enables it.
					if (accountedImageN < CALIB_MIN_PHOTOS_NUMBER)
						mProcessBtn.setEnabled(false);
					else mProcessBtn.setEnabled(true);
				} else if (mTaskType == STEREO_TASK_KEY) {
					mProcessBtn.setVisibility(View.GONE);

					// Zero saved images prompts the first shot and one prompts the second; two or
					// more hand over to ProcessActivity.
					if (savedImageN == 0) {
						mInteractiveTip.setText(R.string.stereo_first_interactive_tip);
					} else if (savedImageN == 1) {
						mInteractiveTip.setText(R.string.stereo_second_interactive_tip);
					} else {
						processImpl();
					}
				}
			}
		}
	};

	/**
	 * The flag must be cleared before starting ProcessActivity: this activity's onPause runs
	 * afterwards and must not finish the task that ProcessActivity will use.
	 */
	private void processImpl() {
		mNeedFinishProcess = false;
		Intent intent = new Intent(this, ProcessActivity.class);
		startActivity(intent);
	}

	private void doPreProcessImage(byte[] data) {
		mImgProcessManag.getTask().preProcessImage(data);
	}

	private void markPictureTaken() {
		mIsPictureTaken = true;
	}
}
