/*
 * Wraps an android.hardware.Camera so that camera calls run on one dedicated HandlerThread, which
 * is started in the constructor. Most methods post a Runnable and return at once. openCamera,
 * stopPreview, getParameters and releaseCamera instead wait on this object's monitor until the
 * posted work sets their done flag and calls notifyIsDone. A Handler runs posted work in order, so
 * calls queued after openCamera see its result. startPreviewDirect alone calls the camera on the
 * caller's thread.
 */
package com.evrirex;

import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;

public class CameraHandlerThread extends HandlerThread {
	private static final String TAG = "CameraHandlerThread";

	/**
	 * Each waiting method clears its flag before posting, and the posted Runnable sets it; the
	 * do/while loop waits again on a spurious wake-up until the flag is true.
	 */
	private boolean mIsCameraOpened;
	private boolean mIsPreviewStoped;
	private boolean mIsCameraParamsSet;
	private boolean mIsCameraReleased;
	private Camera.Parameters mCameraParams;

	private Handler mHandler;
	private Camera mCamera;

	/**
	 * start() has to come before getLooper(), which blocks until the thread's looper exists.
	 */
	public CameraHandlerThread() {
		super("CameraHandlerThread");
		start();
		mHandler = new Handler(getLooper());
		mCamera = null;
	}

	/**
	 * wait() releases the monitor, so the posted Runnable can enter the synchronized notifyIsDone.
	 * If the open fails, mCamera stays null: later calls skip the camera and getParameters returns
	 * null. Calling this while a camera is open keeps the existing one.
	 */
	public synchronized void openCamera() {
		mIsCameraOpened = false;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mCamera == null) {
					Camera tCamera = null;
					try {
						tCamera = Camera.open();
					} catch (Exception e) {
						Log.e(TAG, "Unable to open camera: " + e.getMessage());
					}
					mCamera = tCamera;
				}
				mIsCameraOpened = true;
				notifyIsDone();
			}
		});
		try {
			do {
				wait();
			} while (!mIsCameraOpened);
		} catch (InterruptedException e) {

		}
	}

	public synchronized void setPreviewDisplay(SurfaceHolder holder) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mCamera != null) {
					try {
						mCamera.setPreviewDisplay(holder);
					} catch (IOException e) {
						Log.e(TAG, "Error setting camera preview: " + e.getMessage());
					}
				}
			}
		});
	}

	/**
	 * No post: CameraActivity calls this from its picture callback, which already runs on the
	 * camera thread.
	 */
	public void startPreviewDirect() {
		if (mCamera != null)
			mCamera.startPreview();
	}

	public synchronized void startPreview() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mCamera != null) {
					mCamera.startPreview();
				}
			}
		});
	}

	public synchronized void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mCamera != null) {
					mCamera.takePicture(shutter, raw, jpeg);
				}
			}
		});
	}

	public synchronized void stopPreview() {
		mIsPreviewStoped = false;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mCamera != null) {
					try {
						mCamera.stopPreview();
					} catch (Exception e) {
						Log.e(TAG, "Unable to stop camera preview: " + e.getMessage());
					}
				}
				mIsPreviewStoped = true;
				notifyIsDone();
			}
		});
		try {
			do {
				wait();
			} while (!mIsPreviewStoped);
		} catch (InterruptedException e) {

		}
	}

	/**
	 * mCameraParams is cleared before posting, so a missing camera yields null rather than the
	 * object from an earlier call.
	 */
	public synchronized Camera.Parameters getParameters() {
		mIsCameraParamsSet = false;
		mCameraParams = null;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mCamera != null) {
					mCameraParams = mCamera.getParameters();
				}
				mIsCameraParamsSet = true;
				notifyIsDone();
			}
		});
		try {
			do {
				wait();
			} while (!mIsCameraParamsSet);
		} catch (InterruptedException e) {

		}
		return mCameraParams;
	}

	public synchronized void setParameters(Camera.Parameters params) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mCamera != null) {
					mCamera.setParameters(params);
				}
			}
		});
	}

	public synchronized void releaseCamera() {
		mIsCameraReleased = false;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mCamera != null) {
					mCamera.release();
					mCamera = null;
				}
				mIsCameraReleased = true;
				notifyIsDone();
			}
		});
		try {
			do {
				wait();
			} while (!mIsCameraReleased);
		} catch (InterruptedException e) {

		}
	}

	/**
	 * Synchronized because notify requires holding this object's monitor.
	 */
	private synchronized void notifyIsDone() {
		notify();
	}
}
