package com.evrirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.evrirex.common.SettingManager;
import com.evrirex.imgproc.ImageProcessManager;
import com.evrirex.imgproc.ImageProcessTaskExecutor;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** Goes through the app's screens as a user does, starting each screen that the last one asked for. */
final class AppDriver {
	private static final long TIMEOUT_MS = 120_000;
	private static final Map<Activity, ActivityController<?>> sControllers = new HashMap<>();
	private static final Set<Activity> sResumed = new HashSet<>();

	private AppDriver() {
	}

	/** The app's start, on a device whose external storage is mounted. */
	static MainActivity start() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return launch(MainActivity.class, new Intent());
	}

	/** Pauses the screen and starts the one it asked for, which must be of the given class. */
	static <T extends Activity> T next(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen was started", intent);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		pause(from);
		return launch(expected, intent);
	}

	/** Comes back to a paused screen, as when the screen in front of it finishes. */
	static void back(Activity to) {
		sControllers.get(to).resume();
		sResumed.add(to);
	}

	private static void pause(Activity activity) {
		if (sResumed.remove(activity)) {
			sControllers.get(activity).pause();
		}
	}

	static <T extends Activity> T launch(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		sControllers.put(controller.get(), controller);
		sResumed.add(controller.get());
		return controller.get();
	}

	/**
	 * Pauses every screen still in front, as leaving the app does, and empties the gallery: the
	 * settings keep their directories for the whole process, so the next test starts clean.
	 */
	static void leave() {
		for (Activity activity : sControllers.keySet()) {
			pause(activity);
		}
		sControllers.clear();
		File storage = SettingManager.getInstance().getStorageDirectory();
		for (File file : storage == null ? new File[0] : storage.listFiles()) {
			file.delete();
		}
	}

	static void click(Activity activity, int viewId) {
		assertTrue(activity.findViewById(viewId).performClick());
	}

	/** Takes n more photos with the camera screen, each once the last one has been preprocessed. */
	static void takePhotos(CameraActivity camera, int n) {
		waitUntil("the camera is ready", () -> camera.findViewById(R.id.photo_btn).isEnabled());
		ImageProcessTaskExecutor task = ImageProcessManager.getInstance().getTask();
		for (int k = 0; k < n; ++k) {
			final int taken = task.getPreProcessedImageN() + 1;
			click(camera, R.id.photo_btn);
			waitUntil("photo " + taken + " is preprocessed", () -> task.getPreProcessedImageN() == taken);
		}
	}

	/** Runs the main looper until the condition holds; the app's worker threads post to it. */
	static void waitUntil(String what, BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + TIMEOUT_MS;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting until " + what, System.currentTimeMillis() < deadline);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
