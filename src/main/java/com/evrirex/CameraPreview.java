/*
 * Ties a SurfaceView's lifecycle to the camera reached through CameraHandlerThread. Creation
 * attaches the surface and starts the preview, a size change restarts it with a fitting preview
 * size, and destruction stops it.
 */
package com.evrirex;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Shows the camera preview. Every camera call goes through the CameraHandlerThread.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	private CameraHandlerThread mCamera;

	public CameraPreview(Context context, CameraHandlerThread camera) {
		super(context);
		mCamera = camera;
		getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mCamera.setPreviewDisplay(holder);
		mCamera.startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// The preview is stopped before its size changes, as Camera requires. Null parameters, or
		// no fitting size, keep the current size and only restart the preview.
		mCamera.stopPreview();
		Camera.Parameters parameters = mCamera.getParameters();
		if (parameters != null) {
			Camera.Size size = CameraHelpers.getBestPreviewSize(width, height, parameters);
			if (size != null) {
				parameters.setPreviewSize(size.width, size.height);
				mCamera.setParameters(parameters);
			}
		}
		mCamera.setPreviewDisplay(holder);
		mCamera.startPreview();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mCamera.stopPreview();
	}
}
