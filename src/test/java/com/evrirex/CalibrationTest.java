/*
 * Drives calibration through the real screens with AppDriver: main, tips, board size, then the
 * camera screen, which PhotoFolderCamera feeds from a folder of generated chessboard photos. The
 * tests check three things in the app flow. Enough recognised boards enable processing and yield
 * intrinsics close to those of the camera that made the photos. Photos of another board size are
 * counted but not accepted. A camera held elsewhere closes the camera screen. A last test checks
 * how ThreadSafityTaskWrapper orders init and stop. Each test leaves the app afterwards.
 */
package com.evrirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.evrirex.common.SettingManager;
import com.evrirex.imgproc.CalibrationDummyTask;
import com.evrirex.imgproc.ImageProcessManager;
import com.evrirex.imgproc.ImageProcessTaskExecutor;
import com.evrirex.imgproc.ThreadSafityTaskWrapper;
import com.evrirex.stubs.PhotoFolderCamera;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class CalibrationTest {
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	@After
	public void leaveTheApp() {
		AppDriver.leave();
	}

	/**
	 * The pickers are set to rows by cols before starting, so the calibration looks for that board
	 * size.
	 */
	private CameraActivity openCalibrationCamera(int rows, int cols) {
		MainActivity main = AppDriver.start();
		AppDriver.click(main, R.id.main_calibrate_btn);
		CalibrationTips tips = AppDriver.next(main, CalibrationTips.class);
		AppDriver.click(tips, R.id.calibtips_next_btn);
		CalibrationParams params = AppDriver.next(tips, CalibrationParams.class);
		((NumberPicker) params.findViewById(R.id.rows_picker)).setValue(rows);
		((NumberPicker) params.findViewById(R.id.cols_picker)).setValue(cols);
		AppDriver.click(params, R.id.calibparams_start_btn);
		return AppDriver.next(params, CameraActivity.class);
	}

	@Test
	public void chessboardPhotosCalibrateTheCamera() throws Exception {
		// The camera stub reads its photos from the folder named by this system property.
		System.setProperty(PhotoFolderCamera.PHOTOS_PROPERTY,
				TestPhotos.chessboards(mFolder.newFolder(), 8, 6, 13).getPath());
		CameraActivity camera = openCalibrationCamera(8, 6);
		// Processing stays off after 11 recognised boards and turns on once 13 are counted.
		AppDriver.takePhotos(camera, 11);
		assertFalse(camera.findViewById(R.id.process_btn).isEnabled());
		AppDriver.takePhotos(camera, 2);
		assertEquals("13", ((TextView) camera.findViewById(R.id.accounted_img_counter)).getText().toString());
		assertTrue(camera.findViewById(R.id.process_btn).isEnabled());

		AppDriver.click(camera, R.id.process_btn);
		ProcessActivity process = AppDriver.next(camera, ProcessActivity.class);
		// Calibration finishes off the main thread; waitUntil idles the main looper until the next
		// button is enabled.
		AppDriver.waitUntil("calibration is done", () -> process.findViewById(R.id.process_next_btn).isEnabled());
		assertEquals(process.getString(R.string.progress_done_desc),
				((TextView) process.findViewById(R.id.progress_desc)).getText().toString());

		SettingManager.StereoSettings stereo = SettingManager.getInstance().getStereoSettings();
		assertEquals(TestPhotos.WIDTH, stereo.imgWidth);
		assertEquals(TestPhotos.HEIGHT, stereo.imgHeight);
		// K is a row-major 3x3 matrix. fx (K[0]) and fy (K[4]) must be within 2% of the rendering
		// focal length, and the principal point (K[2], K[5]) within 10 px.
		assertEquals(TestPhotos.FOCAL, stereo.K[0], TestPhotos.FOCAL * 0.02);
		assertEquals(TestPhotos.FOCAL, stereo.K[4], TestPhotos.FOCAL * 0.02);
		assertEquals(TestPhotos.CX, stereo.K[2], 10);
		assertEquals(TestPhotos.CY, stereo.K[5], 10);
		assertTrue(SettingManager.getInstance().getCommonSetting().isCameraCalibrated);

		AppDriver.click(process, R.id.process_next_btn);
		AppDriver.next(process, MainActivity.class);
	}

	@Test
	public void photosWithoutTheSetBoardLeaveProcessDisabled() throws Exception {
		System.setProperty(PhotoFolderCamera.PHOTOS_PROPERTY,
				TestPhotos.chessboards(mFolder.newFolder(), 8, 6, 3).getPath());
		// The pickers ask for a 9 by 6 board while the photos show 8 by 6, so no photo is
		// accepted.
		CameraActivity camera = openCalibrationCamera(9, 6);
		AppDriver.takePhotos(camera, 12);
		assertEquals("12", ((TextView) camera.findViewById(R.id.added_img_counter)).getText().toString());
		// The added counter counts every photo taken; the accounted counter counts only those
		// whose board was found.
		assertEquals("0", ((TextView) camera.findViewById(R.id.accounted_img_counter)).getText().toString());
		assertFalse(camera.findViewById(R.id.process_btn).isEnabled());
		assertFalse(SettingManager.getInstance().getCommonSetting().isCameraCalibrated);
	}

	@Test
	public void aCameraThatAnotherAppHoldsClosesTheCameraScreen() {
		// The camera is held open here while the camera screen starts, and the screen must then be
		// finishing.
		Camera other = Camera.open();
		try {
			assertTrue(openCalibrationCamera(8, 6).isFinishing());
		} finally {
			other.release();
		}
	}

	@Test
	public void aTaskIsInitialisedOnlyAfterTheLastStopAndIsStoppedOnce() throws Exception {
		// The wrapper is initialised with width 640. A second init from another thread, with width
		// 800, must block until stop.
		ThreadSafityTaskWrapper wrapper = new ThreadSafityTaskWrapper(CalibrationDummyTask.getInstance());
		ImageProcessManager.CalibInputParams first = new ImageProcessManager.CalibInputParams();
		first.imgWidth = 640;
		ImageProcessManager.CalibInputParams second = new ImageProcessManager.CalibInputParams();
		second.imgWidth = 800;
		wrapper.init(first);
		AtomicBoolean keptInterrupt = new AtomicBoolean();
		Thread next = new Thread(() -> {
			wrapper.init(second);
			keptInterrupt.set(Thread.currentThread().isInterrupted());
		});
		next.start();
		// The WAITING state shows the second init is blocked rather than already done.
		AppDriver.waitUntil("the second init waits", () -> next.getState() == Thread.State.WAITING);
		// The interrupt must not end the wait: after a 1.5 s join the output still has the first
		// init's 640. The interrupt flag must also stay set for that thread.
		next.interrupt();
		next.join(1500);
		assertEquals(640, ((ImageProcessManager.CalibOutputData) wrapper.getOutputData()).imgWidth);
		// Only stop releases the waiting init, whose 800 then becomes the output.
		wrapper.stop();
		next.join();
		assertEquals(800, ((ImageProcessManager.CalibOutputData) wrapper.getOutputData()).imgWidth);
		assertTrue(keptInterrupt.get());

		// Leaving the camera screen must stop its calibration task; the extra stop afterwards must
		// leave the state STOPPED.
		openCalibrationCamera(8, 6);
		ImageProcessTaskExecutor task = ImageProcessManager.getInstance().getTask();
		AppDriver.leave();
		AppDriver.waitUntil("the task is stopped", () -> task.getState() == ImageProcessTaskExecutor.State.STOPPED);
		task.stop();
		assertEquals(ImageProcessTaskExecutor.State.STOPPED, task.getState());
	}
}
