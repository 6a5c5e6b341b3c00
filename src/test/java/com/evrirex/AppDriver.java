package com.evrirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Goes through the app's screens as a user does, starting each screen that the last one asked for. */
final class AppDriver {
	private static final long TIMEOUT_MS = 120_000;
	private static final Map<Activity, ActivityController<?>> sControllers = new HashMap<>();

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
		ActivityController<?> controller = sControllers.get(from);
		if (controller != null && !from.isFinishing()) {
			controller.pause();
		}
		return launch(expected, intent);
	}

	static <T extends Activity> T launch(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		sControllers.put(controller.get(), controller);
		return controller.get();
	}

	static void click(Activity activity, int viewId) {
		assertTrue(activity.findViewById(viewId).performClick());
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
