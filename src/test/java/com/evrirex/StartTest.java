/*
 * Tests of the start screen's four buttons and the screens they lead to: calibration and stereo
 * tips, calibration parameters, settings and the processing screen. setTips writes the tip
 * switches and the calibration flag through SettingManager, and each test checks which activity a
 * button starts under those flags and which values end up saved. Screens are opened through the
 * main screen or launched directly with an empty Intent.
 */
package com.evrirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.evrirex.common.SettingManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private static SettingManager settings() {
		return SettingManager.getInstance();
	}

	/**
	 * Reads the common settings, changes three fields and writes them back with setCommonSettings,
	 * so the stored values change and the other fields keep their values.
	 */
	private static void setTips(boolean calibration, boolean stereo, boolean calibrated) {
		SettingManager.CommonSettings common = settings().getCommonSetting();
		common.showTipsBeforeCalibration = calibration;
		common.showTipsBeforeStereo = stereo;
		common.isCameraCalibrated = calibrated;
		settings().setCommonSettings(common);
	}

	@Test
	public void startOffersTheFourChoicesFollowingTheTipSwitchesAndTheCalibrationGate() {
		MainActivity main = AppDriver.start();

		// With the settings AppDriver.start leaves, calibration tips are on and the camera counts
		// as uncalibrated, so Calibrate opens the tips and Scan is refused with a toast.
		AppDriver.click(main, R.id.main_calibrate_btn);
		AppDriver.next(main, CalibrationTips.class);
		AppDriver.click(main, R.id.main_scan_btn);
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(main.getString(R.string.main_need_calibration), ShadowToast.getTextOfLatestToast());

		// Calibrated with stereo tips on, Scan now goes to the stereo tips.
		setTips(true, true, true);
		AppDriver.click(main, R.id.main_scan_btn);
		AppDriver.next(main, StereoTips.class);

		// With both tip switches off, each button skips its tips screen.
		setTips(false, false, true);
		AppDriver.click(main, R.id.main_calibrate_btn);
		AppDriver.next(main, CalibrationParams.class);
		AppDriver.click(main, R.id.main_scan_btn);
		Intent camera = shadowOf(main).getNextStartedActivity();
		assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
		// The default 0 only passes if the extra was set, unless STEREO_TASK_KEY is itself 0.
		assertEquals(CameraActivity.STEREO_TASK_KEY, camera.getIntExtra(CameraActivity.TASK_TYPE, 0));

		AppDriver.click(main, R.id.main_gallery_btn);
		AppDriver.next(main, GalleryActivity.class);
		AppDriver.click(main, R.id.main_settings_btn);
		AppDriver.next(main, SettingsActivity.class);
	}

	@Test
	public void calibrationTipsTurnOffWhenTickedAndOpenTheBoardOfTheSavedSize() {
		MainActivity main = AppDriver.start();
		SettingManager.CalibSettings calib = settings().getCalibSetting();
		// The saved board is 5 rows by 4 columns, which the board view must draw.
		calib.boardRows = 5;
		calib.boardCols = 4;
		settings().setCalibSettings(calib);
		AppDriver.click(main, R.id.main_calibrate_btn);
		CalibrationTips tips = AppDriver.next(main, CalibrationTips.class);

		AppDriver.click(tips, R.id.calibtips_board_btn);
		CalibBoardView board = AppDriver.next(tips, CalibBoardView.class);
		View boardView = ((ViewGroup) board.findViewById(android.R.id.content)).getChildAt(0);
		// The view needs a size before it can draw; ShadowCanvas records each rectangle drawn.
		boardView.layout(0, 0, 800, 480);
		Canvas canvas = new Canvas(Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888));
		boardView.draw(canvas);
		ShadowCanvas drawn = shadowOf(canvas);
		// 5 x 4 squares: half of them black, spanning 4 squares across and 5 down.
		assertEquals(10, drawn.getRectPaintHistoryCount());
		// The union begins from a copy, so the recorded rectangle is not altered, and grows to the
		// board's outer bounds.
		RectF span = new RectF(drawn.getDrawnRect(0).rect);
		for (int k = 1; k < 10; ++k) {
			span.union(drawn.getDrawnRect(k).rect);
		}
		assertEquals(4.f / 5.f, span.width() / span.height(), 1e-3);
		// Both edges above zero mean the board is inset from the view's top left corner.
		assertTrue(span.left > 0 && span.top > 0);

		assertTrue(settings().getCommonSetting().showTipsBeforeCalibration);
		((CheckBox) tips.findViewById(R.id.show_calib_tips)).setChecked(true);
		AppDriver.click(tips, R.id.calibtips_next_btn);
		AppDriver.next(tips, CalibrationParams.class);
		assertFalse(settings().getCommonSetting().showTipsBeforeCalibration);
	}

	@Test
	public void calibrationParametersAreSavedAndTheCameraIsAskedToCalibrate() {
		AppDriver.start();
		// Uncalibrated with tips off; the screen is launched directly rather than through the main
		// screen.
		setTips(false, false, false);
		CalibrationParams params = AppDriver.launch(CalibrationParams.class, new Intent());
		((NumberPicker) params.findViewById(R.id.rows_picker)).setValue(9);
		((NumberPicker) params.findViewById(R.id.cols_picker)).setValue(6);
		// Start saves the picker values 9 and 6 as rows and columns and asks the camera for
		// calibration.
		AppDriver.click(params, R.id.calibparams_start_btn);

		Intent camera = shadowOf(params).getNextStartedActivity();
		assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
		assertEquals(CameraActivity.CALIB_TASK_KEY, camera.getIntExtra(CameraActivity.TASK_TYPE, 0));
		assertEquals(9, settings().getCalibSetting().boardRows);
		assertEquals(6, settings().getCalibSetting().boardCols);
	}

	@Test
	public void stereoTipsTurnOffWhenTickedAndStartTheStereoCamera() {
		AppDriver.start();
		StereoTips tips = AppDriver.launch(StereoTips.class, new Intent());
		((CheckBox) tips.findViewById(R.id.show_scan_tips)).setChecked(true);
		AppDriver.click(tips, R.id.stereotips_start_btn);

		Intent camera = shadowOf(tips).getNextStartedActivity();
		assertEquals(CameraActivity.STEREO_TASK_KEY, camera.getIntExtra(CameraActivity.TASK_TYPE, 0));
		assertFalse(settings().getCommonSetting().showTipsBeforeStereo);
		// Only the stereo switch changes; the calibration switch keeps its default of true.
		assertTrue(settings().getCommonSetting().showTipsBeforeCalibration);
	}

	@Test
	public void settingsAreSavedAndReadBackAndVisitOpensSketchfab() {
		MainActivity main = AppDriver.start();
		AppDriver.click(main, R.id.main_settings_btn);
		SettingsActivity screen = AppDriver.next(main, SettingsActivity.class);
		((CheckBox) screen.findViewById(R.id.settings_show_calib_tips)).setChecked(false);
		((EditText) screen.findViewById(R.id.settings_sketchfab_token)).setText("token-1");
		AppDriver.click(screen, R.id.settings_save_btn);

		AppDriver.click(main, R.id.main_settings_btn);
		SettingsActivity reopened = AppDriver.next(main, SettingsActivity.class);
		// The reopened screen reads back what was saved; the stereo box, left untouched, stays
		// ticked.
		assertFalse(((CheckBox) reopened.findViewById(R.id.settings_show_calib_tips)).isChecked());
		assertTrue(((CheckBox) reopened.findViewById(R.id.settings_show_stereo_tips)).isChecked());
		assertEquals("token-1", ((EditText) reopened.findViewById(R.id.settings_sketchfab_token)).getText().toString());

		AppDriver.click(reopened, R.id.settings_visit_btn);
		Intent visit = shadowOf(reopened).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, visit.getAction());
		// Visit opens the address from the sketchfab_uri string resource.
		assertEquals(reopened.getString(R.string.sketchfab_uri), visit.getDataString());
	}

	@Test
	public void processingScreenShowsATipAndTheNextTipAndWithoutATaskGoesBackToTheStart() {
		AppDriver.start();
		// An empty Intent gives the screen no task.
		ProcessActivity process = AppDriver.launch(ProcessActivity.class, new Intent());
		List<String> tips = Arrays.asList(process.getResources().getStringArray(R.array.common_tips));
		TextView tip = process.findViewById(R.id.process_tip);
		// Each tip, before and after Next tip, must be one of the common_tips entries; the two may
		// be the same.
		assertTrue(tips.contains(tip.getText().toString()));
		AppDriver.click(process, R.id.process_next_tip_btn);
		assertTrue(tips.contains(tip.getText().toString()));
		assertFalse(process.findViewById(R.id.process_next_btn).isEnabled());

		Intent back = shadowOf(process).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
		// Masking keeps only FLAG_ACTIVITY_CLEAR_TOP, so other flags on the Intent don't affect
		// the check.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}
}
