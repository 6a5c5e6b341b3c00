/*
 * Picks camera sizes from supported lists. One helper returns the largest preview size that fits
 * inside a given width and height. The other returns the largest picture whose pixel count divided
 * by 1024*1024 stays below a limit. Each returns null when no size qualifies.
 */
package com.evrirex;

import android.hardware.Camera;

import java.util.List;

public class CameraHelpers {
	public static Camera.Size getBestPreviewSize(int width, int height, Camera.Parameters parameters) {
		Camera.Size result = null;

		for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
			// Both dimensions must fit, and a tie in area keeps the earlier size. For example,
			// with bounds of 1280x720, 1280x720 fits and 1920x1080 is skipped.
			if (size.width <= width && size.height <= height) {
				if (result == null) {
					result = size;
				} else {
					int resultArea = result.width * result.height;
					int newArea = size.width * size.height;

					if (newArea > resultArea) {
						result = size;
					}
				}
			}
		}

		return (result);
	}

	public static Camera.Size getBestPictureSize(List<Camera.Size> supPixSizeList, float maxImageSizeInMB) {
		Camera.Size resultSize = null;
		float bestImgSizeInMB = 0.f;

		for (Camera.Size size : supPixSizeList) {
			// Counts pixels, not bytes: 1920x1080 gives about 1.98. The strict less-than rejects a
			// size exactly at the limit.
			float curImgSizeInMB = (float) ((size.height * size.width) / (1024. * 1024.));
			if (curImgSizeInMB < maxImageSizeInMB && curImgSizeInMB > bestImgSizeInMB) {
				bestImgSizeInMB = curImgSizeInMB;
				resultSize = size;
			}
		}
		return resultSize;
	}
}
